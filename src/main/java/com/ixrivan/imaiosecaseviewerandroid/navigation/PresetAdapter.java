/*
 * Lists CT presets as tappable rows and reports the tapped one to the host that built the adapter.
 * Each constructor sets one host and leaves the other null, and binding reads the context from
 * whichever is set. A tap stores the preset as selected, redraws every row so only it is
 * highlighted, and calls the host's selectPreset. disablePresets clears the highlight and
 * setDataSet swaps the list.
 */
package com.ixrivan.imaiosecaseviewerandroid.navigation;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.recyclerview.widget.RecyclerView;

import com.ixrivan.imaiosecaseviewerandroid.R;
import com.ixrivan.imaiosecaseviewerandroid.cell.dialog.DialogPreset;

import java.util.List;

public class PresetAdapter extends RecyclerView.Adapter<PresetAdapter.PresetViewHolder> {
    private List<PresetCT> dataSet;
    private ViewerNavigationFragment navigationFragment;
    private DialogPreset dialogPreset;
    /**
     * Compared by identity in onBindViewHolder; null means no row is highlighted.
     */
    private PresetCT selectedPreset = null;

    public static class PresetViewHolder extends RecyclerView.ViewHolder {
        public TextView textView;
        public ConstraintLayout constraintLayout;

        public PresetViewHolder(View view) {
            super(view);
            textView = view.findViewById(R.id.textViewPreset);
            constraintLayout = view.findViewById(R.id.constraintLayoutPreset);
        }
    }

    public PresetAdapter(DialogPreset dialogPreset, List<PresetCT> dataSet) {
        this.dialogPreset = dialogPreset;
        this.dataSet = dataSet;
    }

    public PresetAdapter(ViewerNavigationFragment navigationFragment, List<PresetCT> dataSet) {
        this.navigationFragment = navigationFragment;
        this.dataSet = dataSet;
    }

    @NonNull
    @Override
    public PresetViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.preset_element, parent, false);
        PresetViewHolder presetViewHolder = new PresetViewHolder(view);

        return presetViewHolder;
    }

    @Override
    public void onBindViewHolder(@NonNull PresetViewHolder holder, final int position) {
        Context context;

        // Context comes from the fragment when one was given, otherwise from the dialog.
        if (this.navigationFragment == null)
            context = this.dialogPreset.getContext();
        else
            context = this.navigationFragment.getContext();

        // Every bind sets both colour and background, because a recycled holder may still carry
        // the selected look from another row.
        if (dataSet.get(position) == selectedPreset){
            holder.textView.setTextColor(context.getResources().getColor(R.color.white));
            holder.constraintLayout.setBackground(context.getResources().getDrawable(R.drawable.rounded_blue_shape));
        }
        else {
            holder.textView.setTextColor(context.getResources().getColor(R.color.colorPrimary));
            holder.constraintLayout.setBackground(context.getResources().getDrawable(R.drawable.rounded_blue_corner));
        }

        holder.textView.setText(context.getResources().getString(dataSet.get(position).labelId));

        holder.constraintLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // notifyDataSetChanged rebinds all rows so the previous selection loses its
                // highlight.
                selectedPreset = dataSet.get(position);
                notifyDataSetChanged();

                // Only the host passed to the constructor is non-null, so a single callback fires.
                if (PresetAdapter.this.navigationFragment != null)
                    PresetAdapter.this.navigationFragment.selectPreset(dataSet.get(position));

                if (PresetAdapter.this.dialogPreset != null)
                    PresetAdapter.this.dialogPreset.selectPreset(dataSet.get(position));
            }
        });
    }

    @Override
    public int getItemCount() {
        return dataSet.size();
    }

    /**
     * Clears the highlight without notifying either host.
     */
    public void disablePresets(){
        selectedPreset = null;
        notifyDataSetChanged();
    }

    /**
     * The stored selection is kept; it stays highlighted only if the new list contains the same
     * preset.
     */
    public void setDataSet(List<PresetCT> datas) {
        this.dataSet = datas;

        notifyDataSetChanged();
    }
}
