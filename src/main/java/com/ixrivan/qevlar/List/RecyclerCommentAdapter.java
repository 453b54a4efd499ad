/*
 * Shows a list of FeedbackQuestion comments in a RecyclerView, with each row giving the
 * last-modified time, the author name and the text. The edit and delete icons appear only on rows
 * whose user id equals the id given to the constructor. The hosting Context must implement
 * CommentOptionPressed, because icon taps are passed to it. An edit tap sends the comment id and
 * its current adapter position, then hides both icons on that row; a delete tap sends only the id.
 * The list is held by reference, so the caller's changes show after the caller notifies the
 * adapter.
 */
package com.ixrivan.qevlar.List;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.ixrivan.qevlar.Model.User.FeedbackQuestion;
import com.ixrivan.qevlar.R;

import java.text.SimpleDateFormat;
import java.util.ArrayList;

public class RecyclerCommentAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    /**
     * The hosting screen implements these callbacks. editComment gets the position so the host can
     * address the same row again later.
     */
    public interface CommentOptionPressed {
        void editComment(int id , int position);
        void deleteComment(int id);
    }

    private boolean isOnEditMode;

    private final LayoutInflater mInflater;

    private final Context context;

    private final ArrayList<FeedbackQuestion> feedbackQuestions;

    private final CommentOptionPressed commentOptionPressed;

    private final String userId;

    public RecyclerCommentAdapter(Context context, ArrayList<FeedbackQuestion> feedbackQuestions, String userId) {
        isOnEditMode = false;
        this.context = context;
        this.mInflater = LayoutInflater.from(context);
        this.feedbackQuestions = feedbackQuestions;
        // The cast runs at construction, so a Context that does not implement CommentOptionPressed
        // throws ClassCastException right away, before any row is drawn.
        this.commentOptionPressed = (CommentOptionPressed)context;
        this.userId = userId;
    }

    public static class RecyclerCommentHolder extends RecyclerView.ViewHolder {

        public final View view;
        public final ImageView imageEditComment;
        public final ImageView imageDeleteComment;
        public final TextView textTime;
        public final TextView textName;
        public final TextView textComment;

        /**
         * Looks up each child view once per holder, so binding does not repeat the findViewById
         * calls.
         */
        public RecyclerCommentHolder(View itemView) {
            super(itemView);
            view = itemView;
            textTime = (TextView)view.findViewById(R.id.text_time_comment);
            textName = (TextView)view.findViewById(R.id.text_name_comment);
            textComment = (TextView)view.findViewById(R.id.text_comment);
            imageEditComment = (ImageView)view.findViewById(R.id.image_edit_comment);
            imageDeleteComment = (ImageView)view.findViewById(R.id.image_delete_comment);
        }
    }

    @NonNull
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        // The parent supplies the layout params, and attachToRoot is false because RecyclerView
        // adds the row itself.
        View mItemView = mInflater.inflate(R.layout.comment_row, parent, false);
        return new RecyclerCommentHolder(mItemView);
    }

    @Override
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, final int position) {

        final RecyclerCommentHolder recyclerCommentHolder = (RecyclerCommentHolder) holder;

        final FeedbackQuestion feedbackQuestion = feedbackQuestions.get(position);

        // The pattern gives day/month/year followed by 24-hour hours and minutes, in the default
        // locale and time zone.
        SimpleDateFormat simpleDateFormat = new SimpleDateFormat("dd/MM/yyyy HH:mm");
        recyclerCommentHolder.textTime.setText(simpleDateFormat.format(feedbackQuestion.getModified()));
        recyclerCommentHolder.textName.setText(feedbackQuestion.getName());
        recyclerCommentHolder.textComment.setText(feedbackQuestion.getText());

        // The userId field must be non-null or this call throws; a comment with a null user id
        // simply fails the match and gets no icons.
        if(userId.equals(feedbackQuestion.getUserId())){
            recyclerCommentHolder.imageEditComment.setVisibility(View.VISIBLE);
            recyclerCommentHolder.imageDeleteComment.setVisibility(View.VISIBLE);
            recyclerCommentHolder.imageEditComment.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    isOnEditMode = true;
                    // The position is read at click time rather than the position captured at bind
                    // time, because rows can move after binding; NO_POSITION means the row is
                    // being removed or its layout is pending, and the click is then ignored.
                    int currentPosition = recyclerCommentHolder.getAdapterPosition();
                    if (currentPosition == RecyclerView.NO_POSITION) {
                        return;
                    }
                    commentOptionPressed.editComment(feedbackQuestion.getId(),currentPosition);
                    // The icons are hidden only after the host is told, so a host that rebinds
                    // this row during editComment has its visibility overridden here.
                    recyclerCommentHolder.imageEditComment.setVisibility(View.GONE);
                    recyclerCommentHolder.imageDeleteComment.setVisibility(View.GONE);
                }
            });
            recyclerCommentHolder.imageDeleteComment.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    commentOptionPressed.deleteComment(feedbackQuestion.getId());
                }
            });
        }else{
            // Holders are recycled, so the icons must be hidden explicitly; otherwise a row last
            // bound to the user's own comment would keep its icons visible.
            recyclerCommentHolder.imageEditComment.setVisibility(View.GONE);
            recyclerCommentHolder.imageDeleteComment.setVisibility(View.GONE);
        }
    }

    /**
     * Lets the host set the flag that an edit tap sets to true.
     */
    public void stateEdit(boolean state) {
        this.isOnEditMode = state;
    }

    @Override
    public int getItemCount() {
        return feedbackQuestions.size();
    }


}
