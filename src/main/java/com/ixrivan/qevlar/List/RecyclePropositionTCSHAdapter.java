/*
 * Shows one row per Question with its question and statement texts, a legend list and a picker for
 * answering. Each bind builds the same five Propositions for that row's question id, with ids and
 * orders 1 to 5 and scores from -2.0 to 2.0. That list feeds both the legend adapter and the
 * picker. Screen size decides the picker: if either screen side is below the screentablet
 * dimension, a button opens a SegmentedControlDialogFragment; otherwise a horizontal
 * segmented-control list is shown in the row. The single Answer given to the constructor is passed
 * to whichever picker is used, on every row.
 */
package com.ixrivan.qevlar.List;

import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.ixrivan.qevlar.ApplicationInstance;
import com.ixrivan.qevlar.DialogFragment.SegmentedControlDialogFragment;
import com.ixrivan.qevlar.Model.Structure.Proposition;
import com.ixrivan.qevlar.Model.Structure.Question;
import com.ixrivan.qevlar.Model.User.Answer;
import com.ixrivan.qevlar.R;
import com.ixrivan.imaiosecaseviewerandroid.navigation.DividerItemDecoration;

import java.util.ArrayList;

public class RecyclePropositionTCSHAdapter extends RecyclerView.Adapter {
    private static final String TAG = "RecyclePropositionTCSHAdapter";
    private final LayoutInflater mInflater;
    /**
     * Stored as passed, not copied; getItemCount and every bind read this list, so callers that
     * change it must notify the adapter themselves.
     */
    private final ArrayList<Question> questions;
    private final FragmentActivity activity;
    /**
     * The same Answer instance goes to every row's picker, whether it is the dialog or the inline
     * adapter.
     */
    private final Answer answer;

    public RecyclePropositionTCSHAdapter(FragmentActivity activity, ArrayList<Question> questions, Answer answer) {
        this.activity = activity;
        this.questions = questions;
        this.mInflater = LayoutInflater.from(activity);
        this.answer = answer;
    }


    @NonNull
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        // attachToRoot is false because RecyclerView attaches the row itself; the parent is only
        // used for layout params.
        View view = mInflater.inflate(R.layout.list_proposition_tcsh_row, parent, false);
        return new PropositionTCSHHolder(view);
    }

    @Override
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
        PropositionTCSHHolder propositionHolder = (PropositionTCSHHolder) holder;
        propositionHolder.textViewQuestionQuestionTCSH.setText(questions.get(position).getQuestion());
        propositionHolder.textViewQuestionStatementTCSH.setText(questions.get(position).getStatement());

        // A new layout manager is set on each bind, so a recycled row never keeps the previous
        // question's manager.
        LinearLayoutManager linearLayoutManagerlegend = new LinearLayoutManager(activity, RecyclerView.VERTICAL, false);
        propositionHolder.recyclerLegend.setLayoutManager(linearLayoutManagerlegend);
        // Rebuilt on every bind with the current question's id, so a recycled row never shows the
        // previous question's propositions. It is final because the button's click listener
        // captures it.
        final ArrayList<Proposition> propositions = new ArrayList<>();
        propositions.add(new Proposition(1, questions.get(position).getId(), 1, "Elle rend l’hypothèse beaucoup moins probable", -2.0f, "comment", false));
        propositions.add(new Proposition(2, questions.get(position).getId(), 2, "Elle rend l’hypothèse moins probable", -1.0f, "comment", false));
        propositions.add(new Proposition(3, questions.get(position).getId(), 3, "La nouvelle donnée n’a aucun effet sur l’hypothèse", 0.0f, "comment", false));
        propositions.add(new Proposition(4, questions.get(position).getId(), 4, "Elle rend l’hypothèse plus probable", 1.0f, "comment", false));
        propositions.add(new Proposition(5, questions.get(position).getId(), 5, "Elle rend l’hypothèse beaucoup plus probable", 2.0f, "comment", false));

        // Returning true consumes every touch, so the legend neither scrolls nor reacts to taps. A
        // view holds one touch listener, so the identical listener set below takes its place.
        propositionHolder.recyclerLegend.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                return true;
            }
        });
        RecycleLegendAdapter recycleLegendAdapter = new RecycleLegendAdapter(activity, propositions);
        propositionHolder.recyclerLegend.setAdapter(recycleLegendAdapter);
        // stop interception scrolling of questions
        propositionHolder.recyclerLegend.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                return true;
            }
        });


        // getDimension returns pixels, so both sides are compared in pixels. For example, a 1080
        // by 1920 px screen with screentablet resolving to 1200 px fails on width and gets the
        // dialog button. A screen must reach the threshold on both sides to get the inline
        // control.
        DisplayMetrics displayMetrics = activity.getResources().getDisplayMetrics();
        if (displayMetrics.widthPixels < activity.getResources().getDimension(R.dimen.screentablet) ||
                displayMetrics.heightPixels < activity.getResources().getDimension(R.dimen.screentablet)) {
            propositionHolder.recyclerViewPropositionSegmentedControl.setVisibility(View.GONE);
            propositionHolder.buttonPickAnswer.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // commitAllowingStateLoss does not throw if the activity has already saved its
                    // state, but the dialog may then be lost when that state is restored.
                    final FragmentManager fm = activity.getSupportFragmentManager();
                    SegmentedControlDialogFragment fragment = SegmentedControlDialogFragment.newInstance(propositions, answer);
                    FragmentTransaction ft = fm.beginTransaction();
                    ft.add(fragment, "fragment_segmented_control_dialog").commitAllowingStateLoss();
                }
            });
        } else {
            // Large screen: the button is hidden and the answer is picked directly in the row.
            propositionHolder.buttonPickAnswer.setVisibility(View.GONE);
            // add divider between proposition
            DividerItemDecoration dividerItemDecorationSegmentedControl = new DividerItemDecoration(activity, DividerItemDecoration.HORIZONTAL, false);
            dividerItemDecorationSegmentedControl.setDrawable(ContextCompat.getDrawable(ApplicationInstance.getContext(), R.drawable.divider_recycler));
            // Each bind creates a new decoration, so the count check keeps recycled rows from
            // stacking dividers.
            if (propositionHolder.recyclerViewPropositionSegmentedControl.getItemDecorationCount() == 0) {
                propositionHolder.recyclerViewPropositionSegmentedControl.addItemDecoration(dividerItemDecorationSegmentedControl);
            }

            LinearLayoutManager linearLayoutManagerSegmentedControl = new LinearLayoutManager(activity, RecyclerView.HORIZONTAL, false);
            propositionHolder.recyclerViewPropositionSegmentedControl.setLayoutManager(linearLayoutManagerSegmentedControl);
            RecyclePropositionSegmentedControlAdapter recyclePropositionAdapter = new RecyclePropositionSegmentedControlAdapter(activity, propositions, answer);
            propositionHolder.recyclerViewPropositionSegmentedControl.setAdapter(recyclePropositionAdapter);
        }


    }

    @Override
    public int getItemCount() {
        return questions.size();
    }


    /**
     * Caches the row's views once per inflation so binds skip findViewById. Both nested lists are
     * set to a fixed size because their item count does not change with their content.
     */
    public static class PropositionTCSHHolder extends RecyclerView.ViewHolder {

        public final View view;
        public final TextView textViewQuestionQuestionTCSH;
        public final TextView textViewQuestionStatementTCSH;
        public final RecyclerView recyclerViewPropositionSegmentedControl;
        public final RecyclerView recyclerLegend;
        public final Button buttonPickAnswer;

        public PropositionTCSHHolder(View view) {
            super(view);
            this.view = view;

            textViewQuestionQuestionTCSH = view.findViewById(R.id.tv_question_question_tcsh);
            textViewQuestionStatementTCSH = view.findViewById(R.id.tv_question_statement_tcsh);
            recyclerLegend = view.findViewById(R.id.recycler_legend);
            recyclerViewPropositionSegmentedControl = view.findViewById(R.id.recycler_view_proposition_segmented_control);
            recyclerLegend.setHasFixedSize(true);
            recyclerViewPropositionSegmentedControl.setHasFixedSize(true);
            buttonPickAnswer = view.findViewById(R.id.button_pick_answer);
        }
    }
}
