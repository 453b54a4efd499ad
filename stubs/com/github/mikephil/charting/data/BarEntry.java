// A small replacement for MPAndroidChart's BarEntry, written for this project.
package com.github.mikephil.charting.data;

/** A stacked bar at x: its segments are vals, in order from the axis; its y is their sum. */
public class BarEntry extends Entry {

    private final float[] mYVals;

    public BarEntry(float x, float[] vals, Object data) {
        super(x, sum(vals), data);
        mYVals = vals;
    }

    private static float sum(float[] vals) {
        float sum = 0f;
        for (float v : vals) sum += v;
        return sum;
    }

    public float[] getYVals() { return mYVals; }
}
