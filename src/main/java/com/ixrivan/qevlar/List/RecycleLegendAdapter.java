/*
 * Shows a legend with one row per proposition, its weight beside its label, both read from the
 * list passed in.
 */
package com.ixrivan.qevlar.List;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.ixrivan.qevlar.Model.Structure.Proposition;
import com.ixrivan.qevlar.R;

import java.util.ArrayList;

/**
 * No click handling is set, so the rows are display only.
 */
public class RecycleLegendAdapter extends RecyclerView.Adapter {
    private static final String TAG = "RecycleLegendAdapter";
    private final LayoutInflater mInflater;
    private final ArrayList<Proposition> propositions;

    // data is passed into the constructor
    public RecycleLegendAdapter(Activity activity, ArrayList<Proposition> propositions) {
        this.propositions = propositions;
        this.mInflater = LayoutInflater.from(activity);
    }

    // inflates the row layout from xml when needed
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = mInflater.inflate(R.layout.list_legend_tcsh_row, parent, false);
        return new PropositionLegendHolder(view);
    }

    // binds the data to the TextView in each row
    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, final int position) {
        final PropositionLegendHolder propositionLegendHolder = (PropositionLegendHolder) holder;
        // String.valueOf is needed because setText with an int would treat the weight as a string
        // resource id.
        propositionLegendHolder.textViewPropositionValue.setText(String.valueOf(propositions.get(position).getWeight()));
        propositionLegendHolder.textViewPropositionLabel.setText(propositions.get(position).getProposition());
    }

    // total number of rows
    @Override
    public int getItemCount() {
        // The row count follows the list held by reference; the adapter itself never changes that
        // list.
        return propositions.size();
    }

    // stores and recycles views as they are scrolled off screen
    public static class PropositionLegendHolder extends RecyclerView.ViewHolder {
        public final View view;
        public final TextView textViewPropositionValue;
        public final TextView textViewPropositionLabel;

        public PropositionLegendHolder(View view) {
            super(view);
            this.view = view;
            // The two text views are looked up once per holder, so binding a recycled row does no
            // view search.
            this.textViewPropositionValue = (TextView) view.findViewById(R.id.tv_proposition_value);
            this.textViewPropositionLabel = (TextView) view.findViewById(R.id.tv_proposition_label);
        }
    }
}
