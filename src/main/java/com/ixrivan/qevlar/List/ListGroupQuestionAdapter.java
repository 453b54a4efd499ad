/*
 * A ListView adapter for a mixed list of question-group headers and question rows, used both in a
 * navigation drawer and on the finish screen. `getView` picks the layout by item type and numbers
 * headers as "Minicase N" and questions by their order or a running count. It sets a status icon
 * for answered, locked (blocking group, previous unanswered) or current (drawer only). Row clicks
 * pass a 500 ms debounce and the blocking rule, then call `updateCurrentQuestionId`. That method
 * stamps answer records in the user store, records the current question, redraws, and reports the
 * click to the host through `DrawerItemPressed`.
 */
package com.ixrivan.qevlar.List;

import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.os.SystemClock;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.ixrivan.qevlar.ApplicationInstance;
import com.ixrivan.qevlar.Model.Structure.Question;
import com.ixrivan.qevlar.Model.Structure.QuestionGroup;
import com.ixrivan.qevlar.Model.User.AbstractSessionStatus;
import com.ixrivan.qevlar.Model.User.Answer;
import com.ixrivan.qevlar.Model.User.Session;
import com.ixrivan.qevlar.R;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashSet;

/**
 * The raw `ArrayAdapter` holds both `QuestionGroup` and `Question` items, so every access checks
 * the type with `instanceof`.
 */
public class ListGroupQuestionAdapter extends ArrayAdapter {

    protected static final String TAG = "ListGroupQuestion";

    private final Activity context;
    private final ArrayList items;
    private final int sessionId;
    /**
     * Computed once in the constructor from the session status; when true (completed or timed out)
     * blocking locks are ignored.
     */
    private final boolean sessionDone;
    private HashSet<Integer> answeredQuestionIds;
    private final DrawerItemPressed drawerItemPressed;
    private final int accentColor;

    /**
     * Group of the current question; it is only updated in drawer mode.
     */
    private int currentQuestionGroupId;
    /**
     * Id of the question shown now; drawer mode highlights the row with this id.
     */
    private int currentQuestionId = 1;
    /**
     * `elapsedRealtime` of the last accepted click; clicks within 500 ms of it are ignored.
     */
    private long preventClickTime = 0;
    /**
     * True for drawer use, where the current question is highlighted and its group tracked.
     */
    private final boolean isDrawer;

    private final Drawable drawableUncheckedRadio;
    private final Drawable drawableDoNotDisturbRadio;
    private final Drawable drawableCheckedRadio;


    public ListGroupQuestionAdapter(Activity context, ArrayList items, HashSet<Integer> answeredQuestionIds, final int sessionId, boolean isDrawerIn) {
        super(context, R.layout.list_group_question_item, items);
        currentQuestionGroupId = 1;
        // Colour and drawables are fetched once from the application context and shared by all
        // rows.
        accentColor = ApplicationInstance.getContext().getResources().getColor(R.color.colorAccent);
        drawableUncheckedRadio = ApplicationInstance.getContext().getResources().getDrawable(R.drawable.ic_radio_button_unchecked_white_24dp);
        drawableDoNotDisturbRadio = ApplicationInstance.getContext().getResources().getDrawable(R.drawable.ic_do_not_disturb_alt_red_24dp);
        drawableCheckedRadio = ApplicationInstance.getContext().getResources().getDrawable(R.drawable.ic_check_circle_blue_24dp);
        this.context = context;
        this.items = items;
        // The activity must implement `DrawerItemPressed`, or construction fails with a
        // ClassCastException.
        drawerItemPressed = (DrawerItemPressed) context;
        this.answeredQuestionIds = answeredQuestionIds;
        this.sessionId = sessionId;
        isDrawer = isDrawerIn;
        // The session is looked up by its id as text; only its status is read, to set
        // `sessionDone`.
        Session session = ApplicationInstance.getUserRequest().getSessionFromId(String.valueOf(sessionId));
        sessionDone = session.getStatus() == AbstractSessionStatus.STATUS_COMPLETED || session.getStatus() == AbstractSessionStatus.STATUS_TIMEOUT;

    }

    @Override
    public View getView(final int position, View view, ViewGroup parent) {
        View rowView;

        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);


        if (items.get(position) instanceof QuestionGroup) { // Header
            QuestionGroup headerItem = (QuestionGroup) items.get(position);
            rowView = inflater.inflate(R.layout.list_group_question_section, parent, false);
            TextView textView = (TextView) rowView.findViewById(R.id.tv_question_group_title);
            // A header with id 0 shows its own name; every other header is numbered.
            if (headerItem.getId() == 0) {
                textView.setText(headerItem.getName());
            } else {
                // Counts non-zero headers before this one, e.g. items [G0, Q, G5, Q, G7] at
                // position 4 count G5 only, giving "Minicase 2".
                int number = 1;
                for (int i = 0; i < position; i++) {
                    if (items.get(i) instanceof QuestionGroup)
                        if (((QuestionGroup) items.get(i)).getId() != 0)
                            number++;
                }
                textView.setText("Minicase " + number);
            }

        } else { // question
            final Question itemValue = (Question) items.get(position);
            rowView = inflater.inflate(R.layout.list_group_question_item, parent, false);
            TextView textView = (TextView) rowView.findViewById(R.id.tv_question_group_item);

            // Grouped questions use their stored order; ungrouped ones get one plus the number of
            // ungrouped questions before them, e.g. ungrouped questions at positions 1 and 3 show
            // "Question - 1" and "Question - 2".
            if (itemValue.getQuestionGroupId() != 0)
                textView.setText("Question - " + itemValue.getQuestionOrder());
            else {
                int number = 1;
                for (int i = 0; i < position; i++) {
                    if (items.get(i) instanceof Question)
                        if (((Question) items.get(i)).getQuestionGroupId() == 0)
                            number++;
                }
                textView.setText("Question - " + number);
            }

            ImageView imageView = (ImageView) rowView.findViewById(R.id.image_status_question);

            // Group of this question, needed below for the blocking check.
            QuestionGroup questionGroup = ApplicationInstance.getStructureRequest().getQuestionGroupFromId(itemValue.getQuestionGroupId());

            // In drawer mode the row whose id equals `currentQuestionId` gets the accent
            // background and the unchecked icon, whichever group it belongs to.
            if (isDrawer) {
                if (itemValue.getQuestionGroupId() != currentQuestionGroupId || itemValue.getQuestionGroupId() == 0) {
                    if (currentQuestionId == itemValue.getId()) {
                        rowView.setBackgroundColor(accentColor);
                        imageView.setImageDrawable(drawableUncheckedRadio);
                    }
                } else {
                    if (currentQuestionId == itemValue.getId()) {
                        rowView.setBackgroundColor(accentColor);
                        imageView.setImageDrawable(drawableUncheckedRadio);
                    }
                }
            }

            // The lock check covers only grouped questions after the first in their group, and
            // only when the item just above is a question.
            if (itemValue.getQuestionOrder() != 1 && itemValue.getQuestionGroupId() != 0) {
                if (items.get(position - 1) instanceof Question) {
                    Question questionBefore = (Question) items.get(position - 1);

                    // In a blocking group, a question is locked until the previous one is answered
                    if (questionGroup.isBlocking() && !answeredQuestionIds.contains(questionBefore.getId()) && !sessionDone) {
                        // The lock icon replaces the current-question icon and clears any accent
                        // background.
                        imageView.setImageDrawable(drawableDoNotDisturbRadio);
                        rowView.setBackgroundColor(Color.TRANSPARENT);
                    }
                }

            }
            // Checked last, so an answered question shows the checked icon even if it is current
            // or would be locked.
            if (answeredQuestionIds.contains(itemValue.getId())) {
                imageView.setImageDrawable(drawableCheckedRadio);
            }

            // Mirrors the lock rule from above: a locked row ignores clicks silently. An allowed
            // click updates the current question, tells the host, and restarts the 500 ms debounce
            // window.
            rowView.setOnClickListener(v -> {
                if (itemValue.getQuestionOrder() != 1 && itemValue.getQuestionGroupId() != 0) {
                    if (items.get(position - 1) instanceof Question) {

                        Question questionBefore = (Question) items.get(position - 1);
                        // Here the blocking flag is read from the previous question's group.
                        if (ApplicationInstance.getStructureRequest().getQuestionGroupFromId(questionBefore.getQuestionGroupId()).isBlocking()  && !sessionDone) {
                            // Both conditions must hold; if the previous question is unanswered,
                            // the click does nothing.
                            if (answeredQuestionIds.contains(questionBefore.getId()) && SystemClock.elapsedRealtime() - preventClickTime > 500) {
                                updateCurrentQuestionId(itemValue.getId());
                                drawerItemPressed.questionPressed(itemValue.getId(), position);
                                preventClickTime = SystemClock.elapsedRealtime();
                            }
                        } else if (SystemClock.elapsedRealtime() - preventClickTime > 500) {
                            updateCurrentQuestionId(itemValue.getId());
                            drawerItemPressed.questionPressed(itemValue.getId(), position);
                            preventClickTime = SystemClock.elapsedRealtime();
                        }
                    } else {
                        // A question with order other than 1 directly below a header is reported
                        // to crash reporting and the click is dropped.
                        ApplicationInstance.reportCrashlyticsMessage("Error in ListGroupQuestionAdapter\n" +
                                "Item.get(position-1) is not instanceof Question\n" +
                                "Question.getQuestionOrder() = " + itemValue.getQuestionOrder() + "\n" +
                                "Question.getQuestionGroupId() = " + itemValue.getQuestionGroupId() + "\n" +
                                "Number of item (Question + QuestionGroup) : " + items.size());
                        ApplicationInstance.reportCrashlyticsEvent(new Exception("ITEM ERROR"));


                    }
                } else if (SystemClock.elapsedRealtime() - preventClickTime > 500) {
                    updateCurrentQuestionId(itemValue.getId());
                    drawerItemPressed.questionPressed(itemValue.getId(), position);
                    preventClickTime = SystemClock.elapsedRealtime();
                }
            });
        }
        return rowView;
    }

    /**
     * In a single-page, non-blocking group, every question of the group is rewritten with its
     * second time field set to now in seconds and its other fields kept. Questions with no answer
     * yet get a placeholder record. Otherwise only the given question is written the same way.
     */
    private void insertOrUpdateAnswerAndUpdateSessionQuestion(int questionIdParam) {
        Answer answer = ApplicationInstance.getUserRequest().getAnswerFromSessionIdAndQuestionId(sessionId, questionIdParam);
        Question question = ApplicationInstance.getStructureRequest().getQuestionById(questionIdParam);
        QuestionGroup questionGroup = ApplicationInstance.getStructureRequest().getQuestionGroupFromId(question.getQuestionGroupId());

        if (questionGroup.isSinglePage() && !questionGroup.isBlocking()) {
            ArrayList<Question> questions = ApplicationInstance.getStructureRequest().getQuestionsFromGroupId(questionGroup.getId());
            // Seconds since the epoch, taken once so every question in the group gets the same
            // stamp.
            long dateNow = (new Date().getTime() / 1000);
            for (Question questionForQuestionGroup : questions) {
                Answer answerForQuestionGroup = ApplicationInstance.getUserRequest().getAnswerFromSessionIdAndQuestionId(sessionId, questionForQuestionGroup.getId());
                if (answerForQuestionGroup != null) {
                    final String userId;
                    // The user id prefers getNewId when it is non-null and non-empty, and
                    // otherwise falls back to the numeric user id as text. The single-question
                    // branch below keeps the stored answer's user id, as does the anonymous user.
                    if (ApplicationInstance.getLocalAuthToken() == null) userId = answerForQuestionGroup.getUserId();
                    else if (ApplicationInstance.getLocalAuthToken().getNewId() != null && !ApplicationInstance.getLocalAuthToken().getNewId().equals( ""))
                        userId = ApplicationInstance.getLocalAuthToken().getNewId();
                    else userId = String.valueOf(ApplicationInstance.getLocalAuthToken().getUserId());

                    ApplicationInstance.getUserRequest().insertOrUpdateAnswer(sessionId, questionForQuestionGroup.getId(), answerForQuestionGroup.getStart(),
                            dateNow, answerForQuestionGroup.getEnd(), answerForQuestionGroup.getElapsed(), userId, answerForQuestionGroup.getAnswer(),
                            answerForQuestionGroup.getScore(), answerForQuestionGroup.getStatusForAnswer(), answerForQuestionGroup.getValid(), answerForQuestionGroup.getQuestionVersion());
                } else {
                    // Placeholder for an unanswered question: both time fields are now, user id
                    // "0", empty answer, and zeros elsewhere.
                    ApplicationInstance.getUserRequest().insertOrUpdateAnswer(sessionId, questionForQuestionGroup.getId(), dateNow, dateNow, 0,
                            0, "0", "", 0, 0, 0, 0);
                }
            }
        } else {
            if (answer != null) {
                // Keeps the stored user id, unlike the group branch above.
                ApplicationInstance.getUserRequest().insertOrUpdateAnswer(sessionId, questionIdParam, answer.getStart(),
                        new Date().getTime() / 1000, answer.getEnd(), answer.getElapsed(), answer.getUserId(), answer.getAnswer(), answer.getScore(), answer.getStatusForAnswer(),
                        answer.getValid(), answer.getQuestionVersion());
            } else {
                ApplicationInstance.getUserRequest().insertOrUpdateAnswer(sessionId, questionIdParam, new Date().getTime() / 1000,
                        new Date().getTime() / 1000, 0, 0, "0", "", 0, 0, 0, 0);
            }
        }
    }

    /**
     * A question id of 0 skips the answer write, which lets callers refresh without touching
     * stored answers.
     */
    public void updateCurrentQuestionId(int questionId) {
        if (questionId != 0) {
            insertOrUpdateAnswerAndUpdateSessionQuestion(questionId);
        }
        currentQuestionId = questionId;
        // In drawer mode the current group is found through the question's group id and the group
        // lookup.
        if (isDrawer)
            currentQuestionGroupId = ApplicationInstance.getStructureRequest().getQuestionGroupFromId(
                    ApplicationInstance.getStructureRequest().getQuestionById(questionId).getQuestionGroupId())
                    .getId();
        this.notifyDataSetChanged();
    }


    /**
     * Replaces the set reference, not its contents, and redraws so icons reflect the new answers.
     */
    public void updateAnsweredQuestionIds(HashSet<Integer> answeredQuestionIds) {
        this.answeredQuestionIds = answeredQuestionIds;
        this.notifyDataSetChanged();
    }

    /**
     * Implemented by the hosting activity; it gets the clicked question id and its list position.
     */
    public interface DrawerItemPressed {
        void questionPressed(int questionId, int position);
    }
}
