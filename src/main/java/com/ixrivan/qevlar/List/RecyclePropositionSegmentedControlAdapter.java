/*
 * Shows each proposition's weight as one segment of a segmented control and reports the tapped
 * segment. A tap gives every attached row the plain look, highlights the tapped one, then reports
 * the proposition. With the listener constructor the report goes to the listener; otherwise it
 * goes to QuestionDisplayActivity.questionTCSAsChanged with the question id and the proposition id
 * as a string. Binding highlights the row whose id, as a string, equals the stored answer.
 */
package com.ixrivan.qevlar.List;

import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.fragment.app.FragmentActivity;
import androidx.recyclerview.widget.RecyclerView;

import com.ixrivan.qevlar.Activity.QuestionDisplayActivity;
import com.ixrivan.qevlar.ApplicationInstance;
import com.ixrivan.qevlar.Model.Structure.Proposition;
import com.ixrivan.qevlar.Model.User.Answer;
import com.ixrivan.qevlar.R;

import java.util.ArrayList;

public class RecyclePropositionSegmentedControlAdapter extends RecyclerView.Adapter {
    private static final String TAG = "RecyclePropositionSegme";
    private final LayoutInflater mInflater;
    private final ArrayList<Proposition> propositions;
    private final FragmentActivity activity;
    private final Answer answer;
    /**
     * Set true only by the listener constructor and chooses where a tap is reported. With the
     * other constructor the activity must be a QuestionDisplayActivity, or the cast on tap throws
     * ClassCastException.
     */
    private boolean fromFragment = false;
    private RecyclePropositionSegmentedControlListener listener;

    // data is passed into the constructor
    public RecyclePropositionSegmentedControlAdapter(FragmentActivity activity, ArrayList<Proposition> propositions, Answer answer) {
        this.activity = activity;
        this.propositions = propositions;
        this.mInflater = LayoutInflater.from(activity);
        this.answer = answer;
    }

    public RecyclePropositionSegmentedControlAdapter(FragmentActivity activity, ArrayList<Proposition> propositions, RecyclePropositionSegmentedControlListener listener, Answer answer) {
        this.activity = activity;
        this.propositions = propositions;
        this.mInflater = LayoutInflater.from(activity);
        this.listener = listener;
        this.fromFragment = true;
        this.answer = answer;
    }

    public interface RecyclePropositionSegmentedControlListener {
        void propositionSelected(Proposition proposition);
    }

    // inflates the row layout from xml when needed
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup viewGroup, final int viewType) {
        final View view = mInflater.inflate(R.layout.list_propostion_segmented_control, viewGroup, false);
        final ViewGroup parentViewGroup = viewGroup;
        final SegmentedControlHolder segmentedControlHolder = new SegmentedControlHolder(view);
        // The listener is attached once per holder at creation, not per bind, so it must read the
        // position from the holder when tapped.
        view.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Only the rows currently attached to the RecyclerView are reset; i counts
                // attached children, not adapter positions.
                for (int i = 0; i < parentViewGroup.getChildCount(); i++) {
                    final TextView textViewPropositionValue = (TextView) parentViewGroup.getChildAt(i).findViewById(R.id.tv_proposition_value);
                    textViewPropositionValue.setBackgroundColor(Color.TRANSPARENT);
                    textViewPropositionValue.setTextColor(ContextCompat.getColor(ApplicationInstance.getContext(), R.color.colorPrimary));
                    // The first and last attached children get 2 px margins with the inner side
                    // left at 0, keeping a border around the ends of the control; middle children
                    // keep their params. With a single child both branches run and the second
                    // wins, leaving margins 0, 2, 2, 2.
                    if (i == 0) {
                        RelativeLayout.LayoutParams param = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
                        param.setMargins(2, 2, 0, 2);
                        textViewPropositionValue.setLayoutParams(param);
                    }
                    if (i == parentViewGroup.getChildCount() - 1) {
                        RelativeLayout.LayoutParams param = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
                        param.setMargins(0, 2, 2, 2);
                        textViewPropositionValue.setLayoutParams(param);
                    }
                }

                // Highlighting comes after the reset loop, since the loop also passes over the
                // tapped row and would undo it.
                final TextView textViewPropositionValue = (TextView) v.findViewById(R.id.tv_proposition_value);
                textViewPropositionValue.setBackgroundColor(ContextCompat.getColor(ApplicationInstance.getContext(), R.color.colorPrimary));
                textViewPropositionValue.setTextColor(Color.WHITE);

                // the clicked row's own position, not the view type
                int position = segmentedControlHolder.getAdapterPosition();
                // NO_POSITION means the holder is no longer tied to an item, for example while a
                // change is pending; nothing is reported then.
                if (position == RecyclerView.NO_POSITION) return;

                // Example: proposition id 12 of question 4 reaches the activity as
                // questionTCSAsChanged(4, "12").
                if (fromFragment) listener.propositionSelected(propositions.get(position));
                else
                    ((QuestionDisplayActivity) activity).questionTCSAsChanged(propositions.get(position).getQuestionId(), String.valueOf(propositions.get(position).getId()));
            }
        });
        return segmentedControlHolder;
    }

    // binds the data to the TextView in each row
    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, final int position) {
        final SegmentedControlHolder segmentedControlHolder = (SegmentedControlHolder) holder;
        // String.valueOf avoids setText(int), which would treat the weight as a string resource
        // id.
        segmentedControlHolder.textViewPropositionValue.setText(String.valueOf(propositions.get(position).getWeight()));
        // The id is compared as text with the stored answer, so id 12 matches an answer of "12"; a
        // null answer skips the check.
        if (answer != null && Integer.toString(propositions.get(position).getId()).equals(answer.getAnswer())) {
            segmentedControlHolder.textViewPropositionValue.setBackgroundColor(ContextCompat.getColor(ApplicationInstance.getContext(), R.color.colorPrimary));
            segmentedControlHolder.textViewPropositionValue.setTextColor(Color.WHITE);
        }
    }

    // total number of rows
    @Override
    public int getItemCount() {
        return propositions.size();
    }

    // stores and recycles views as they are scrolled off screen
    public static class SegmentedControlHolder extends RecyclerView.ViewHolder {
        public final View view;
        public final TextView textViewPropositionValue;

        public SegmentedControlHolder(View view) {
            super(view);
            this.view = view;
            this.textViewPropositionValue = (TextView) view.findViewById(R.id.tv_proposition_value);
        }
    }
}
