/*
 * RecyclerView adapter that lists every stroke width in enum order as ThicknessRectView cells and
 * highlights one selected position. The constructor marks the fragment's default thickness. A tap
 * highlights the cell, records its position, reports the thickness to the fragment and rebinds all
 * rows, so only the new position stays highlighted. setThicknessSelected only changes the stored
 * position, and rows show the change at their next bind.
 */
package fr.ixrivan.imaiospresenterandroid.paint;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import fr.ixrivan.imaiospresenterandroid.PresenterFragment;
import fr.ixrivan.imaiospresenterandroid.R;

public class ThicknessSelectionAdapter extends RecyclerView.Adapter<ThicknessSelectionAdapter.ThicknessSelectionViewHolder>{

    /**
     * Index into dataSet. It starts at 1, which is T2, and keeps that value when the constructor's
     * default is null or not found.
     */
    private int positionSelected = 1;

    private ThicknessPaintTool[] dataSet = ThicknessPaintTool.values();
    private PresenterFragment fragment;

    public ThicknessSelectionAdapter(PresenterFragment fragment, ThicknessPaintTool defaultThickness){
        this.fragment = fragment;
        setThicknessSelected(defaultThickness);
    }
    public static class ThicknessSelectionViewHolder extends RecyclerView.ViewHolder{
        public ThicknessRectView thicknessRectView;

        public ThicknessSelectionViewHolder(View view){
            super(view);
            this.thicknessRectView = (ThicknessRectView)view.findViewById(R.id.thicknessRectView);
        }
    }

    @NonNull
    @Override
    public ThicknessSelectionViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View thicknessView = LayoutInflater.from(parent.getContext()).inflate(R.layout.thickness_element, parent, false);
        ThicknessSelectionViewHolder vh = new ThicknessSelectionViewHolder(thicknessView);
        return vh;
    }

    @Override
    public void onBindViewHolder(@NonNull final ThicknessSelectionViewHolder holder, final int position) {
        final ThicknessPaintTool thicknessPaintTool = dataSet[position];
        holder.thicknessRectView.setThicknessPaintTool(thicknessPaintTool);
        // On each rebind, only the stored position returns true. This clears the highlight of the
        // previously chosen row after notifyDataSetChanged.
        holder.thicknessRectView.setSelectView(positionSelected == position);
        holder.thicknessRectView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Highlights the tapped cell at once, before the full rebind requested below takes
                // effect.
                holder.thicknessRectView.setSelectView(true);
                positionSelected = position;
                fragment.setSelectedThickness(thicknessPaintTool);
                notifyDataSetChanged();
            }
        });
    }

    @Override
    public int getItemCount() {
        return dataSet.length;
    }

    /**
     * Scans every entry for the matching one. A null or unmatched argument leaves positionSelected
     * unchanged.
     */
    public void setThicknessSelected(ThicknessPaintTool tpt){
        for(int i = 0; i < dataSet.length; i++){
            if(dataSet[i] == tpt){
                positionSelected = i;
            }
        }
    }

}
