// A small replacement for MPAndroidChart's LineDataSet, written for this project.
package com.github.mikephil.charting.data;

import android.graphics.Color;

import com.github.mikephil.charting.formatter.IFillFormatter;
import com.github.mikephil.charting.interfaces.datasets.ILineDataSet;

import java.util.List;

/** A line through its entries (in x order), with circles on the points and an optional fill. */
public class LineDataSet extends DataSet<Entry> implements ILineDataSet {

    /**
     * Kept as pixels; the library's setters convert from dp and ignore too-small radii.
     */
    private float mCircleRadius = 4f;
    private float mCircleHoleRadius = 2f;
    private int mCircleColor = Color.GRAY;
    private int mCircleHoleColor = Color.WHITE;
    private boolean mDrawFilled = false;
    private int mFillColor = Color.GRAY;
    private int mFillAlpha = 85;
    private int mHighLightColor = Color.DKGRAY;
    /**
     * Always the chart minimum; the library's default formatter fills to zero when a set has
     * values on both sides of it.
     */
    private IFillFormatter mFillFormatter = (dataSet, dataProvider) -> dataProvider.getYChartMin();

    public LineDataSet(List<Entry> entries, String label) {
        super(entries, label);
    }

    /** In pixels. */
    public void setCircleRadius(float radius) { mCircleRadius = radius; }

    /** In pixels. */
    public void setCircleHoleRadius(float radius) { mCircleHoleRadius = radius; }

    public void setCircleColor(int color) { mCircleColor = color; }

    public void setCircleHoleColor(int color) { mCircleHoleColor = color; }

    public void setDrawFilled(boolean filled) { mDrawFilled = filled; }

    public void setFillColor(int color) { mFillColor = color; }

    public void setFillAlpha(int alpha) { mFillAlpha = alpha; }

    public void setHighLightColor(int color) { mHighLightColor = color; }

    public void setFillFormatter(IFillFormatter formatter) { mFillFormatter = formatter; }

    @Override public float getCircleRadius() { return mCircleRadius; }

    @Override public float getCircleHoleRadius() { return mCircleHoleRadius; }

    @Override public int getCircleColor() { return mCircleColor; }

    @Override public int getCircleHoleColor() { return mCircleHoleColor; }

    @Override public boolean isDrawFilledEnabled() { return mDrawFilled; }

    @Override public int getFillColor() { return mFillColor; }

    @Override public int getFillAlpha() { return mFillAlpha; }

    @Override public int getHighLightColor() { return mHighLightColor; }

    @Override public IFillFormatter getFillFormatter() { return mFillFormatter; }
}
