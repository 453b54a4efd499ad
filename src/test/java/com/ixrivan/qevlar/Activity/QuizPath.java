package com.ixrivan.qevlar.Activity;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.ListView;
import android.widget.SeekBar;

import androidx.recyclerview.widget.RecyclerView;

import com.ixrivan.qevlar.ApplicationInstance;
import com.ixrivan.qevlar.Model.User.Answer;
import com.ixrivan.qevlar.Model.User.Session;
import com.ixrivan.qevlar.R;

import org.robolectric.Robolectric;

import java.time.Duration;
import java.util.ArrayList;

/** Shared steps of the quiz tests: the anonymous path from the launcher to a session on the demo bundle. */
final class QuizPath {

    /** Runs posted work, animations and the apps' double-tap guards. */
    static void idle() {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
    }

    static void tap(View v) {
        v.setPressed(true);
        v.performClick();
        idle();
    }

    /** Taps the first view under root showing text (a proposition, a label). */
    static void tapText(View root, String text) {
        ArrayList<View> found = new ArrayList<>();
        root.findViewsWithText(found, text, View.FIND_VIEWS_WITH_TEXT);
        tap(found.get(0));
    }

    /** Taps the drawer row at position: [group 0, 1001, 1002, 1003, group 1, 1011, 1012, group 2, 1021, ...]. */
    static void jump(QuestionDisplayActivity q, int position) {
        ListView drawer = q.findViewById(R.id.list_group);
        tap(drawer.getAdapter().getView(position, null, drawer));
    }

    static Answer answer(Activity screen, int questionId) {
        return ApplicationInstance.getUserRequest().getAnswerFromSessionIdAndQuestionId(screen.getIntent().getIntExtra("sessionId", 0), questionId);
    }

    static Session session(Activity screen) {
        return ApplicationInstance.getUserRequest().getSessionFromId(String.valueOf(screen.getIntent().getIntExtra("sessionId", 0)));
    }

    /** Opens the activity that screen `from` started last. */
    static <T extends Activity> T opened(Class<T> type, Activity from) {
        Intent intent = shadowOf(from).getNextStartedActivity();
        assertEquals(type.getName(), intent.getComponent().getClassName());
        T activity = Robolectric.buildActivity(type, intent).setup().get();
        idle();
        return activity;
    }

    /** Launcher, then the demo bundle's card: its session list. */
    static SessionActivity sessionList() {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        idle();
        RecyclerView bundles = main.findViewById(R.id.recycler_bundle);
        tap(bundles.getChildAt(0).findViewById(R.id.bundle_card));
        return opened(SessionActivity.class, main);
    }

    /**
     * Creates an unshuffled session of count questions and opens it: the exam preset (60 min, no
     * answers shown), or the revision preset with or without answers after each question.
     */
    static QuestionDisplayActivity newSession(SessionActivity sessions, int count, boolean exam, boolean showAnswers) {
        shadowOf(sessions).clickMenuItem(R.id.action_add_session);
        CreateSessionActivity create = opened(CreateSessionActivity.class, sessions);
        ((SeekBar) create.findViewById(R.id.seek_bar_nb_questions)).setProgress(count);
        View nextPage = create.findViewById(R.id.button_next_session);
        while (nextPage.getVisibility() == View.VISIBLE) tap(nextPage);
        if (exam) {
            tap(create.findViewById(R.id.text_view_examen));
        } else {
            tap(create.findViewById(R.id.switch_shuffle_question));
            if (!showAnswers) tap(create.findViewById(R.id.switch_answer_after_question));
        }
        tap(create.findViewById(R.id.button_start_session));
        return opened(QuestionDisplayActivity.class, create);
    }
}
