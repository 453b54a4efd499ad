/*
 * Robolectric tests that take a three-question demo session (1001, 1002, 1003) through the
 * question screen to the summary, then finish it, review its unanswered or not-sure questions, or
 * reopen it once completed from the session list. Each test starts a fresh session with newSession
 * and moves between screens with opened, which returns the activity started from the one given. q
 * is reassigned whenever a review or a session card opens a new question screen, so page, next and
 * count always read the screen currently in use. Stored results are checked through session and
 * answer rather than only on screen.
 */
package com.ixrivan.qevlar.Activity;

import static com.ixrivan.qevlar.Activity.QuizPath.*;
import static org.junit.Assert.*;

import android.content.DialogInterface;
import android.graphics.drawable.ColorDrawable;
import android.view.View;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;
import androidx.recyclerview.widget.RecyclerView;

import com.ixrivan.qevlar.ApplicationInstance;
import com.ixrivan.qevlar.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

/** Finishing and reviewing a demo session of 1001 (single), 1002 (multiple) and 1003 (free text). */
@RunWith(RobolectricTestRunner.class)
public class FinishSessionTest {

    /**
     * The question screen under test, replaced when a review or a session card opens a new one;
     * the helpers below read it at call time.
     */
    private QuestionDisplayActivity q;

    /**
     * The question list; widgets of the current page, such as the count label and the answer
     * inputs, are looked up inside it.
     */
    private View page() {
        return q.findViewById(R.id.recycler_view_questions);
    }

    private void next() {
        tap(q.findViewById(R.id.button_next));
    }

    /** Answers 1001 correctly, leaves the rest, and ends on the summary. */
    private FinishSessionActivity finishWithOneAnswer() {
        // Three questions, not an exam and without corrections shown, the same flags every test in
        // this class passes.
        q = newSession(sessionList(), 3, false, false);
        tapText(page(), "Lung window");
        // Each next leaves one page: 1001 is saved on the first, 1002 and 1003 are passed without
        // input, and the third leaves the last page for the summary.
        next();
        next();
        next();
        return opened(FinishSessionActivity.class, q);
    }

    private String count() {
        return ((TextView) page().findViewById(R.id.tv_count_question)).getText().toString();
    }

    @Test
    public void finishingCountsTheUnansweredAndCompletesTheSession() {
        FinishSessionActivity finish = finishWithOneAnswer();
        // Two unanswered, because 1002 and 1003 were passed without input.
        assertEquals(finish.getString(R.string.nb_unanswered_questions, 2), ((TextView) finish.findViewById(R.id.text_review)).getText().toString());
        tap(finish.findViewById(R.id.button_finish_quiz));
        DialogFragment dialog = (DialogFragment) finish.getSupportFragmentManager().findFragmentByTag("FINISH_SESSION");
        tap(dialog.getView().findViewById(R.id.button_ok));
        // Only confirming the dialog shown by the finish button sets the stored session status to
        // 11.
        assertEquals(11, session(q).getStatus());
        // Finishing ends on the session list, which opened checks was started from the summary.
        opened(SessionActivity.class, finish);
    }

    @Test
    public void reviewOpensTheUnansweredQuestionsAsTheSameUser() {
        FinishSessionActivity finish = finishWithOneAnswer();
        tap(finish.findViewById(R.id.button_review));
        tap(ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE));
        // Read before q is replaced on the next line, since the reopened screen is started with
        // its own intent.
        String user = q.getIntent().getStringExtra("userId");
        q = opened(QuestionDisplayActivity.class, finish);
        assertEquals(View.VISIBLE, q.findViewById(R.id.relative_unanswered_mode).getVisibility());
        // The review opens straight on 1002, the first unanswered page, instead of on the answered
        // 1001.
        assertEquals("2/3", count());
        tapText(page(), "Axial");
        next();
        // The answer given during the review is stored under the user id the session started with,
        // and the review moves on to 1003, still unanswered.
        assertEquals(user, answer(q, 1002).getUserId());
        assertEquals("3/3", count());
    }

    @Test
    public void reviewEndsOnTheSummaryWhenOnlyAnsweredPagesFollow() {
        q = newSession(sessionList(), 3, false, false);
        // 1001 and 1002 are passed and only 1003 gets text, so the review has 1001 and 1002 to
        // visit and nothing after them.
        next();
        next();
        ((android.widget.EditText) page().findViewById(R.id.edit_text_free_text)).setText("0 HU");
        next();
        FinishSessionActivity finish = opened(FinishSessionActivity.class, q);
        tap(finish.findViewById(R.id.button_review));
        tap(ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE));
        q = opened(QuestionDisplayActivity.class, finish);
        // The review starts at 1001, and next passes it again without an answer.
        assertEquals("1/3", count());
        next();
        tapText(page(), "Axial");
        // The only page after 1002 is the answered 1003, so this next ends on the summary, which
        // then counts 1001 alone.
        next();
        finish = opened(FinishSessionActivity.class, q);
        assertEquals(finish.getString(R.string.nb_unanswered_questions, 1), ((TextView) finish.findViewById(R.id.text_review)).getText().toString());
    }

    @Test
    public void reviewNotSureVisitsTheTaggedQuestionsInPageOrderAndEndsOnTheSummary() {
        q = newSession(sessionList(), 3, false, false);
        tapText(page(), "Lung window");
        next();
        tapText(page(), "Axial");
        tap(page().findViewById(R.id.image_tagged_not_sure));
        next();
        ((android.widget.EditText) page().findViewById(R.id.edit_text_free_text)).setText("0 HU");
        tap(page().findViewById(R.id.image_tagged_not_sure));
        next();
        FinishSessionActivity finish = opened(FinishSessionActivity.class, q);
        // 1002 and 1003 are tagged not sure, while 1001 is answered without a tag.
        assertEquals(finish.getString(R.string.message_review_not_sure, 2), ((TextView) finish.findViewById(R.id.text_review)).getText().toString());
        // Pages 1003, 1002, 1001 from here on, as a shuffled session could give them.
        ApplicationInstance.getSqlUser().execSQL("UPDATE session_question SET question_order = 4 - question_order");
        tap(finish.findViewById(R.id.button_review));
        tap(ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE));
        q = opened(QuestionDisplayActivity.class, finish);
        // The review opens on 1003, now first in page order and tagged, rather than on 1002.
        assertEquals("1/3", count());
        ((android.widget.EditText) page().findViewById(R.id.edit_text_free_text)).setText("1 HU");
        next();
        assertEquals("2/3", count());
        // Untagging 1002 leaves only 1003 tagged; 1001, last in the new order, never was, so this
        // next ends the review on the summary.
        tap(page().findViewById(R.id.image_tagged_not_sure));
        next();
        finish = opened(FinishSessionActivity.class, q);
        assertEquals(finish.getString(R.string.message_review_not_sure, 1), ((TextView) finish.findViewById(R.id.text_review)).getText().toString());
    }

    @Test
    public void theSessionCardShowsTheScoreAndAGreenRingOnceCompleted() {
        FinishSessionActivity finish = finishWithOneAnswer();
        tap(finish.findViewById(R.id.button_finish_quiz));
        tap(((DialogFragment) finish.getSupportFragmentManager().findFragmentByTag("FINISH_SESSION")).getView().findViewById(R.id.button_ok));
        SessionActivity sessions = opened(SessionActivity.class, finish);
        View card = ((RecyclerView) sessions.findViewById(R.id.recycler_session)).getChildAt(0);
        // One correct answer out of three questions is shown as 33, the 33.3 percent without
        // decimals.
        assertEquals("33", ((TextView) card.findViewById(R.id.tv_score_percentage)).getText().toString());
        // The divider's colour is read from its ColorDrawable background, green once the session
        // is completed.
        assertEquals(sessions.getColor(R.color.colorGreen), ((ColorDrawable) card.findViewById(R.id.divider_view).getBackground()).getColor());
        tap(card.findViewById(R.id.card_session));
        q = opened(QuestionDisplayActivity.class, sessions);
        // A completed session reopens on its first page, with icon_circle disabled there.
        assertEquals("1/3", count());
        assertFalse(page().findViewById(R.id.icon_circle).isEnabled());
    }
}
