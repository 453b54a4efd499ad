// A small replacement for MPAndroidChart's BarDataSet, written for this project.
package com.github.mikephil.charting.data;

import com.github.mikephil.charting.interfaces.datasets.IBarDataSet;

import java.util.List;

public class BarDataSet extends DataSet<BarEntry> implements IBarDataSet {

    public BarDataSet(List<BarEntry> entries, String label) {
        super(entries, label);
    }

    /** Stack labels only serve a legend, which this replacement never draws. */
    public void setStackLabels(String[] labels) {
    }
}
