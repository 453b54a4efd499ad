// A small replacement for MPAndroidChart's BarChart, written for this project.
package com.github.mikephil.charting.charts;

import android.content.Context;
import android.util.AttributeSet;

import com.github.mikephil.charting.data.BarData;

/** Base of HorizontalBarChart, the only bar chart the project uses. */
public abstract class BarChart extends BarLineChartBase<BarData> {

    private boolean mFitBars = false;

    protected BarChart(Context context, AttributeSet attrs) {
        super(context, attrs, true);
    }

    /** Lets the x range reach half a bar past the first and last bars, so they show whole. */
    public void setFitBars(boolean enabled) {
        mFitBars = enabled;
    }

    @Override
    protected float getXPadding() {
        return mFitBars ? mData.getBarWidth() / 2f : 0f;
    }
}
