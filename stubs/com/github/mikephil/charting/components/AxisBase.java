// A small replacement for MPAndroidChart's AxisBase, written for this project.
package com.github.mikephil.charting.components;

import com.github.mikephil.charting.formatter.ValueFormatter;

/** An axis: its range, which labels and grid lines to draw, and how to write the labels. */
public abstract class AxisBase {

    private boolean mDrawLabels = true;
    private boolean mDrawGridLines = true;
    private Float mCustomMinimum;
    private Float mCustomMaximum;
    private int mLabelCount = 6;
    private boolean mForceLabels = false;
    private float mGranularity = 0f;
    private ValueFormatter mValueFormatter = new ValueFormatter() {
    };

    /** Range in use, set from the data where no minimum or maximum was given. */
    public float mAxisMinimum;
    public float mAxisMaximum;

    /** Values at which labels and grid lines are drawn. */
    public float[] mEntries = new float[0];

    public void setDrawLabels(boolean enabled) { mDrawLabels = enabled; }

    public boolean isDrawLabelsEnabled() { return mDrawLabels; }

    public void setDrawGridLines(boolean enabled) { mDrawGridLines = enabled; }

    public boolean isDrawGridLinesEnabled() { return mDrawGridLines; }

    public void setAxisMinimum(float min) { mCustomMinimum = min; }

    public void setAxisMaximum(float max) { mCustomMaximum = max; }

    /** About count labels, at round steps. */
    public void setLabelCount(int count) {
        setLabelCount(count, false);
    }

    /** With force, exactly count labels spread evenly from the minimum to the maximum. */
    public void setLabelCount(int count, boolean force) {
        mLabelCount = count;
        mForceLabels = force;
    }

    public int getLabelCount() { return mLabelCount; }

    public boolean isForceLabelsEnabled() { return mForceLabels; }

    /** Smallest step between two labels. */
    public void setGranularity(float granularity) { mGranularity = granularity; }

    public float getGranularity() { return mGranularity; }

    public void setValueFormatter(ValueFormatter formatter) { mValueFormatter = formatter; }

    public ValueFormatter getValueFormatter() { return mValueFormatter; }

    /** Sets the range in use from the data's range; an empty range is widened by 1 each way. */
    public void calculate(float dataMin, float dataMax) {
        float min = mCustomMinimum != null ? mCustomMinimum : dataMin;
        float max = mCustomMaximum != null ? mCustomMaximum : dataMax;
        if (max - min == 0f) {
            min -= 1f;
            max += 1f;
        }
        mAxisMinimum = min;
        mAxisMaximum = max;
    }
}
