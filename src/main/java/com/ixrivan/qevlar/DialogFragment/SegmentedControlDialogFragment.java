/*
 * Shows propositions as a horizontal, divider-separated list and lets the user pick one before
 * confirming. The proposition list goes through the arguments as a Serializable, and the adapter
 * is built from it in onViewCreated. The adapter calls propositionSelected, which remembers the
 * choice and recolours the Confirm button. Confirm closes the dialog and, if a choice was made,
 * sends the proposition's question id and its own id as a string to the host
 * QuestionDisplayActivity. Cancel closes the dialog without reporting anything.
 */
package com.ixrivan.qevlar.DialogFragment;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.ixrivan.qevlar.Activity.QuestionDisplayActivity;
import com.ixrivan.qevlar.ApplicationInstance;
import com.ixrivan.qevlar.List.RecyclePropositionSegmentedControlAdapter;
import com.ixrivan.qevlar.Model.Structure.Proposition;
import com.ixrivan.qevlar.Model.User.Answer;
import com.ixrivan.qevlar.R;
import com.ixrivan.imaiosecaseviewerandroid.navigation.DividerItemDecoration;

import java.util.ArrayList;

public class SegmentedControlDialogFragment extends DialogFragmentWithDismissAttach implements RecyclePropositionSegmentedControlAdapter.RecyclePropositionSegmentedControlListener {

    private RecyclerView recyclerViewSegmentedControl;
    private Button buttonCancel;
    private Button buttonConfirm;
    /**
     * Holds the latest selection from the adapter; it stays null until the user picks one.
     */
    private Proposition proposition;

    /**
     * Only the propositions go into the arguments; the answer parameter is not stored.
     */
    public static SegmentedControlDialogFragment newInstance(ArrayList<Proposition> propositions, Answer answer) {
        SegmentedControlDialogFragment f = new SegmentedControlDialogFragment();
        Bundle args = new Bundle();
        args.putSerializable("propositions", propositions);
        f.setArguments(args);
        return f;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_segmented_control_dialog, container);
        return rootView;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        DividerItemDecoration dividerItemDecoration = new DividerItemDecoration(getActivity(), LinearLayoutManager.HORIZONTAL, false);
        dividerItemDecoration.setDrawable(ContextCompat.getDrawable(ApplicationInstance.getContext(), R.drawable.divider_recycler));
        recyclerViewSegmentedControl = (RecyclerView) view.findViewById(R.id.recycler_segmented_control_dialog);
        buttonCancel = (Button) view.findViewById(R.id.button_cancel_segment);
        buttonConfirm = (Button) view.findViewById(R.id.button_confirm_segment);

        buttonCancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Cancel closes the dialog and leaves the stored proposition unreported.
                getDialog().dismiss();
            }
        });

        buttonConfirm.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                getDialog().dismiss();
                // Nothing to report when no proposition has been selected yet
                if (proposition != null) {
                    ((QuestionDisplayActivity) getActivity()).questionTCSAsChanged(proposition.getQuestionId(), String.valueOf(proposition.getId()));
                }
            }
        });


        recyclerViewSegmentedControl.addItemDecoration(dividerItemDecoration);
        LinearLayoutManager linearLayoutManager = new LinearLayoutManager(getActivity(), RecyclerView.HORIZONTAL, false);
        recyclerViewSegmentedControl.setLayoutManager(linearLayoutManager);
        // The list is read back with an unchecked cast to ArrayList<Proposition>, and this
        // fragment is passed to the adapter as its selection listener.
        recyclerViewSegmentedControl.setAdapter(new RecyclePropositionSegmentedControlAdapter(getActivity(), (ArrayList<Proposition>) getArguments().getSerializable("propositions"), this, null));
    }

    @Override
    public void propositionSelected(Proposition proposition) {
        // The primary colour on Confirm marks that a selection now exists. A later selection
        // replaces the stored proposition, so only the last choice is reported.
        buttonConfirm.setTextColor(ContextCompat.getColor(ApplicationInstance.getContext(), R.color.colorPrimary));
        this.proposition = proposition;
    }
}
