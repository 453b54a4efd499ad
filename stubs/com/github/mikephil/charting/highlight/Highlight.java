// A small replacement for MPAndroidChart's Highlight, written for this project.
package com.github.mikephil.charting.highlight;

/** The tapped value: its x, its data set, its stack segment (-1 for lines) and where to show it. */
public class Highlight {

    private final float mX;
    private final int mDataSetIndex;
    private final int mStackIndex;
    private final float mDrawX;
    private final float mDrawY;

    public Highlight(float x, int dataSetIndex, int stackIndex, float drawX, float drawY) {
        mX = x;
        mDataSetIndex = dataSetIndex;
        mStackIndex = stackIndex;
        mDrawX = drawX;
        mDrawY = drawY;
    }

    public float getX() { return mX; }

    public int getDataSetIndex() { return mDataSetIndex; }

    public int getStackIndex() { return mStackIndex; }

    public float getDrawX() { return mDrawX; }

    public float getDrawY() { return mDrawY; }
}
