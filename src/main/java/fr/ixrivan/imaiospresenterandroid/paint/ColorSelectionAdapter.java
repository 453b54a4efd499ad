/*
 * RecyclerView adapter that shows one swatch per palette color, in enum declaration order, and
 * passes a tapped color to the presenter fragment. Each row is inflated from color_element, and
 * its ColorRectView is looked up once in the view holder. Binding sets the swatch color and a
 * click listener. No selected state is kept here, so highlighting a choice is left to the
 * fragment.
 */
package fr.ixrivan.imaiospresenterandroid.paint;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import fr.ixrivan.imaiospresenterandroid.PresenterFragment;
import fr.ixrivan.imaiospresenterandroid.R;

public class ColorSelectionAdapter extends RecyclerView.Adapter<ColorSelectionAdapter.ColorSelectionViewHolder> {

    /**
     * Position i maps to values()[i], so position 0 is BLUE and the list has eight items.
     */
    private ColorPaintTool[] dataSet = ColorPaintTool.values();

    private PresenterFragment fragment;

    public ColorSelectionAdapter(PresenterFragment fragment){
        this.fragment = fragment;
    }

    public static class ColorSelectionViewHolder extends RecyclerView.ViewHolder{
        public ColorRectView colorRectView;

        public ColorSelectionViewHolder(View view){
            super(view);
            this.colorRectView = (ColorRectView)view.findViewById(R.id.colorRectView);
        }
    }

    @NonNull
    @Override
    public ColorSelectionViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View colorView = LayoutInflater.from(parent.getContext()).inflate(R.layout.color_element, parent, false);
        ColorSelectionViewHolder vh = new ColorSelectionViewHolder(colorView);
        return vh;
    }

    @Override
    public void onBindViewHolder(@NonNull ColorSelectionViewHolder holder, int position) {
        final ColorPaintTool colorPaintTool = dataSet[position];
        holder.colorRectView.setColorPaintTool(colorPaintTool);
        // A new listener is attached on every bind and replaces the one a recycled holder carried.
        // A click therefore reports the color the row currently shows.
        holder.colorRectView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                fragment.setSelectedColor(colorPaintTool);
            }
        });
    }

    @Override
    public int getItemCount() {
        return dataSet.length;
    }
}
