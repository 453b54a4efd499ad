package com.ixrivan.qevlar.Utilities;

import android.content.Context;
import android.widget.TextView;

import com.github.mikephil.charting.components.MarkerView;
import com.github.mikephil.charting.data.Entry;
import com.github.mikephil.charting.highlight.Highlight;
import com.github.mikephil.charting.utils.MPPointF;
import com.ixrivan.qevlar.R;

/**
 * Tooltip shown above a tapped value. On bars (isBarChart) it names the tapped segment and gives
 * its unrounded percentage, carried as the entry's double[] data. On lines it shows the text of
 * the entry's LineMarkerObject.
 */
public class CustomMarkerView extends MarkerView {

    private final TextView textViewMarker;
    private final boolean isBarChart;

    public CustomMarkerView(Context context, int layoutResource, boolean isBarChart) {
        super(context, layoutResource);
        this.isBarChart = isBarChart;
        textViewMarker = findViewById(R.id.text_view_marker);
    }

    @Override
    public void refreshContent(Entry e, Highlight highlight) {
        if (isBarChart) {
            int stackIndex = highlight.getStackIndex();
            String label = getContext().getString(ChartValue.ChartValueType.values()[stackIndex].idLabel);
            textViewMarker.setText(String.format("%s: %3.1f%%", label, ((double[]) e.getData())[stackIndex]));
        } else {
            textViewMarker.setText(((LineMarkerObject) e.getData()).text);
        }
        super.refreshContent(e, highlight);
    }

    @Override
    public MPPointF getOffset() {
        return new MPPointF(-(getWidth() / 2f), -getHeight());
    }
}
