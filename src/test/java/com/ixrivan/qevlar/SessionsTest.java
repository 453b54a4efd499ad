/*
 * Tests the path from a bundle card on the main screen into that bundle's session list, and on
 * into session creation and the question screen, checking the intents, the rows in the local
 * database and the server's session file. The helpers chain in one fixed order: sessions() opens
 * the list and waits until it has loaded, create() opens the create screen from that list, and
 * start() consumes the question screen's intent. Each helper pauses the screen it leaves, so a
 * test must resume the session list before it reads that list again. The demo tests run without an
 * account; the Chest CT tests log in and share the server state directory with the other tests.
 */
package com.ixrivan.qevlar;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.RecyclerView;

import com.ixrivan.qevlar.Activity.CreateSessionActivity;
import com.ixrivan.qevlar.DialogFragment.OptionDialogFragment;
import com.ixrivan.qevlar.Activity.MainActivity;
import com.ixrivan.qevlar.Activity.QuestionDisplayActivity;
import com.ixrivan.qevlar.Activity.SessionActivity;
import com.ixrivan.qevlar.Model.User.Session;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;

/** A bundle's session list, sync, delete, create (tags, filters, presets), open. */
@RunWith(RobolectricTestRunner.class)
public class SessionsTest {
    /**
     * The tests expect this bundle to carry id 230166 and to belong to user "10".
     */
    private static final String DEMO = "Demo: Chest and abdomen CT";

    /** Taps the bundle's card and waits for its session list. */
    private static ActivityController<SessionActivity> sessions(ActivityController<MainActivity> home, String bundle) {
        QuizSteps.card(home.get().findViewById(R.id.recycler_bundle), R.id.tv_bundle_name, bundle).performClick();
        // The main screen is paused before the session list is built, as Android does with the
        // activity that launched another.
        home.pause();
        ActivityController<SessionActivity> sessions = QuizSteps.open(SessionActivity.class);
        // The list loads asynchronously, so reading it before listed() turns true would see the
        // loading views.
        QuizSteps.await(() -> listed(sessions.get()));
        return sessions;
    }

    private static boolean listed(SessionActivity s) {
        // Either view counts, so an empty list also counts as loaded: the loading panel can stay
        // up with its no_questions text while its progress bar is gone, as the first test checks.
        return s.findViewById(R.id.relative_loading).getVisibility() == View.GONE
                || s.findViewById(R.id.progress_session_loading).getVisibility() == View.GONE;
    }

    /** The create screen, from the session list's add action. */
    private static CreateSessionActivity create(ActivityController<SessionActivity> sessions) {
        shadowOf(sessions.get()).clickMenuItem(R.id.action_add_session);
        // Paused here so that callers can resume() the list after the created session returns,
        // which starts a new load.
        sessions.pause();
        return QuizSteps.next(CreateSessionActivity.class);
    }

    /** Starts the session and returns the question screen's intent. */
    private static Intent start(CreateSessionActivity create) {
        create.findViewById(R.id.button_start_session).performClick();
        // Pressing start finishes the create screen once the session is stored, so waiting for
        // finishing means the row exists before stored() reads it.
        QuizSteps.await(create::isFinishing);
        // getNextStartedActivity removes the intent from Robolectric's queue, so later peeks and
        // gets see only activities started after this one.
        Intent question = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(QuestionDisplayActivity.class.getName(), question.getComponent().getClassName());
        return question;
    }

    private static Session stored(int bundleId) {
        // Takes the first session in start order; it throws if the bundle has no session, and it
        // is only the new one when the test made exactly one.
        return ApplicationInstance.getUserRequest().getListSessionsFromBundleIdOrderByStart(bundleId).get(0);
    }

    private static void tapNext(CreateSessionActivity create) {
        create.findViewById(R.id.button_next_session).performClick();
        // Idles the main looper so the page change has taken effect before the caller reads the
        // next page's views.
        QuizSteps.idle();
    }

    @Test
    public void bundleCardOpensItsSessionList() {
        SessionActivity sessions = sessions(QuizSteps.launch(), DEMO).get();
        // Without a login the app runs as user "10", the same id that names the database in
        // StartTest.
        assertEquals(230166, sessions.getIntent().getIntExtra("bundleId", 0));
        assertEquals("10", sessions.getIntent().getStringExtra("userId"));
        assertEquals(sessions.getString(R.string.no_questions),
                ((TextView) sessions.findViewById(R.id.text_view_session_loading)).getText().toString());
        // With no account there is nothing to sync, so the list hides the sync action.
        assertFalse(((Toolbar) sessions.findViewById(R.id.toolbar)).getMenu().findItem(R.id.action_sync).isVisible());
    }

    @Test
    public void createdSessionHoldsTheBundlesQuestionsWithTheRevisionPreset() {
        CreateSessionActivity create = create(sessions(QuizSteps.launch(), DEMO));
        ((TextView) create.findViewById(R.id.edit_text_name_session)).setText("Morning quiz");
        Intent question = start(create);
        // The flag keeps the question screen out of the back stack once the user leaves it.
        assertTrue((question.getFlags() & Intent.FLAG_ACTIVITY_NO_HISTORY) != 0);
        Session session = stored(230166);
        assertEquals(question.getIntExtra("sessionId", 0), session.getId());
        assertEquals("Morning quiz", session.getName());
        // Nothing narrows the nine demo questions, and 900 is 9 questions times 100 points each.
        assertEquals(9, session.getNbQuestions());
        assertEquals(900, session.getTotalScore());
        // With no preset chosen, both of these are on and the time limit is 0, which is the preset
        // the test name calls revision.
        assertTrue(session.isShowAnswersAfterEachQuestion() && session.isShuffle());
        assertEquals(0, session.getTimeLimit());
    }

    @Test
    public void sessionCardOpensTheSession() {
        ActivityController<SessionActivity> sessions = sessions(QuizSteps.launch(), DEMO);
        int id = start(create(sessions)).getIntExtra("sessionId", 0);
        // The session list was paused by create(); resuming it reloads the list so the new card
        // appears.
        sessions.resume();
        RecyclerView list = sessions.get().findViewById(R.id.recycler_session);
        QuizSteps.await(() -> list.getChildCount() == 1);
        list.getChildAt(0).findViewById(R.id.card_session).performClick();
        // start() already consumed the first question intent, so whatever is peeked here comes
        // from the card click.
        QuizSteps.await(() -> shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedActivity() != null);
        Intent question = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(QuestionDisplayActivity.class.getName(), question.getComponent().getClassName());
        assertEquals(id, question.getIntExtra("sessionId", 0));
    }

    @Test
    public void deleteModeRemovesTheSelectedSessions() {
        ActivityController<SessionActivity> sessions = sessions(QuizSteps.launch(), DEMO);
        start(create(sessions));
        sessions.resume();
        // the add action takes a tap a second after the last one
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        start(create(sessions));
        sessions.resume();
        RecyclerView list = sessions.get().findViewById(R.id.recycler_session);
        QuizSteps.await(() -> list.getChildCount() == 2);
        Toolbar bar = sessions.get().findViewById(R.id.toolbar);
        // The list title only changes once delete mode begins, so this checks the starting state.
        assertEquals(sessions.get().getString(R.string.your_sessions), bar.getTitle().toString());
        shadowOf(sessions.get()).clickMenuItem(R.id.action_remove);
        QuizSteps.idle();
        // In delete mode a card tap selects the session instead of opening it, and the title
        // counts the selection: two taps give delete_number with 2.
        list.getChildAt(0).findViewById(R.id.card_session).performClick();
        list.getChildAt(1).findViewById(R.id.card_session).performClick();
        assertEquals(sessions.get().getString(R.string.delete_number, 2), bar.getTitle().toString());
        // Going up with a selection asks for confirmation in the dialog tagged SESSION_DELETE,
        // which press() answers with OK.
        sessions.get().onSupportNavigateUp();
        QuizSteps.press(sessions.get(), "SESSION_DELETE", R.id.button_ok);
        assertTrue(ApplicationInstance.getUserRequest().getListSessionsFromBundleIdOrderByStart(230166).isEmpty());
        // Both the database and the adapter must be empty, which shows that the adapter was
        // refreshed after the delete and not only the rows.
        assertEquals(0, list.getAdapter().getItemCount());
    }

    /** Taps as a finger would (the answer listeners take pressed views only). */
    private static void tap(View v) {
        v.setPressed(true);
        v.performClick();
        QuizSteps.idle();
    }

    /** Comes back to the session list and waits for the sync that its resume starts. */
    private static void back(ActivityController<SessionActivity> sessions) {
        sessions.resume();
        QuizSteps.idle(); // the resume's structure check posts the start of the sync
        // Loading views come back during the sync, so this waits for them to go again before the
        // cards are read.
        QuizSteps.await(() -> listed(sessions.get()));
    }

    /** The percentage and the ring's progress on the card of the session named {@code name}. */
    private static String score(ActivityController<SessionActivity> sessions, String name) {
        View card = QuizSteps.card(sessions.get().findViewById(R.id.recycler_session), R.id.tv_name_session, name);
        // Gives for example "14% 42": the percentage text, then "% ", then the ring's progress as
        // an integer.
        return ((TextView) card.findViewById(R.id.tv_score_percentage)).getText() + "% "
                + ((ProgressBar) card.findViewById(R.id.progress_session)).getProgress();
    }

    /** As bob: alice's Chest CT answers stay as the filters test expects them (none incorrect). */
    @Test
    public void syncSendsLocalSessionsToTheServer() throws Exception {
        ActivityController<MainActivity> home = QuizSteps.login("bob@example.com", "bob-pass");
        QuizSteps.download(home.get(), "Chest CT");
        ActivityController<SessionActivity> sessions = sessions(home, "Chest CT");
        CreateSessionActivity create = create(sessions);
        // A unique name per run keeps this session apart from sessions that earlier runs left in
        // the same server state.
        String name = "Synced " + System.nanoTime();
        ((TextView) create.findViewById(R.id.edit_text_name_session)).setText(name);
        while (create.findViewById(R.id.button_next_session).getVisibility() == View.VISIBLE) tapNext(create);
        // By now the loop above has paged to the last page, since its next button is hidden there.
        // Tapping flips the two switches from the defaults the preset test saw (both on), so the
        // questions keep their order and no answer screen comes between them.
        tap(create.findViewById(R.id.switch_shuffle_question));
        tap(create.findViewById(R.id.switch_answer_after_question));
        // The create screen only recorded the intent, so the question screen is built here from
        // that same intent.
        QuestionDisplayActivity q = Robolectric.buildActivity(QuestionDisplayActivity.class, start(create)).setup().get();
        // of 7 questions: single choice right, multiple choice wrong, free text
        tap(QuizSteps.withText(q.findViewById(R.id.recycler_view_questions), "Lung window"));
        tap(q.findViewById(R.id.button_next));
        tap(QuizSteps.withText(q.findViewById(R.id.recycler_view_questions), "Heart"));
        tap(QuizSteps.withText(q.findViewById(R.id.recycler_view_questions), "Liver"));
        tap(q.findViewById(R.id.button_next));
        ((TextView) q.findViewById(R.id.recycler_view_questions).findViewById(R.id.edit_text_free_text)).setText("Air");
        // Leaving in the middle of the session keeps the answers given so far; back() then runs
        // the sync that uploads them.
        q.onBackPressed();
        back(sessions);
        // The figures fit 1 right answer and 3 answered questions out of 7: 1/7 = 14.3 and 3/7 =
        // 42.9, both truncated.
        assertEquals("14% 42", score(sessions, name));
        File stored = new File(System.getProperty("server.state"), "sessions/7002.json");
        // A local session counts as synced when its unique name appears in the server's stored
        // file.
        assertTrue(new String(Files.readAllBytes(stored.toPath())).contains(name));

        sessions.pause().stop().destroy();
        home.stop().destroy();
        // After the reinstall the local data is gone, so the same score on the same name can only
        // have come back from the server.
        QuizSteps.reinstall();
        home = QuizSteps.login("bob@example.com", "bob-pass");
        QuizSteps.download(home.get(), "Chest CT");
        ActivityController<SessionActivity> again = sessions(home, "Chest CT");
        assertEquals("14% 42", score(again, name));
        // one more answer, right, on the new install
        QuizSteps.card(again.get().findViewById(R.id.recycler_session), R.id.tv_name_session, name).findViewById(R.id.card_session).performClick();
        QuizSteps.await(() -> shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedActivity() != null);
        again.pause();
        // The card click started the question screen; next() picks that intent up, as in create().
        q = QuizSteps.next(QuestionDisplayActivity.class);
        tap(QuizSteps.withText(q.findViewById(R.id.recycler_view_questions), "Right upper lobe"));
        tap(q.findViewById(R.id.button_next));
        // Confirming ends the session, so this fourth answer is recorded before leaving.
        tap(q.findViewById(R.id.button_confirm));
        q.onBackPressed();
        back(again);
        // 2 right and 4 answered out of 7 give 28.6 and 57.1, truncated to 28 and 57.
        assertEquals("28% 57", score(again, name));
    }

    @Test
    public void aSessionDeletedOnTheServerIsReportedInsteadOfOpened() throws Exception {
        ActivityController<MainActivity> home = QuizSteps.login("bob@example.com", "bob-pass");
        QuizSteps.download(home.get(), "Chest CT");
        ActivityController<SessionActivity> sessions = sessions(home, "Chest CT");
        CreateSessionActivity create = create(sessions);
        String name = "Deleted " + System.nanoTime();
        ((TextView) create.findViewById(R.id.edit_text_name_session)).setText(name);
        start(create);
        // back() waits for the sync, so the session is already on the server when its entry is
        // removed below.
        back(sessions);
        File stored = new File(System.getProperty("server.state"), "sessions/7002.json");
        JSONObject store = new JSONObject(new String(Files.readAllBytes(stored.toPath())));
        // Bundle 41001 is Chest CT, as stored() shows in the last test. Sessions are matched by
        // their unique name, and the server file is keyed by the session id as a string.
        for (Session session : ApplicationInstance.getUserRequest().getListSessionsFromBundleIdOrderByStart(41001))
            if (name.equals(session.getName()))
                store.getJSONObject("sessions").remove(String.valueOf(session.getId()));
        Files.write(stored.toPath(), store.toString().getBytes());
        // The card is tapped only after the server file has been rewritten, so opening the session
        // checks against a store that no longer holds it.
        QuizSteps.card(sessions.get().findViewById(R.id.recycler_session), R.id.tv_name_session, name).findViewById(R.id.card_session).performClick();
        QuizSteps.await(() -> sessions.get().getSupportFragmentManager().findFragmentByTag("ERROR_OCCURRED") != null);
        // Instead of opening the question screen, the list shows an OptionDialogFragment tagged
        // ERROR_OCCURRED, and its "message" argument carries session_not_found.
        assertEquals(sessions.get().getString(R.string.session_not_found), ((OptionDialogFragment) sessions.get().getSupportFragmentManager().findFragmentByTag("ERROR_OCCURRED")).getArguments().getString("message"));
    }

    @Test
    public void tagsFiltersAndExamPresetShapeTheSession() throws Exception {
        ActivityController<MainActivity> home = QuizSteps.login("alice@example.com", "alice-pass");
        QuizSteps.download(home.get(), "Chest CT");
        CreateSessionActivity create = create(sessions(home, "Chest CT"));
        TextView available = create.findViewById(R.id.text_view_max_questions);
        // The label reads "/N ", where N is the number of questions that the current tags and
        // filters leave, 7 for the whole bundle.
        assertEquals("/7 ", available.getText().toString());
        tapNext(create);
        // filters: no answer is incorrect yet, so that filter leaves nothing to start
        create.findViewById(R.id.switch_incorrect).performClick();
        // Alice has no incorrect answers (the sync test keeps it so), so the filter leaves 0.
        assertEquals("/0 ", available.getText().toString());
        create.findViewById(R.id.button_start_session).performClick();
        // Starting with nothing left brings up an alert with empty_session instead of creating the
        // session.
        assertEquals(create.getString(R.string.empty_session), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
        // Turning the filter off again restores all 7 before the tag page narrows them.
        create.findViewById(R.id.switch_incorrect).performClick();
        // tag page of the first root: leaving out "Upper" narrows the questions
        tapNext(create);
        View upper = QuizSteps.withText(create.findViewById(R.id.view_pager_tag), "Upper");
        upper.setPressed(true);
        upper.performClick();
        // Strips the slash and the space, so "/5 " gives 5.
        int left = Integer.parseInt(available.getText().toString().replaceAll("[^0-9]", ""));
        assertTrue(left > 0 && left < 7);
        tapNext(create);
        tapNext(create);
        // Picking the exam preset turns off shuffle and the answers after each question, and sets
        // a 3600-second limit.
        create.findViewById(R.id.text_view_examen).performClick();
        start(create);
        Session session = stored(41001);
        assertEquals(left, session.getNbQuestions());
        // Tags are stored as a JSON object that maps a root id to the ids still selected under it;
        // under root "1", only "12" remains.
        assertEquals("[\"12\"]", new JSONObject(session.getTags()).getJSONArray("1").toString());
        assertFalse(session.isShowAnswersAfterEachQuestion() || session.isShuffle());
        assertEquals(3600, session.getTimeLimit());
    }
}
