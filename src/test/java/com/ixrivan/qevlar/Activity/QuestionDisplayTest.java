/*
 * Robolectric tests for the question screen: answering each question type, the score and status
 * stored per question, blocking-group confirmation, revision mode, not-sure and favourite tags,
 * comments, the image viewer, pause and the exam countdown. Each test opens a fresh session,
 * either nine demo questions through open or eight Spine CT questions through
 * QuizSteps.spineSessions, then moves with next, previous and jump. Results are checked on screen
 * through count, the page position label, and in storage through answer and session, which read
 * back what the screen has saved.
 */
package com.ixrivan.qevlar.Activity;

import static com.ixrivan.qevlar.Activity.QuizPath.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Color;
import android.os.Looper;
import android.view.View;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;
import androidx.recyclerview.widget.RecyclerView;

import com.ixrivan.imaiosecaseviewerandroid.ECaseViewerFragment;
import com.ixrivan.qevlar.ApplicationInstance;
import com.ixrivan.qevlar.QuizSteps;
import com.ixrivan.qevlar.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

import java.time.Duration;

/**
 * Answering questions on the demo bundle: page order 1001, 1002, 1003, [1011 1012], 1021, 1022 (blocking), 1031, 1032.
 * Fill-in, statement only and script concordance on Spine CT: 5201-5203, 5204 (fill-in), 5205 (statement only),
 * 5211, 5212 (blocking), 5221 (script concordance).
 */
@RunWith(RobolectricTestRunner.class)
public class QuestionDisplayTest {

    /**
     * The session screen under test, set by open or directly by newSession; page, next and count
     * read it at call time.
     */
    private QuestionDisplayActivity q;

    /**
     * exam gives the session a time limit, and showAnswers shows the correction after each answer;
     * both are false for a plain practice session.
     */
    private QuestionDisplayActivity open(boolean exam, boolean showAnswers) {
        q = newSession(sessionList(), 9, exam, showAnswers);
        return q;
    }

    private View page() {
        return q.findViewById(R.id.recycler_view_questions);
    }

    private void next() {
        tap(q.findViewById(R.id.button_next));
    }

    @Test
    public void answersMoveOnAndABlockingGroupAsksToConfirm() {
        open(false, false);
        tapText(page(), "Bone window");
        next();
        // A single-choice answer is stored as the chosen proposition's key inside JSON string
        // quotes, with status 2 once next saves it.
        assertEquals("\"3\"", answer(q, 1001).getAnswer());
        assertEquals(2, answer(q, 1001).getStatus());

        jump(q, 8);
        next();
        // Leaving this page for the blocking group first shows a dialog.
        assertNotNull(ShadowDialog.getLatestDialog());
        tapText(page(), "Unenhanced low-dose CT");
        next();
        // Inside the blocking group, next turns the button into cancel and 1021 stays at status 0;
        // only button_confirm scores it, 100 here, and moves on to 7/9.
        assertEquals(getString(android.R.string.cancel), ((Button) q.findViewById(R.id.button_next)).getText());
        assertEquals(0, answer(q, 1021).getStatus());
        tap(q.findViewById(R.id.button_confirm));
        assertEquals(100, answer(q, 1021).getScore());
        assertEquals("7/9", count());
    }

    private String count() {
        return ((TextView) page().findViewById(R.id.tv_count_question)).getText().toString();
    }

    @Test
    public void eachTypeStoresItsAnswerAndScore() {
        open(false, false);
        tapText(page(), "Lung window");
        next();
        tapText(page(), "Axial");
        tapText(page(), "Sagittal");
        next();
        ((EditText) page().findViewById(R.id.edit_text_free_text)).setText("0 HU");
        next();
        assertEquals(100, answer(q, 1001).getScore());
        // Multiple choice stores each picked proposition key mapped to "1" as a JSON object;
        // picking both Axial and Sagittal scores 100.
        assertEquals("{\"1\":\"1\",\"2\":\"1\"}", answer(q, 1002).getAnswer());
        assertEquals(100, answer(q, 1002).getScore());
        // Free text is stored as typed, and "0 HU" scores 0.
        assertEquals("0 HU", answer(q, 1003).getAnswer());
        assertEquals(0, answer(q, 1003).getScore());
    }

    @Test
    public void aSingleAnswerWorthHalfAPointScoresFifty() {
        SessionActivity sessions = sessionList();
        // The weight changes after the session list opens but before newSession, so the question
        // is read with proposition 10013 at 0.5; Bone window, which scores 0 in the revision test,
        // then gives 0.5 × 100 = 50.
        ApplicationInstance.getSqlStructure().execSQL("UPDATE proposition SET weight = ? WHERE id = ?", new Object[]{0.5, 10013});
        q = newSession(sessions, 9, false, false);
        tapText(page(), "Bone window");
        next();
        assertEquals(50, answer(q, 1001).getScore());
    }

    @Test
    public void previousAndDrawerJumpsSaveAFirstAnswerAsAnswered() {
        open(false, false);
        jump(q, 3);
        ((EditText) page().findViewById(R.id.edit_text_free_text)).setText("0 HU");
        // Leaving by previous instead of next still saves the typed text as answered, and the
        // drawer jump below does the same for 1002.
        tap(q.findViewById(R.id.button_previous));
        assertTrue(answer(q, 1003).isAnswered());
        tapText(page(), "Axial");
        jump(q, 1);
        assertTrue(answer(q, 1002).isAnswered());
    }

    @Test
    public void aFillInLabelPickedAgainIsStoredAndShownAgain() throws Exception {
        // The Spine CT session has eight questions.
        q = newSession(QuizSteps.spineSessions(), 8, false, false);
        jump(q, 4);
        RecyclerView gaps = page().findViewById(R.id.recycler_drag);
        // Tapping the first gap opens a popup whose list holds the labels still free.
        tap(gaps.getChildAt(0));
        tap(((android.view.ViewGroup) popup().findViewById(R.id.list)).getChildAt(0));
        next();
        String first = answer(q, 5204).getAnswer();
        // Stored as gap number, comma, one label digit and semicolon, with gap 1 here.
        assertTrue(first.matches("1,\\d;"));
        // the statement-only question next is shown with no input, and its visit stored without an answer
        assertEquals("5/8", count());
        assertTrue(shadowOf((WebView) page().findViewById(R.id.web_view_question_question)).getLastLoadDataWithBaseURL().data.contains("back pain after a fall"));
        assertEquals(0, ((android.view.ViewGroup) page().findViewById(R.id.linear_radio)).getChildCount());
        assertFalse(page().findViewById(R.id.edit_text_free_text).isShown() || page().findViewById(R.id.recycler_drag).isShown());
        // The statement-only page stores its visit with an empty answer and status 0.
        assertEquals("", answer(q, 5205).getAnswer());
        assertEquals(0, answer(q, 5205).getStatus());
        tap(q.findViewById(R.id.button_previous));
        gaps = page().findViewById(R.id.recycler_drag);
        tap(gaps.getChildAt(0));
        // list2 holds the label already in this gap; picking it again leaves the stored answer
        // unchanged, and coming back shows the label in the gap.
        tap(((android.view.ViewGroup) popup().findViewById(R.id.list2)).getChildAt(0));
        next();
        assertEquals(first, answer(q, 5204).getAnswer());
        tap(q.findViewById(R.id.button_previous));
        assertTrue(((TextView) page().findViewById(R.id.text_view_drag_proposition_fill_in)).getText().length() > 0);
    }

    @Test
    public void aFillInGapPickedAgainFromTheAvailableLabelsFreesItsFirstLabel() throws Exception {
        q = newSession(QuizSteps.spineSessions(), 8, false, false);
        jump(q, 4);
        // Two picks from the free labels on the same gap; the second is meant to return the first
        // label to the free list.
        for (int pick = 0; pick < 2; pick++) {
            tap(((RecyclerView) page().findViewById(R.id.recycler_drag)).getChildAt(0));
            tap(((android.view.ViewGroup) popup().findViewById(R.id.list)).getChildAt(0));
        }
        tap(((RecyclerView) page().findViewById(R.id.recycler_drag)).getChildAt(0));
        // After two picks, the popup offers five free labels and list2 only the one now in the
        // gap.
        assertEquals(5, ((android.view.ViewGroup) popup().findViewById(R.id.list)).getChildCount());
        assertEquals(1, ((android.view.ViewGroup) popup().findViewById(R.id.list2)).getChildCount());
    }

    private View popup() {
        // The gap chooser is a PopupWindow, so it is reached through the latest popup the shadow
        // application recorded, not through the activity's views.
        return shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView();
    }

    @Test
    public void aScriptConcordanceAnswerPickedOnAPhoneIsFiledUnderItsQuestion() throws Exception {
        q = newSession(QuizSteps.spineSessions(), 8, false, false);
        jump(q, 10);
        // The script concordance question's text sits in its own TextView rather than in the
        // question WebView.
        assertEquals("A 70-year-old woman has back pain after a minor fall.", ((TextView) page().findViewById(R.id.tv_question_tcsh)).getText().toString());
        // On a phone-sized screen the scale is picked in a dialog instead of inline.
        tap(page().findViewById(R.id.button_pick_answer));
        DialogFragment picker = (DialogFragment) q.getSupportFragmentManager().findFragmentByTag("fragment_segmented_control_dialog");
        RecyclerView scale = picker.getView().findViewById(R.id.recycler_segmented_control_dialog);
        assertEquals(5, scale.getAdapter().getItemCount());
        // The scale has five steps; the fourth, index 3, is stored as "4", so values are one-based
        // positions.
        tap(scale.getChildAt(3));
        tap(picker.getView().findViewById(R.id.button_confirm_segment));
        next();
        assertEquals("4", answer(q, 5221).getAnswer());
        assertEquals(2, answer(q, 5221).getStatus());
    }

    /**
     * A 900 by 700 dp screen gets the inline scale, so the pick button is hidden and the scale is
     * tapped directly.
     */
    @Test
    @Config(qualifiers = "w900dp-h700dp")
    public void aScriptConcordanceAnswerPickedOnATabletIsShownAgain() throws Exception {
        q = newSession(QuizSteps.spineSessions(), 8, false, false);
        jump(q, 10);
        assertFalse(page().findViewById(R.id.button_pick_answer).isShown());
        tap(((RecyclerView) page().findViewById(R.id.recycler_view_proposition_segmented_control)).getChildAt(1));
        next();
        // Index 1 is stored as "2", the same one-based value as on a phone.
        assertEquals("2", answer(q, 5221).getAnswer());
        jump(q, 10);
        RecyclerView scale = page().findViewById(R.id.recycler_view_proposition_segmented_control);
        // On a revisit the stored step, index 1, is drawn with white text and other steps are not.
        assertEquals(Color.WHITE, ((TextView) scale.getChildAt(1).findViewById(R.id.tv_proposition_value)).getCurrentTextColor());
        assertNotEquals(Color.WHITE, ((TextView) scale.getChildAt(3).findViewById(R.id.tv_proposition_value)).getCurrentTextColor());
    }

    @Test
    public void revisionShowsTheCorrectionBeforeMovingOn() {
        // With showAnswers on, the first next shows the correction and stays on the page.
        open(false, true);
        tapText(page(), "Bone window");
        next();
        TextView score = page().findViewById(R.id.question_score);
        assertTrue(score.isShown());
        // Bone window is wrong for 1001, shown as 0 %.
        assertEquals(getString(R.string.score) + " : 0 %", score.getText().toString());
        assertEquals("1/9", count());
        // Only the second next leaves the page.
        next();
        assertEquals("2/9", count());
    }

    @Test
    public void notSureTagStaysUntilRemovedAndUntaggingRestoresTheAnswer() {
        open(false, false);
        tapText(page(), "Lung window");
        tap(page().findViewById(R.id.image_tagged_not_sure));
        next();
        tap(page().findViewById(R.id.image_tagged_not_sure));
        // Tagging 1002 without an answer does not mark it answered.
        assertFalse(answer(q, 1002).isAnswered());
        jump(q, 1);
        // Successive taps on the tag move 1001 from 11 to 12 and then to 1, the last being the
        // answer without the tag.
        assertEquals(11, answer(q, 1001).getStatus());
        tap(page().findViewById(R.id.image_tagged_not_sure));
        assertEquals(12, answer(q, 1001).getStatus());
        tap(page().findViewById(R.id.image_tagged_not_sure));
        assertEquals(1, answer(q, 1001).getStatus());
    }

    @Test
    public void favouriteToggles() {
        open(false, false);
        // The favourite flag is stored per question, here 1001, and a second tap clears it.
        tap(page().findViewById(R.id.image_favorite));
        assertTrue(ApplicationInstance.getUserRequest().isQuestionFavorite(1001));
        tap(page().findViewById(R.id.image_favorite));
        assertFalse(ApplicationInstance.getUserRequest().isQuestionFavorite(1001));
    }

    @Test
    public void commentsAreAddedEditedAndDeletedLocally() {
        open(false, false);
        tap(page().findViewById(R.id.image_feedback));
        // The feedback icon opens FeedBackActivity for the current question, 1001.
        FeedBackActivity feedback = opened(FeedBackActivity.class, q);
        ((EditText) feedback.findViewById(R.id.edit_name_comment)).setText("Ann");
        ((EditText) feedback.findViewById(R.id.edit_comment)).setText("Nice case");
        tap(feedback.findViewById(R.id.button_send_comment));
        RecyclerView comments = feedback.findViewById(R.id.recycler_comment);
        // Editing reuses the same input and send button, and the second send updates the existing
        // comment instead of adding one, so item 0 holds the new text.
        tap(comments.getChildAt(0).findViewById(R.id.image_edit_comment));
        ((EditText) feedback.findViewById(R.id.edit_comment)).setText("Better");
        tap(feedback.findViewById(R.id.button_send_comment));
        assertEquals("Better", ApplicationInstance.getUserRequest().getListCommentQuestionFromQuestionId(1001).get(0).getText());
        tap(comments.getChildAt(0).findViewById(R.id.image_delete_comment));
        // Deleting asks first, through a dialog fragment tagged DeleteDialogFragment.
        DialogFragment confirm = (DialogFragment) feedback.getSupportFragmentManager().findFragmentByTag("DeleteDialogFragment");
        tap(confirm.getView().findViewById(R.id.button_ok));
        assertEquals(0, ApplicationInstance.getUserRequest().getListCommentQuestionFromQuestionId(1001).size());
    }

    @Test
    public void theViewerShowsTheQuestionSeriesAndHidesWithoutThem() {
        open(false, false);
        // The viewer fragment is added under the tag "TAG" on a page whose question has series.
        assertTrue(q.getSupportFragmentManager().findFragmentByTag("TAG") instanceof ECaseViewerFragment);
        assertEquals(View.VISIBLE, q.findViewById(R.id.viewerContainer).getVisibility());
        jump(q, 3);
        // 1003's page has no series, so the viewer container is hidden.
        assertEquals(View.GONE, q.findViewById(R.id.viewerContainer).getVisibility());
    }

    @Test
    public void pauseSavesThePendingAnswerAndPausesTheSession() {
        open(false, false);
        tapText(page(), "Lung window");
        // Pause saves 1001's selection without next, with the same status 2 next gives, sets the
        // session status to 5 and closes the screen.
        tap(q.findViewById(R.id.pause_image_session));
        assertTrue(q.isFinishing());
        assertEquals(5, session(q).getStatus());
        assertEquals(2, answer(q, 1001).getStatus());
    }

    @Test
    public void anExamCountsDownAndTellsWhenTimeIsUp() {
        open(true, false);
        assertEquals(3600, session(q).getTimeLimit());
        // An exam of 3600 seconds counts down, so right after the start the clock shows 59 minutes
        // and some seconds.
        assertTrue(((TextView) q.findViewById(R.id.textViewElapsedSession)).getText().toString().contains("59"));
        // idleFor runs the main looper's timers 61 minutes ahead, past the limit, so the countdown
        // ends and adds the SESSION_TIMEOUT fragment.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(61));
        assertNotNull(q.getSupportFragmentManager().findFragmentByTag("SESSION_TIMEOUT"));
    }

    @Test
    public void anAnsweredSinglePageGroupCanBeVisitedAgainWithoutAnAccount() {
        open(false, false);
        jump(q, 5);
        // Lobar pneumonia answers 1011 on the group page.
        tapText(page(), "Lobar pneumonia");
        next();
        // Next jumps to 6/9 and previous comes back to 4/9: the group page shows 1011 and 1012
        // together and takes two places in the count.
        assertEquals("6/9", count());
        tap(q.findViewById(R.id.button_previous));
        assertEquals("4/9", count());
        assertTrue(answer(q, 1011).isAnswered());
        // The answer is saved under the userId extra the screen was started with.
        assertEquals(q.getIntent().getStringExtra("userId"), answer(q, 1011).getUserId());
    }

    /**
     * Resources are read from the application, since this helper is static and has no activity to
     * ask.
     */
    private static String getString(int id) {
        return RuntimeEnvironment.getApplication().getString(id);
    }
}
