/*
 * Binds the questions of one session into a RecyclerView, one card per question. It reads the
 * session, bundle, questionary, answer and structure data through ApplicationInstance each time a
 * row is bound. getItemViewType sorts each question's type code into a standard card (1) or a TCSH
 * card (2 or 0), and onCreateViewHolder and onBindViewHolder follow that split with MyViewHolder
 * and TCSHViewHolder. Standard cards rebuild their answer widgets for single choice, multiple
 * choice, free text or fill-in questions, restore the saved answer, lock or dim inputs, and color
 * propositions and show comments when answers may be revealed. Answer edits reach the hosting
 * activity through AnswerCallbacks, favorites are written directly, and TCSH cards pass their
 * single question to a nested proposition adapter.
 */
package com.ixrivan.qevlar.List;

import android.content.Intent;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.os.Build;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.TextView;

import androidx.appcompat.widget.AppCompatCheckBox;
import androidx.appcompat.widget.AppCompatRadioButton;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.FragmentActivity;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.snackbar.Snackbar;
import com.ixrivan.qevlar.Activity.FeedBackActivity;
import com.ixrivan.qevlar.ApplicationInstance;
import com.ixrivan.qevlar.Model.Structure.AbstractQuestionType;
import com.ixrivan.qevlar.Model.Structure.Proposition;
import com.ixrivan.qevlar.Model.Structure.PropositionFillIn;
import com.ixrivan.qevlar.Model.Structure.Question;
import com.ixrivan.qevlar.Model.Structure.QuestionGroup;
import com.ixrivan.qevlar.Model.User.AbstractAnswerStatus;
import com.ixrivan.qevlar.Model.User.AbstractSessionStatus;
import com.ixrivan.qevlar.Model.User.Answer;
import com.ixrivan.qevlar.Model.User.Bundle;
import com.ixrivan.qevlar.Model.User.Questionary;
import com.ixrivan.qevlar.Model.User.Session;
import com.ixrivan.qevlar.Model.User.SessionQuestion;
import com.ixrivan.qevlar.R;
import com.ixrivan.qevlar.Utilities.Utilities;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;

/**
 * Fields set in the constructor never change. Everything about a question's answer, favorite state
 * and session status is looked up again on each bind, so data saved elsewhere appears the next
 * time a row is bound rather than immediately.
 */
public class RecycleSinglePageAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    /**
     * Log tag; it is cut to stay short and is used only for the multiple-answer debug line.
     */
    private static final String TAG = "RecycleSinglePageAda";
    private final LayoutInflater mInflater;
    /**
     * Backing list held by reference, so getItemCount and every position lookup read whatever the
     * caller's list holds at that moment.
     */
    private final ArrayList<Question> questions;
    private final FragmentActivity activity;
    /**
     * The same object as activity, cast to the callback interface in the constructor.
     */
    private final AnswerCallbacks answerCallbacks;
    /**
     * Session whose answers, question order and status drive every bind; it is kept as an int and
     * converted to a String for getSessionFromId.
     */
    private final int sessionId;
    private final Utilities utilities;
    /**
     * Ids of questions whose answer panel the caller wants opened; it is held by reference, so
     * entries added later take effect on the next bind of that row.
     */
    private final ArrayList<Integer> questionIdsShowAnswer;
    /**
     * Only forwarded to FeedBackActivity as the "userId" extra.
     */
    private final String userId;

    /**
     * Style block put into the head of the comment HTML so explanations render grey, italic and on
     * a transparent background over the card.
     */
    protected static final String CSS_STYLE = "<style type=\"text/css\">html {color:grey;font-size:14;"
            + "font-style:italic;background-color:transparent;line-height:normal}</style>";

    /**
     * Each call reads questions.get(position) several times; a position past the list end throws
     * IndexOutOfBoundsException.
     */
    @Override
    public int getItemViewType(int position) {
        // Both the raw numeric codes and the AbstractQuestionType constants are accepted, so a
        // question stored with either form gets the standard card (view type 1).
        if (questions.get(position).getType() == 1
                || questions.get(position).getType() == 2
                || questions.get(position).getType() == 3
                || questions.get(position).getType() == 4
                || questions.get(position).getType() == 6
                || questions.get(position).getType() == AbstractQuestionType.QUESTION_SINGLE_ANSWER
                || questions.get(position).getType() == AbstractQuestionType.QUESTION_MULTIPLE_ANSWER
                || questions.get(position).getType() == AbstractQuestionType.QUESTION_FREE_TEXT
                || questions.get(position).getType() == AbstractQuestionType.QUESTION_FILL_IN) {
            return 1;
        }
        // TCSH questions get view type 2. Anything unmatched returns 0, and onCreateViewHolder and
        // onBindViewHolder treat 0 the same as 2, because they only test for 1.
        if (questions.get(position).getType() == 5
                || questions.get(position).getType() == AbstractQuestionType.QUESTION_TCS_INFO) {
            return 2;
        }
        return 0;
    }

    /**
     * The activity must implement AnswerCallbacks, or the cast below throws ClassCastException
     * while the adapter is being built.
     */
    public RecycleSinglePageAdapter(final FragmentActivity activity, ArrayList<Question> questions, int sessionId,
                                    ArrayList<Integer> questionIdsShowAnswer, String userId) {
        this.activity = activity;
        this.mInflater = LayoutInflater.from(activity);
        this.questions = questions;
        // Every answer change made in a row is reported through this reference, so the activity is
        // where answers are persisted.
        this.answerCallbacks = (AnswerCallbacks) activity;
        this.sessionId = sessionId;
        // Utilities is used here only to show the alert dialog when a locked single-choice option
        // is touched.
        this.utilities = new Utilities(activity);
        this.questionIdsShowAnswer = questionIdsShowAnswer;
        this.userId = userId;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view;
        RecyclerView.ViewHolder viewHolder;
        if (viewType == 1) {
            view = mInflater.inflate(R.layout.question_row, parent, false);
            viewHolder = new MyViewHolder(view);

        } else {
            view = mInflater.inflate(R.layout.list_tcsh_row, parent, false);
            viewHolder = new TCSHViewHolder(view);
        }
        return viewHolder;

    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder viewHolder, int position) {
        Session session = ApplicationInstance.getUserRequest().getSessionFromId(String.valueOf(sessionId));
        // Same session lookup as the line above, repeated to read the bundle id.
        int bundleId = ApplicationInstance.getUserRequest().getSessionFromId(String.valueOf(sessionId))
                .getBundleId();
        Bundle bundle = ApplicationInstance.getUserRequest().getBundleFromId(bundleId);
        Questionary questionary = ApplicationInstance.getUserRequest()
                .getQuestionaryFromId(bundle.getQuestionaryId());

        // Matches the split in onCreateViewHolder: a holder of type 1 is always a MyViewHolder,
        // and any other type is a TCSHViewHolder.
        if (viewHolder.getItemViewType() == 1) {
            // Standard QUESTION_TYPE
            final MyViewHolder myViewHolder = (MyViewHolder) viewHolder;

            final Question question = questions.get(position);
            QuestionGroup questionGroup = ApplicationInstance.getStructureRequest()
                    .getQuestionGroupFromId(question.getQuestionGroupId());
            // May be null when nothing has been saved for this question yet; each branch below
            // checks for null before reading it.
            final Answer answer = ApplicationInstance.getUserRequest()
                    .getAnswerFromSessionIdAndQuestionId(sessionId, question.getId());
            // Dereferenced for the question counter with no null check, so a SessionQuestion row
            // must exist for every question shown.
            SessionQuestion sessionQuestion = ApplicationInstance.getUserRequest()
                    .getSessionQuestionFromSessionIdAndQuestionId(sessionId, question.getId());

            // The filled tag icon marks a not-sure status, whether from the first answer or a
            // re-answer; any other status, or no answer at all, shows the outlined icon.
            if (answer != null && (answer.getStatus() == AbstractAnswerStatus.STATUS_ANSWERED_NOTSURE
                    || answer.getStatus() == AbstractAnswerStatus.STATUS_REANSWERED_NOTSURE)) {
                myViewHolder.imageTaggedNotSure.setBackground(ContextCompat.getDrawable(
                        ApplicationInstance.getContext(), R.drawable.local_offer_black_24dp));
            } else {
                myViewHolder.imageTaggedNotSure.setBackground(ContextCompat.getDrawable(
                        ApplicationInstance.getContext(), R.drawable.local_offer_outlined_black_24px));
            }

            // The listener is set on every bind, so a recycled holder always toggles the question
            // it currently shows.
            myViewHolder.imageTaggedNotSure.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The icon is the toggle's state. Drawables loaded from the same resource
                    // share one ConstantState, so this test asks whether the filled icon is
                    // showing. The callback receives the new value, and the icon is flipped to
                    // match it.
                    if (myViewHolder.imageTaggedNotSure.getBackground().getConstantState()
                            .equals(ContextCompat.getDrawable(ApplicationInstance.getContext(),
                                    R.drawable.local_offer_black_24dp).getConstantState())) {
                        answerCallbacks.questionTagNotSureAsChanged(question.getId(), false);
                        myViewHolder.imageTaggedNotSure
                                .setBackground(ContextCompat.getDrawable(ApplicationInstance.getContext(),
                                        R.drawable.local_offer_outlined_black_24px));
                    } else {
                        answerCallbacks.questionTagNotSureAsChanged(question.getId(), true);
                        myViewHolder.imageTaggedNotSure
                                .setBackground(ContextCompat.getDrawable(ApplicationInstance.getContext(),
                                        R.drawable.local_offer_black_24dp));
                    }
                }
            });

            // Favorite state comes from the user store on each bind, so the star matches the
            // stored value even on a recycled holder.
            if (ApplicationInstance.getUserRequest().isQuestionFavorite(question.getId())) {
                myViewHolder.imageFavorite
                        .setBackground(ContextCompat.getDrawable(ApplicationInstance.getContext(),
                                R.drawable.ic_star_blue_24dp));
            } else {
                myViewHolder.imageFavorite
                        .setBackground(ContextCompat.getDrawable(ApplicationInstance.getContext(),
                                R.drawable.ic_star_border_blue_24dp));
            }

            myViewHolder.imageFavorite.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Same ConstantState test as the not-sure tag: a filled star means the
                    // question is a favorite. A tap removes it from the store, while an outlined
                    // star means a tap inserts it. The icon changes first and the store is written
                    // directly, not through the callbacks.
                    if (myViewHolder.imageFavorite.getBackground().getConstantState()
                            .equals(ContextCompat.getDrawable(ApplicationInstance.getContext(),
                                    R.drawable.ic_star_blue_24dp).getConstantState())) {

                        myViewHolder.imageFavorite.setBackground(ContextCompat.getDrawable(
                                ApplicationInstance.getContext(), R.drawable.ic_star_border_blue_24dp));
                        ApplicationInstance.getUserRequest().deleteFavoriteQuestionFromId(question.getId());


                        // 3000 is a duration in milliseconds, which Snackbar.make accepts in place
                        // of its LENGTH constants. The OK action only dismisses the bar.
                        Snackbar.make(activity.findViewById(android.R.id.content),
                                activity.getString(R.string.question_unmarked_favorite), 3000)
                                .setAction(activity.getString(android.R.string.ok),
                                        new View.OnClickListener() {
                                            @Override
                                            public void onClick(View v) {
                                                // Nothing to do
                                            }
                                        }).show();

                    } else {
                        myViewHolder.imageFavorite.setBackground(ContextCompat.getDrawable(
                                ApplicationInstance.getContext(), R.drawable.ic_star_blue_24dp));
                        ApplicationInstance.getUserRequest().insertFavoriteQuestion(question.getId());


                        // Same confirmation as above, for a newly marked favorite.
                        Snackbar.make(activity.findViewById(android.R.id.content),
                                activity.getString(R.string.question_marked_favorite), 3000)
                                .setAction(activity.getString(android.R.string.ok),
                                        new View.OnClickListener() {
                                            @Override
                                            public void onClick(View v) {
                                                // Nothing to do
                                            }
                                        }).show();
                    }
                }
            });

            // Opens FeedBackActivity for this question with the question id and userId as extras.
            myViewHolder.imageFeedback.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Both screen sides are compared with the screentablet dimension in pixels.
                    // Both branches currently build and start the same intent with the same
                    // extras.
                    DisplayMetrics metrics = activity.getResources().getDisplayMetrics();
                    if (!(metrics.widthPixels < activity.getResources().getDimension(R.dimen.screentablet))
                            && !(metrics.heightPixels < activity.getResources().getDimension(R.dimen.screentablet))) {
                        Intent intent = new Intent(activity, FeedBackActivity.class);
                        intent.putExtra("questionId", question.getId());
                        intent.putExtra("userId", userId);

                        activity.startActivity(intent);
                    } else {
                        Intent intent = new Intent(activity, FeedBackActivity.class);
                        intent.putExtra("questionId", question.getId());
                        intent.putExtra("userId", userId);
                        activity.startActivity(intent);
                    }
                }
            });


            // Resets the answer panel per bind so a recycled holder does not keep the previous
            // question's panel; the reveal blocks below may turn it on again.
            if (questionIdsShowAnswer.contains(question.getId())) {
                myViewHolder.linearShowAnswers.setVisibility(View.VISIBLE);
            } else {
                myViewHolder.linearShowAnswers.setVisibility(View.GONE);
            }


            // The question WebView is drawn with a software layer and a transparent background so
            // it blends with the card behind it.
            myViewHolder.webViewQuestionQuestion
                    .setLayerType(WebView.LAYER_TYPE_SOFTWARE, null);

            // Shows the question's order within the session over the session's question count, for
            // example "4/20".
            myViewHolder.textViewCountQuestion
                    .setText(sessionQuestion.getQuestionOrder() + "/" + session.getNbQuestions());


            myViewHolder.webViewQuestionQuestion.setBackgroundColor(Color.TRANSPARENT);
            // The statement and the question text are joined with a newline and loaded as UTF-8
            // HTML with no base URL.
            myViewHolder.webViewQuestionQuestion.loadDataWithBaseURL(null,
                    question.getStatement() + "\n" + question.getQuestion(),
                    "text/html; charset=utf-8", "UTF-8", null);


            // Returning true consumes every touch on the question WebView, so it neither scrolls
            // nor reacts to taps itself.
            myViewHolder.webViewQuestionQuestion.setOnTouchListener(new View.OnTouchListener() {
                @Override
                public boolean onTouch(View view, MotionEvent motionEvent) {
                    return true;
                }
            });

            // A recycled holder may still hold widgets from another question type. The proposition
            // rows are cleared and the free-text, fill-in and score views are hidden before the
            // type-specific branch turns on what it needs.
            myViewHolder.linearLayoutRadio.removeAllViews();
            myViewHolder.editTextFreeText.setVisibility(View.GONE);
            myViewHolder.recyclerViewDrag.setVisibility(View.GONE);
            myViewHolder.questionScore.setVisibility(View.GONE);

            // Single-choice questions: one radio_row per proposition is added to
            // linearLayoutRadio. These are independent radio buttons, not a RadioGroup, so the
            // listener below enforces that only one is checked.
            if (question.getType() == 1
                    || question.getType() == AbstractQuestionType.QUESTION_SINGLE_ANSWER) {
                final ArrayList<Proposition> propositions = ApplicationInstance.getStructureRequest()
                        .getPropositionsByQuestionId(question.getId());
                ViewGroup linearLayoutRadio = myViewHolder.linearLayoutRadio;

                // index becomes each button's tag and runs 0..n-1 in proposition order, which the
                // uncheck loop in the listener relies on when it looks buttons up by tag.
                int index = 0;

                for (Proposition proposition : propositions) {

                    View input = mInflater.inflate(R.layout.radio_row, linearLayoutRadio, false);
                    final AppCompatRadioButton appCompatRadioButton =
                            (AppCompatRadioButton) input.findViewById(R.id.icon_circle);
                    // A completed or timed-out session disables every option, so the saved choice
                    // can be seen but not changed.
                    if (session.getStatus() == AbstractSessionStatus.STATUS_COMPLETED
                            || session.getStatus() == AbstractSessionStatus.STATUS_TIMEOUT) {
                        appCompatRadioButton.setEnabled(false);
                    }

                    final TextView textViewComment =
                            (TextView) input.findViewById(R.id.text_view_comment_proposition);

                    // A saved single answer has the form of the proposition order wrapped in
                    // double quotes, as written by the callback below. For example, a saved
                    // "\"3\"" becomes "3" and checks the proposition with order 3. An unquoted
                    // value leaves answerSelected empty, so nothing is checked here.
                    if (answer != null && answer.isAnswered()) {
                        String answerSelected = "";
                        if (answer.getAnswer().startsWith("\"")
                                && answer.getAnswer().endsWith("\"")) {
                            answerSelected = answer.getAnswer()
                                    .substring(1, answer.getAnswer().length() - 1);
                        }
                        if (answerSelected
                                .equals(String.valueOf(proposition.getOrder()))) {
                            appCompatRadioButton.setChecked(true);
                        } else {

                            // Once this question has an answer, the options that were not chosen
                            // are dimmed in a blocking group or a finished session. Their touch
                            // handler then shows an information dialog on press and consumes the
                            // touch, so the choice cannot be moved to them.
                            if (questionGroup.isBlocking() || session.getStatus() == AbstractSessionStatus.STATUS_COMPLETED
                                    || session.getStatus() == AbstractSessionStatus.STATUS_TIMEOUT) {
                                appCompatRadioButton.setAlpha(0.5f);
                                appCompatRadioButton.setOnTouchListener(new View.OnTouchListener() {
                                    @Override
                                    public boolean onTouch(View v, MotionEvent event) {
                                        if (event.getAction() == MotionEvent.ACTION_DOWN) {
                                            utilities.showAlertDialog(
                                                    activity.getString(R.string.information),
                                                    activity.getString(R.string.message_modify_blocking_answer));
                                        }
                                        // Returning true for every event, not only ACTION_DOWN,
                                        // keeps the button from ever toggling.
                                        return true;
                                    }
                                });
                            }
                        }
                    }
                    // The outer test asks whether answers may be revealed at all: after each
                    // question by session setting, or once a finished session allows it through
                    // the questionary. The inner test then picks the questions to reveal: answered
                    // ones in a blocking group, ones the caller asked for, or all of them after
                    // such a finished session.
                    if (session.isShowAnswersAfterEachQuestion()
                            || (questionary.isShowAnswers()
                            && (session.getStatus() == AbstractSessionStatus.STATUS_COMPLETED
                            || session.getStatus() == AbstractSessionStatus.STATUS_TIMEOUT))) {
                        if ((answer != null && answer.isAnswered() && questionGroup.isBlocking())
                                || questionIdsShowAnswer.contains(question.getId())
                                || (questionary.isShowAnswers()
                                && (session.getStatus() == AbstractSessionStatus.STATUS_COMPLETED
                                || session.getStatus() == AbstractSessionStatus.STATUS_TIMEOUT))) {

                            // The score shows only when an answer exists, as "<score label> :
                            // <score> %". It was hidden at the start of the bind, so a question
                            // without an answer keeps it hidden.
                            if (answer != null) {
                                myViewHolder.questionScore.setVisibility(View.VISIBLE);
                                myViewHolder.questionScore
                                        .setText(activity.getString(R.string.score) + " : " + answer.getScore() + " %");
                            }
                            // The per-proposition comment appears under its own option only when
                            // it is non-empty. Its visibility is not reset in this method, so it
                            // starts from whatever the freshly inflated radio_row has.
                            if (proposition.getComment() != null && proposition.getComment().length() != 0) {
                                textViewComment.setVisibility(View.VISIBLE);
                                textViewComment.setText(proposition.getComment());
                            }
                            // The question's explanation fills the answer panel, and the panel is
                            // forced visible even if the question was not in
                            // questionIdsShowAnswer.
                            if (question.getComment() != null && question.getComment().length() != 0) {
                                myViewHolder.linearShowAnswers.setVisibility(View.VISIBLE);
                                myViewHolder.webViewAnswersAfterEachQuestions
                                        .setLayerType(WebView.LAYER_TYPE_SOFTWARE, null);
                                myViewHolder.webViewAnswersAfterEachQuestions
                                        .setBackgroundColor(Color.TRANSPARENT);
                                myViewHolder.webViewAnswersAfterEachQuestions
                                        .loadDataWithBaseURL(
                                                null,
                                                "<html><head>"
                                                        + CSS_STYLE
                                                        + "</head><body>"
                                                        + question.getComment()
                                                        + "</body>",
                                                "text/html; charset=utf-8",
                                                "UTF-8",
                                                null);
                            }

                            // The group is counted again for each proposition. When the question's
                            // order equals the group size, this is the group's last question and
                            // the group comment is added to the panel.
                            int numberOfQuestionByQuestionGroup = ApplicationInstance.getStructureRequest()
                                    .getQuestionsFromGroupId(questionGroup.getId()).size();

                            if (question.getQuestionOrder() == numberOfQuestionByQuestionGroup
                                    && questionGroup.getComment() != null
                                    && questionGroup.getComment().length() != 0) {
                                // This load replaces the one above with the question comment
                                // followed by the group comment. It does not make the panel
                                // visible itself, so it shows only if the panel was already on.
                                myViewHolder.webViewAnswersAfterEachQuestions
                                        .setLayerType(WebView.LAYER_TYPE_SOFTWARE, null);
                                myViewHolder.webViewAnswersAfterEachQuestions
                                        .setBackgroundColor(Color.TRANSPARENT);
                                myViewHolder.webViewAnswersAfterEachQuestions
                                        .loadDataWithBaseURL(null,
                                                "<html><head>" + CSS_STYLE
                                                        + "</head><body>"
                                                        + question.getComment()
                                                        + "\n\n"
                                                        + questionGroup.getComment() + "</body>",
                                                "text/html; charset=utf-8", "UTF-8", null);
                            }

                            // Every double quote is stripped here, not only the outer pair. For
                            // example "\"2\"" becomes "2" and is compared with the proposition
                            // order as a string.
                            String answerText = "";
                            if (answer != null && answer.getAnswer() != null) {
                                answerText = answer.getAnswer().replace("\"", "");
                            }
                            // The colors depend on whether this option was the chosen one and
                            // whether its weight is exactly 1.0F. A chosen option with weight 1 is
                            // checked and tinted green in both enabled and disabled states.
                            if (answerText.equals(String.valueOf(proposition.getOrder()))
                                    && proposition.getWeight() == 1.0F) {
                                appCompatRadioButton.setChecked(true);
                                appCompatRadioButton.setTextColor(
                                        ContextCompat.getColor(ApplicationInstance.getContext(),
                                                R.color.colorGreenSuccess));
                                appCompatRadioButton
                                        .setSupportButtonTintList(new ColorStateList(
                                                new int[][]{
                                                        new int[]{-android.R.attr.state_enabled},
                                                        // disabled
                                                        new int[]{android.R.attr.state_enabled} // enabled
                                                },
                                                new int[]{
                                                        ContextCompat.getColor(ApplicationInstance.getContext(),
                                                                R.color.colorGreenSuccess),
                                                        ContextCompat.getColor(ApplicationInstance.getContext(),
                                                                R.color.colorGreenSuccess)}

                                        ));
                            } else if (!answerText.equals(String.valueOf(proposition.getOrder()))
                                    && proposition.getWeight() == 1.0F) {
                                appCompatRadioButton.setTextColor(
                                        ContextCompat.getColor(ApplicationInstance.getContext(),
                                                R.color.colorGreenSuccess));

                                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                                    appCompatRadioButton.setSupportButtonTintList(
                                            new ColorStateList(
                                                    new int[][]{
                                                            new int[]{-android.R.attr.state_enabled},
                                                            // disabled
                                                            new int[]{android.R.attr.state_enabled}
                                                        // enabled
                                                    },
                                                    new int[]{
                                                            ContextCompat.getColor(ApplicationInstance.getContext(),
                                                                    R.color.colorGreenSuccess),
                                                            ContextCompat.getColor(ApplicationInstance.getContext(),
                                                                    R.color.colorGreenSuccess)
                                                    }
                                            ));
                                }
                            } else if (answerText.equals(String.valueOf(proposition.getOrder()))) {
                                // This branch runs when the answer is this proposition and its
                                // weight is not 1, so a wrong or partial choice is checked and red.
                                appCompatRadioButton.setChecked(true);
                                // Red text, plus a red tint on Lollipop or later, marks the chosen
                                // option. Options that were not chosen and whose weight is not 1
                                // keep their default colors.
                                appCompatRadioButton.setTextColor(
                                        ContextCompat.getColor(ApplicationInstance.getContext(),
                                                R.color.colorRedFailed));
                                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                                    appCompatRadioButton.setButtonTintList(new ColorStateList(
                                            new int[][]{
                                                    new int[]{-android.R.attr.state_enabled},
                                                    // disabled
                                                    new int[]{android.R.attr.state_enabled}
                                                // enabled
                                            },
                                            new int[]{
                                                    ContextCompat.getColor(ApplicationInstance.getContext(),
                                                            R.color.colorRedFailed),
                                                    ContextCompat.getColor(ApplicationInstance.getContext(),
                                                            R.color.colorRedFailed)}

                                    ));
                                }
                            }
                        }
                    }

                    // The tag must match the loop index that the uncheck loop passes to
                    // findViewWithTag, or that lookup would return null.
                    appCompatRadioButton.setTag(index);
                    appCompatRadioButton.setText(proposition.getProposition());

                    // This is attached after any setChecked call made during binding, so restoring
                    // the saved choice does not report an answer.
                    appCompatRadioButton.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                        @Override
                        public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {

                            // isPressed is true only for the button the user touched. When the
                            // loop below unchecks the other buttons, their own listeners run with
                            // isPressed false and report nothing, so each tap sends exactly one
                            // callback.
                            if (buttonView.isPressed()) {
                                // Every other button in this row is unchecked, found by tags
                                // 0..size-1. This relies on each proposition having been added
                                // with a matching tag.
                                for (int i = 0; i < propositions.size(); i++) {
                                    RadioButton radioButtonSelected =
                                            (RadioButton) linearLayoutRadio.findViewWithTag(i);
                                    if (buttonView.getTag() != radioButtonSelected.getTag()) {
                                        radioButtonSelected.setChecked(false);
                                    }
                                }
                                // The answer sent is the proposition order in double quotes, for
                                // example "\"2\"", together with that proposition's weight. This
                                // is the form that the restore code earlier in this branch strips
                                // back to "2".
                                answerCallbacks.questionSingleAsChanged(question.getId(), "" + "\""
                                        + proposition.getOrder() + "\""
                                        + "", proposition.getWeight());
                            }
                        }
                    });
                    index++;
                    linearLayoutRadio.addView(input);
                }

            } else if (question.getType() == 2
                    || question.getType() == AbstractQuestionType.QUESTION_MULTIPLE_ANSWER) {
                // Multiple-choice questions: one checkbox_row per proposition. propositionSelected
                // holds the chosen orders as strings, and it is shared by every checkbox listener
                // in the row.
                final ArrayList<Proposition> propositions = ApplicationInstance.getStructureRequest()
                        .getPropositionsByQuestionId(question.getId());
                ViewGroup linearLayoutRadio = myViewHolder.linearLayoutRadio;


                final ArrayList<String> propositionSelected = new ArrayList<>();

                // The saved answer is parsed by stripping the braces, splitting on commas, taking
                // the first three characters of each part and deleting quotes. For example
                // {"1","3"} gives "1" and "3".
                if (answer != null && answer.getAnswer() != null && !answer.getAnswer().equals("")) {
                    Log.d(TAG, "MULTIPLE ANSWER : " + answer.getAnswer());
                    String[] allAnswers = answer.getAnswer().replace("{", "")
                            .replace("}", "")
                            .split(",");
                    for (String ans : allAnswers) {
                        propositionSelected.add(ans.substring(0, 3).replaceAll("\"", ""));
                    }
                }
                int index = 0;
                for (final Proposition proposition : propositions) {
                    View input = mInflater.inflate(R.layout.checkbox_row, linearLayoutRadio, false);
                    AppCompatCheckBox checkBox = (AppCompatCheckBox) input
                            .findViewById(R.id.cb_proposition);

                    // A completed or timed-out session disables every checkbox.
                    if (session.getStatus() == AbstractSessionStatus.STATUS_COMPLETED
                            || session.getStatus() == AbstractSessionStatus.STATUS_TIMEOUT) {
                        checkBox.setEnabled(false);
                    }
                    final TextView textViewComment =
                            (TextView) input.findViewById(R.id.text_view_comment_proposition);

                    // With any saved selection, the saved orders are checked. In a blocking group
                    // every checkbox is disabled, so a blocking answer cannot be edited once
                    // given.
                    if (propositionSelected.size() != 0) {
                        if (propositionSelected.contains(String.valueOf(proposition.getOrder()))) {
                            checkBox.setChecked(true);
                        }
                        if (questionGroup.isBlocking()) {
                            checkBox.setEnabled(false);
                        }
                    }
                    // The reveal conditions are the same as in the single-choice branch: answers
                    // must be revealable, and this question must be answered in a blocking group,
                    // requested by the caller, or part of a finished session that shows answers.
                    if (session.isShowAnswersAfterEachQuestion()
                            || (questionary.isShowAnswers()
                            && (session.getStatus() == AbstractSessionStatus.STATUS_COMPLETED
                            || session.getStatus() == AbstractSessionStatus.STATUS_TIMEOUT))) {
                        if ((answer != null && answer.isAnswered() && questionGroup.isBlocking())
                                || questionIdsShowAnswer.contains(question.getId())
                                || (questionary.isShowAnswers()
                                && (session.getStatus() == AbstractSessionStatus.STATUS_COMPLETED
                                || session.getStatus() == AbstractSessionStatus.STATUS_TIMEOUT))) {

                            // The per-proposition comment appears under its checkbox only when it
                            // is non-empty.
                            if (proposition.getComment() != null && proposition.getComment().length() != 0) {
                                textViewComment.setVisibility(View.VISIBLE);
                                textViewComment.setText(proposition.getComment());
                            }
                            // This loads the question comment into the answer panel and makes the
                            // panel visible. Unlike the single-choice branch, it also schedules
                            // resfreshWebView on the WebView 500 ms later.
                            if (question.getComment() != null && question.getComment().length() != 0) {
                                myViewHolder.linearShowAnswers.setVisibility(View.VISIBLE);
                                myViewHolder.webViewAnswersAfterEachQuestions
                                        .setLayerType(WebView.LAYER_TYPE_SOFTWARE, null);
                                myViewHolder.webViewAnswersAfterEachQuestions
                                        .setBackgroundColor(Color.TRANSPARENT);
                                myViewHolder.webViewAnswersAfterEachQuestions
                                        .loadDataWithBaseURL(
                                                null,
                                                "<html><head>"
                                                        + CSS_STYLE
                                                        + "</head><body>"
                                                        + question.getComment()
                                                        + "</body>",
                                                "text/html; charset=utf-8",
                                                "UTF-8",
                                                null);
                                myViewHolder.webViewAnswersAfterEachQuestions.postDelayed(new Runnable() {
                                    @Override
                                    public void run() {
                                        resfreshWebView();
                                    }
                                }, 500);
                            }
                            // The group size is counted here to detect the group's last question,
                            // as in the single-choice branch. The group comment is added to the
                            // panel only on that last question.
                            int numberOfQuestionByQuestionGroup =
                                    ApplicationInstance.getStructureRequest()
                                            .getQuestionsFromGroupId(questionGroup.getId()).size();

                            if (question.getQuestionOrder() == numberOfQuestionByQuestionGroup
                                    && questionGroup.getComment() != null
                                    && questionGroup.getComment().length() != 0) {
                                myViewHolder.webViewAnswersAfterEachQuestions
                                        .setLayerType(WebView.LAYER_TYPE_SOFTWARE, null);
                                myViewHolder.webViewAnswersAfterEachQuestions
                                        .setBackgroundColor(Color.TRANSPARENT);
                                // This replaces the earlier load with the question comment and the
                                // group comment, joined here by a single newline.
                                myViewHolder.webViewAnswersAfterEachQuestions.loadDataWithBaseURL(
                                        null,
                                        "<html><head>"
                                                + CSS_STYLE
                                                + "</head><body>"
                                                + question.getComment()
                                                + "\n"
                                                + questionGroup.getComment() + "</body>",
                                        "text/html; charset=utf-8", "UTF-8", null);
                            }

                            // A selected option with weight exactly 1 gets green text and a green
                            // tint in both enabled states.
                            if (propositionSelected.size() != 0 && propositionSelected
                                    .contains(String.valueOf(proposition.getOrder()))
                                    && proposition.getWeight() == 1.0F) {
                                checkBox.setTextColor(ContextCompat.getColor(ApplicationInstance.getContext(),
                                        R.color.colorGreenSuccess));
                                checkBox.setSupportButtonTintList(new ColorStateList(
                                        new int[][]{
                                                new int[]{-android.R.attr.state_enabled}, // disabled
                                                new int[]{android.R.attr.state_enabled} // enabled
                                        },
                                        new int[]{
                                                ContextCompat.getColor(ApplicationInstance.getContext(),
                                                        R.color.colorGreenSuccess),
                                                ContextCompat.getColor(ApplicationInstance.getContext(),
                                                        R.color.colorGreenSuccess)}

                                ));
                            } else if (propositionSelected.size() != 0 && !propositionSelected
                                    .contains(String.valueOf(proposition.getOrder()))
                                    && proposition.getWeight() == 1.0F) {
                                checkBox.setTextColor(ContextCompat.getColor(ApplicationInstance.getContext(),
                                        R.color.colorGreenSuccess));
                                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                                    checkBox.setSupportButtonTintList(new ColorStateList(
                                            new int[][]{
                                                    new int[]{-android.R.attr.state_enabled}, // disabled
                                                    new int[]{android.R.attr.state_enabled} // enabled
                                            },
                                            new int[]{
                                                    ContextCompat.getColor(ApplicationInstance.getContext(),
                                                            R.color.colorGreenSuccess),
                                                    ContextCompat.getColor(ApplicationInstance.getContext(),
                                                            R.color.colorGreenSuccess)}
                                    ));
                                }
                            } else if (propositionSelected.size() == 0 || propositionSelected
                                    .contains(String.valueOf(proposition.getOrder()))
                                    || proposition.getWeight() != 0.0F) {
                                checkBox.setTextColor(ContextCompat.getColor(ApplicationInstance.getContext(),
                                        R.color.colorRedFailed));
                                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                                    checkBox.setButtonTintList(new ColorStateList(
                                            new int[][]{
                                                    new int[]{-android.R.attr.state_enabled}, // disabled
                                                    new int[]{android.R.attr.state_enabled} // enabled
                                            },
                                            new int[]{
                                                    ContextCompat.getColor(ApplicationInstance.getContext(),
                                                            R.color.colorRedFailed),
                                                    ContextCompat.getColor(ApplicationInstance.getContext(),
                                                            R.color.colorRedFailed)}

                                    ));
                                }
                            }
                        }
                    }
                    // This is set after the saved state has been checked, so binding does not fire
                    // a report. isPressed limits reports to taps made by the user.
                    checkBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                        @Override
                        public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                            if (buttonView.isPressed()) {
                                if (isChecked) {
                                    // Orders are added and removed as strings. remove(Object)
                                    // drops the first equal entry, so the list stays in step with
                                    // what is checked on screen.
                                    propositionSelected.add(String.valueOf(proposition.getOrder()));
                                } else {
                                    propositionSelected.remove(String.valueOf(proposition.getOrder()));
                                }
                                // The answer counts as correct only if every weight-0 option is
                                // unselected and every weight-1 option is selected. With weights
                                // [1, 0, 1] on orders 1..3, the selection {1, 3} gives 1. Both {1}
                                // and {1, 2, 3} give 0. The loop variable hides the outer
                                // proposition, so every option of the question is checked, not
                                // just the tapped one.
                                boolean isCorrect = true;
                                for (Proposition proposition : propositions) {
                                    if (propositionSelected.contains(String.valueOf(proposition.getOrder()))
                                            && proposition.getWeight() == 0.0F
                                            || !propositionSelected
                                            .contains(String.valueOf(proposition.getOrder()))
                                            && proposition.getWeight() == 1.0F) {
                                        isCorrect = false;
                                        break; //break from enhanced for-loop
                                    }
                                }
                                int weightCorrect = isCorrect ? 1 : 0;
                                // The shared selection list itself goes to the activity, followed
                                // by the 0 or 1 result.
                                answerCallbacks.questionMultipleAsChanged(
                                        question.getId(), propositionSelected, weightCorrect);
                            }
                        }
                    });
                    // Tags are set for parity with the radio rows. Nothing in the multiple-choice
                    // branch looks them up.
                    checkBox.setTag(index);
                    checkBox.setText(proposition.getProposition());
                    index++;
                    linearLayoutRadio.addView(input);
                }
            } else if (question.getType() == 3
                    || question.getType() == AbstractQuestionType.QUESTION_FREE_TEXT) {
                // Free-text questions: the EditText is reused across binds, and its TextWatcher is
                // kept in the view tag so the next bind can detach it.
                myViewHolder.editTextFreeText.setVisibility(View.VISIBLE);
                // Without this removal, a recycled EditText would keep the previous question's
                // watcher, and typing would also report text for that earlier question id.
                if (myViewHolder.editTextFreeText.getTag() instanceof TextWatcher) {
                    myViewHolder.editTextFreeText.removeTextChangedListener(
                            (TextWatcher) myViewHolder.editTextFreeText.getTag());
                }
                // The previous watcher is removed and the text is set before the new watcher is
                // attached, so filling it in here does not report an answer.
                if (answer != null && answer.isAnswered()) {
                    myViewHolder.editTextFreeText.setText(answer.getAnswer());
                } else {
                    myViewHolder.editTextFreeText.setText("");
                }
                // An answered question in a blocking group makes the field read-only.
                if (questionGroup.isBlocking()
                        && answer != null && answer.isAnswered()) {
                    myViewHolder.editTextFreeText.setEnabled(false);
                }
                TextWatcher textWatcher = new TextWatcher() {
                    @Override
                    public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {

                    }

                    @Override
                    public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {

                    }

                    // Every edit reports the whole current text, so the activity receives one
                    // callback per change, not only the final value.
                    @Override
                    public void afterTextChanged(Editable editable) {
                        answerCallbacks
                                .questionFreeTextAsChanged(question.getId(), editable.toString());
                    }
                };
                myViewHolder.editTextFreeText.addTextChangedListener(textWatcher);
                // The watcher is stored in the tag so the instanceof check above can find and
                // remove it on the next bind.
                myViewHolder.editTextFreeText.setTag(textWatcher);
            } else if (question.getType() == 4
                    || question.getType() == AbstractQuestionType.QUESTION_FILL_IN) {
                // Fill-in questions: a nested RecyclerView with a vertical LinearLayoutManager,
                // driven by RecycleDrag.
                myViewHolder.recyclerViewDrag.setVisibility(View.VISIBLE);
                final ArrayList<Proposition> propositions;
                propositions = ApplicationInstance.getStructureRequest()
                        .getPropositionsByQuestionId(question.getId());
                LinearLayoutManager linearLayoutManager = new LinearLayoutManager(activity,
                        LinearLayoutManager.VERTICAL, false);

                myViewHolder.recyclerViewDrag.setLayoutManager(linearLayoutManager);
                // The list of draggable labels is built here as six fixed PropositionFillIn
                // entries. It does not come from the propositions loaded above.
                ArrayList<PropositionFillIn> mock = new ArrayList<>();
                mock.add(new PropositionFillIn(1, 1, true, "Ligament coraco-acromial"));
                mock.add(new PropositionFillIn(1, 2, true, "Tendon du muscle supra-épineux"));
                mock.add(new PropositionFillIn(1, 3, true, "Tendon du muscle subscapulaire"));
                mock.add(new PropositionFillIn(1, 4, true, "Tendon du muscle biceps brachial - Chef long"));
                mock.add(new PropositionFillIn(1, 5, true, "Muscle supra-épineux"));
                mock.add(new PropositionFillIn(1, 6, true, "Muscle subscapulaire"));
                // Returning true consumes touches that reach the nested list's own handling, so it
                // does not scroll by itself inside the card.
                myViewHolder.recyclerViewDrag.setOnTouchListener(new View.OnTouchListener() {
                    @Override
                    public boolean onTouch(View v, MotionEvent event) {
                        return true;
                    }
                });

                // Randomly shuffle the list
                Collections.shuffle(mock);

                // Add the proposition that have already been move to the boxes
                ArrayList<PropositionFillIn> propositionsFillIn = new ArrayList<>();
                // Maps each box, the first number of a saved pair, to the label placed in it, the
                // second number. For example "1,3;2,5" gives {1→3, 2→5}. Each part must hold two
                // integers separated by a comma, or the parsing below throws.
                HashMap<Integer, Integer> answerFillTheGap = new HashMap<>();

                // For every proposition the saved answer is split again and the map is refilled
                // with the same pairs. A label moves to propositionsFillIn when its
                // propositionOrder string equals the second number of a pair whose first number is
                // this proposition's order. The contains check stops a label being added twice.
                for (Proposition proposition : propositions) {
                    if (answer != null && answer.isAnswered()) {
                        String[] answerSplit = answer.getAnswer().split(";");
                        for (String s : answerSplit) {
                            String[] answerLocal = s.split(",");
                            answerFillTheGap.put(Integer.valueOf(answerLocal[0]), Integer.valueOf(answerLocal[1]));
                            if (proposition.getOrder() == Integer.valueOf(answerLocal[0])) {
                                for (PropositionFillIn propositionFillIn : mock) {
                                    if (Integer.toString(propositionFillIn.getPropositionOrder()).equals(answerLocal[1])) {
                                        if (!propositionsFillIn.contains(propositionFillIn)) {
                                            propositionsFillIn.add(propositionFillIn);
                                        }
                                    }
                                }
                            }
                        }
                    }
                }
                // Remove those from the other list
                mock.removeAll(propositionsFillIn);

                // RecycleDrag receives the question's propositions, the free labels, the placed
                // labels, the box-to-label map, the saved answer (which may be null) and the
                // question.
                RecycleDrag recycleDrag = new RecycleDrag(activity,
                        propositions,
                        mock,
                        propositionsFillIn,
                        answerFillTheGap,
                        answer,
                        question);
                myViewHolder.recyclerViewDrag.setAdapter(recycleDrag);
            }

            // Bottom margin on the last question
            int rowNumber = position + 1;
            // The last row gets a 240-pixel bottom margin. The else branch resets the margin to 0
            // because a recycled holder may have been the last row before.
            int nbQuestions = getItemCount();
            if (rowNumber == nbQuestions) {
                RecyclerView.LayoutParams params
                        = (RecyclerView.LayoutParams) myViewHolder.view.getLayoutParams();
                params.setMargins(0, 0, 0, 240);
                myViewHolder.view.setLayoutParams(params);
            } else {
                RecyclerView.LayoutParams params
                        = (RecyclerView.LayoutParams) myViewHolder.view.getLayoutParams();
                params.setMargins(0, 0, 0, 0);
                myViewHolder.view.setLayoutParams(params);
            }
        } else {
            // For TCSH
            ArrayList<Question> questionsToDisplay = new ArrayList<>();
            // The TCSH branch fetches its own answer and group for the question, and the answer
            // may be null.
            Answer answerQuestion = ApplicationInstance.getUserRequest()
                    .getAnswerFromSessionIdAndQuestionId(
                            sessionId,
                            questions.get(position).getId());
            TCSHViewHolder myTCSHViewHolder = (TCSHViewHolder) viewHolder;
            QuestionGroup questionGroup = ApplicationInstance.getStructureRequest()
                    .getQuestionGroupFromId(questions.get(position).getQuestionGroupId());

            Question question = questions.get(position);
            ArrayList<Question> allQuestions = ApplicationInstance.getStructureRequest()
                    .getQuestionsFromGroupId(question.getQuestionGroupId());
            // questionNumber is the 1-based position of this question within its group. For example, the
            // third of five questions shows "3/5". If the id is missing from the group, questionNumber ends
            // at size + 1.
            int questionNumber = 1;
            // The loop compares ids with != on the values returned by getId(), and it stops at the
            // first match.
            for (Question question1 : allQuestions) {
                if (question1.getId() != question.getId()) {
                    questionNumber++;
                } else {
                    break;
                }
            }
            // The denominator is the size of the whole group, so the counter is relative to the
            // group, not to the session as in standard cards.
            int nbQuestionGroupToShow = allQuestions.size();

            myTCSHViewHolder.textViewQuestionTsch.setText(questionGroup.getStatement());
            myTCSHViewHolder.textViewCountQuestion.setText(questionNumber + "/" + nbQuestionGroupToShow);
            // These three labels are fixed strings set on every bind, not resources.
            myTCSHViewHolder.textViewHypothesisTsch.setText("Si vous suspectez :");
            myTCSHViewHolder.textViewMoreInfoTsch.setText("et que vous apprenez :");
            myTCSHViewHolder.textViewChoiceTsch.setText("cette nouvelle information...");

            // Display those questions in a recycle view
            LinearLayoutManager layoutManager = new LinearLayoutManager(activity,
                    LinearLayoutManager.VERTICAL, false);

            myTCSHViewHolder.recyclerPropositionTsch.setLayoutManager(layoutManager);

            // The nested adapter gets a one-item list holding only this question, together with
            // its saved answer.
            questionsToDisplay.add(question);

            // Consumes touches that reach the nested proposition list, so it does not scroll by
            // itself inside the card.
            myTCSHViewHolder.recyclerPropositionTsch.setOnTouchListener(new View.OnTouchListener() {
                @Override
                public boolean onTouch(View v, MotionEvent event) {
                    return true;
                }
            });

            RecyclePropositionTCSHAdapter propositionTCSHAdapter;
            propositionTCSHAdapter = new RecyclePropositionTCSHAdapter(activity, questionsToDisplay,
                    answerQuestion);
            myTCSHViewHolder.recyclerPropositionTsch.setAdapter(propositionTCSHAdapter);
        }
    }

    private void resfreshWebView() {
    }

    @Override
    public int getItemCount() {
        // Follows the caller's list directly, so changes to that list need a notify call before
        // the RecyclerView sees them.
        return questions.size();
    }


    /**
     * Interface for handling all the question.
     */
    public interface AnswerCallbacks {

        /**
         * Called once per user tap on a single-choice option, with the quoted proposition order
         * (for example "\"2\"") and that option's weight.
         */
        void questionSingleAsChanged(int questionId, String singlePropositionContent,
                                     float weight);

        /**
         * Called on each checkbox tap with the shared list of selected order strings and 1 if the
         * selection is exactly right, otherwise 0.
         */
        void questionMultipleAsChanged(int questionId, ArrayList<String> propositionsContent, int weight);

        /**
         * Called on every text change with the field's full current text.
         */
        void questionFreeTextAsChanged(int questionId, String freeTextContent);

        /**
         * Called with the new tag state after the user toggles the not-sure icon; the icon is
         * switched right after the call.
         */
        void questionTagNotSureAsChanged(int questionId, boolean isTagged);
    }

    /**
     * Holds the views of a standard question card, looked up once so that binding does not search
     * the layout again.
     */
    public static class MyViewHolder extends RecyclerView.ViewHolder {

        public final View view;
        public final TextView textViewCountQuestion;
        public final LinearLayout linearLayoutRadio;
        public final EditText editTextFreeText;
        public final RecyclerView recyclerViewDrag;
        public final WebView webViewQuestionQuestion;
        public final LinearLayout linearShowAnswers;
        public final WebView webViewAnswersAfterEachQuestions;
        public final ImageView imageTaggedNotSure;
        public final ImageView imageFavorite;
        public final ImageView imageFeedback;
        public final TextView questionScore;

        public MyViewHolder(View view) {
            super(view);
            this.view = view;
            textViewCountQuestion = (TextView) view.findViewById(R.id.tv_count_question);
            linearLayoutRadio = (LinearLayout) view.findViewById(R.id.linear_radio);
            editTextFreeText = (EditText) view.findViewById(R.id.edit_text_free_text);
            recyclerViewDrag = (RecyclerView) view.findViewById(R.id.recycler_drag);
            webViewQuestionQuestion = (WebView) view.findViewById(R.id.web_view_question_question);
            linearShowAnswers = (LinearLayout) view.findViewById(R.id.linear_show_answers);
            webViewAnswersAfterEachQuestions =
                    (WebView) view.findViewById(R.id.web_view_answer_after_each_question);
            imageTaggedNotSure = (ImageView) view.findViewById(R.id.image_tagged_not_sure);
            imageFavorite = (ImageView) view.findViewById(R.id.image_favorite);
            imageFeedback = (ImageView) view.findViewById(R.id.image_feedback);
            questionScore = (TextView) view.findViewById(R.id.question_score);
        }
    }

    /**
     * Holds the views of a TCSH card. Its counter uses the same view id as the standard card,
     * tv_count_question.
     */
    public static class TCSHViewHolder extends RecyclerView.ViewHolder {

        public final View view;
        public final RecyclerView recyclerPropositionTsch;
        public final TextView textViewCountQuestion;
        public final TextView textViewHypothesisTsch;
        public final TextView textViewQuestionTsch;
        public final TextView textViewMoreInfoTsch;
        public final TextView textViewChoiceTsch;

        public TCSHViewHolder(View view) {
            super(view);
            this.view = view;
            textViewCountQuestion = (TextView) view.findViewById(R.id.tv_count_question);
            textViewQuestionTsch = (TextView) view.findViewById(R.id.tv_question_tcsh);
            recyclerPropositionTsch = (RecyclerView) view.findViewById(R.id.recycler_proposition_tcsh);
            textViewHypothesisTsch = (TextView) view.findViewById(R.id.tv_hypothesis_tsch);
            textViewMoreInfoTsch = (TextView) view.findViewById(R.id.tv_more_info_tsch);
            textViewChoiceTsch = (TextView) view.findViewById(R.id.tv_choice_tsch);
            // Fixed size lets the nested RecyclerView skip a full layout pass when its adapter's
            // content changes without changing its size.
            recyclerPropositionTsch.setHasFixedSize(true);
        }
    }
}
