/*
 * Lists the comments left on one question and lets the user add, edit or delete them, with every
 * change written through ApplicationInstance.getUserRequest() and then reloaded. The same name
 * field, comment field and send button serve two modes. In adding mode, sendCommentListener drives
 * the send button; in editing mode, editComment swaps in a one-off listener and shows the cancel
 * button. currentPostionEdit records which row is being edited, and each path that leaves edit
 * mode resets the form and restores the send listener. Deletion goes through DeleteDialogFragment,
 * whose okSelected and cancelSelected callbacks reload the list.
 */
package com.ixrivan.qevlar.Activity;

import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.FragmentManager;
import androidx.recyclerview.widget.DividerItemDecoration;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.ixrivan.qevlar.ApplicationInstance;
import com.ixrivan.qevlar.DialogFragment.DeleteDialogFragment;
import com.ixrivan.qevlar.List.RecyclerCommentAdapter;
import com.ixrivan.qevlar.Model.User.FeedbackQuestion;
import com.ixrivan.qevlar.R;

import java.util.ArrayList;
import java.util.Date;

public class FeedBackActivity extends AppCompatActivity implements RecyclerCommentAdapter.CommentOptionPressed, DeleteDialogFragment.DeleteDialogFragmentListener{

    private static final String TAG = "FeedBackActivity";

    private int questionId;
    private String userId = null;

    private EditText editName;
    private EditText editComment;
    private RecyclerView recyclerComment;

    private Button buttonSend;
    private Button buttonCancel;
    private ArrayList<FeedbackQuestion> feedbackQuestions;
    private RecyclerCommentAdapter recyclerCommentAdapter;
    private View.OnClickListener sendCommentListener;

    /**
     * Adapter position of the comment loaded into the form for editing, or -1 when the form is in
     * add mode.
     */
    private int currentPostionEdit = -1;

    @Override
    protected void onCreate(Bundle savedInstance) {
        super.onCreate(savedInstance);
        setContentView(R.layout.activity_feed_back);

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        if (getSupportActionBar() != null){
            ActionBar actionBar = getSupportActionBar();
            actionBar.setDisplayHomeAsUpEnabled(true);
        }

        // get references to widgets
        recyclerComment = (RecyclerView) findViewById(R.id.recycler_comment);
        editName = (EditText) findViewById(R.id.edit_name_comment);
        editComment= (EditText) findViewById(R.id.edit_comment);
        buttonSend = (Button) findViewById(R.id.button_send_comment);
        buttonCancel = (Button) findViewById(R.id.button_cancel_comment);

        // get intents
        questionId = getIntent().getIntExtra("questionId", 0);
        userId = getIntent().getStringExtra("userId");

        // This list object is the one handed to the adapter; later reloads clear and refill it in
        // place instead of reassigning the field, so the field keeps pointing at the object the
        // adapter was given.
        feedbackQuestions = ApplicationInstance.getUserRequest().getListCommentQuestionFromQuestionId(questionId);

        // get a LayoutManager
        LinearLayoutManager commentLayoutManager = new LinearLayoutManager(this, LinearLayoutManager.VERTICAL, false);

        //add a divider between the comments
        DividerItemDecoration dividerItemDecoration = new DividerItemDecoration(this, commentLayoutManager.getOrientation());
        recyclerComment.addItemDecoration(dividerItemDecoration);

        //set up adaptor for the comments
        recyclerCommentAdapter = new RecyclerCommentAdapter(this, feedbackQuestions, userId);

        //add commentsadapter to the Recycler view
        recyclerComment.setHasFixedSize(false);
        recyclerComment.setLayoutManager(commentLayoutManager);
        recyclerComment.setAdapter(recyclerCommentAdapter);

        sendCommentListener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // matches("") is true only for an empty string, so a name or comment made only of
                // spaces passes this check.
                if (editName.getText().toString().matches("")) {
                    editName.setError(getString(R.string.name_missing));
                } else if (editComment.getText().toString().matches("")) {
                    editComment.setError(getString(R.string.comment_missing));
                } else {
                    // Saves a new comment with the entered name and text, the current userId and
                    // questionId, and fixed values for the remaining arguments; the list is then
                    // reloaded from the store so the new entry appears.
                    ApplicationInstance.getUserRequest().insertFeedbackQuestion(1, new Date(), new Date(), userId, 0, "ip", 0,
                            editName.getText().toString(), "Email", "url", editComment.getText().toString(), 0, "Title", 0, questionId);

                    feedbackQuestions.clear();
                    feedbackQuestions.addAll(ApplicationInstance.getUserRequest().getListCommentQuestionFromQuestionId(questionId));
                    recyclerCommentAdapter.notifyDataSetChanged();
                    editName.setText("");
                    editComment.setText("");
                }
            }
        };
        buttonSend.setOnClickListener(sendCommentListener);

    }


    @Override
    public void deleteComment(int feedbackQuestionId) {
        //1 reset button and name edittext
        buttonSend.setOnClickListener(sendCommentListener);
        buttonSend.setText(getString(R.string.send));
        buttonCancel.setVisibility(View.GONE);
        editName.setText("");
        editName.setEnabled(true);
        editComment.setText("");
        recyclerCommentAdapter.notifyDataSetChanged();
        currentPostionEdit = -1;


        //2 do the alert dialog
        FragmentManager fm = getSupportFragmentManager();
        // The comment id travels with the dialog and comes back as idOfItem in okSelected or
        // cancelSelected.
        DeleteDialogFragment deleteDialogFragment = DeleteDialogFragment.newInstance(feedbackQuestionId, getString(R.string.delete) + " " + getString(R.string.comment), "FEEDBACK_QUESTION", getString(R.string.message_dialog_delete_feedback));
        deleteDialogFragment.show(fm, "DeleteDialogFragment");
    }

    @Override
    public void editComment(final int feedbackQuestionId, final int positionClicked) {
        // When switching from one edited row to another, the earlier row is rebound so the adapter
        // can redraw it; tapping the same row again skips this.
        if (currentPostionEdit != -1 && currentPostionEdit != positionClicked){
            recyclerCommentAdapter.notifyItemChanged(currentPostionEdit);
        }
        currentPostionEdit = positionClicked;

        FeedbackQuestion feedbackQuestion = ApplicationInstance.getUserRequest().getFeedbackQuestionFromId(Integer.toString(feedbackQuestionId));
        editName.setText(feedbackQuestion.getName());
        // The name is locked while editing because the update below stores only a new date and the
        // comment text.
        editName.setEnabled(false);
        editComment.setText(feedbackQuestion.getText());

        buttonSend.setText("EDIT");
        buttonCancel.setVisibility(View.VISIBLE);
        // Replaces sendCommentListener until refreshViewState or the cancel button restores it;
        // the captured feedbackQuestionId decides which comment is updated.
        buttonSend.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (editName.getText().toString().matches("")) {
                    editName.setError(getString(R.string.name_missing));
                } else if (editComment.getText().toString().matches("")) {
                    editComment.setError(getString(R.string.comment_missing));
                } else {
                    //Update the feedbackQuestion
                    ApplicationInstance.getUserRequest().updateFeedBackQuestion(feedbackQuestionId, new Date(), editComment.getText().toString());

                    refreshViewState();
                }
            }

        });

        // Cancel returns to add mode without touching the store; it repeats refreshViewState's
        // resets except the reload of the list.
        buttonCancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                buttonSend.setOnClickListener(sendCommentListener);
                buttonSend.setText(getString(R.string.send));
                buttonCancel.setVisibility(View.GONE);
                editName.setText("");
                editName.setEnabled(true);
                editComment.setText("");
                recyclerCommentAdapter.notifyDataSetChanged();
                currentPostionEdit = -1;

            }

        });

    }

    @Override
    public void okSelected(int idOfItem) {
        // Deletes the confirmed comment by id, then reloads the list and resets the form.
        ApplicationInstance.getUserRequest().deleteFeedbackQuestionFromId(idOfItem);

        refreshViewState();

    }

    @Override
    public void cancelSelected(int idOfItem) {

        // Nothing is deleted, but the list is still reloaded and the form reset.
        refreshViewState();
    }

    /**
     * Returns the screen to add mode and reloads the comments for questionId; the list is cleared
     * and refilled before notifyDataSetChanged so the adapter redraws with the new contents.
     */
    private void refreshViewState(){
        currentPostionEdit = -1;
        feedbackQuestions.clear();
        feedbackQuestions.addAll(ApplicationInstance.getUserRequest().getListCommentQuestionFromQuestionId(questionId));
        buttonSend.setOnClickListener(sendCommentListener);
        buttonSend.setText(getString(R.string.send));
        buttonCancel.setVisibility(View.GONE);
        editName.setText("");
        editName.setEnabled(true);
        editComment.setText("");
        recyclerCommentAdapter.notifyDataSetChanged();
    }

    @Override
    public boolean onSupportNavigateUp() {
        onBackPressed();
        // Returns true instead of calling the default handling, since onBackPressed has already
        // dealt with the navigation.
        return true;
    }
}
