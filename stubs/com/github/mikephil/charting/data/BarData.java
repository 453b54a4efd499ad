// A small replacement for MPAndroidChart's BarData, written for this project.
package com.github.mikephil.charting.data;

import com.github.mikephil.charting.interfaces.datasets.IBarDataSet;

import java.util.List;

public class BarData extends ChartData<IBarDataSet> {

    public BarData(List<IBarDataSet> dataSets) {
        super(dataSets);
    }

    /** Thickness of a bar, in x units. */
    public float getBarWidth() {
        return 0.85f;
    }
}
