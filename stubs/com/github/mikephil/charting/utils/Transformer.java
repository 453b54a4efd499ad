// A small replacement for MPAndroidChart's Transformer, written for this project.
package com.github.mikephil.charting.utils;

/**
 * Maps chart values to pixels of the content rectangle and back. Not swapped: x runs left to right
 * and y bottom to top. Swapped (horizontal bars): x runs top to bottom and y left to right.
 */
public class Transformer {

    private final ViewPortHandler mViewPortHandler;
    private final boolean mSwapped;
    private float mXMin, mXRange = 1f, mYMin, mYRange = 1f;

    public Transformer(ViewPortHandler viewPortHandler, boolean swapped) {
        mViewPortHandler = viewPortHandler;
        mSwapped = swapped;
    }

    public void prepareMatrix(float xMin, float xMax, float yMin, float yMax) {
        mXMin = xMin;
        mXRange = xMax - xMin;
        mYMin = yMin;
        mYRange = yMax - yMin;
    }

    /** Turns (x, y) value pairs into pixel pairs, in place. */
    public void pointValuesToPixel(float[] pts) {
        ViewPortHandler v = mViewPortHandler;
        float width = v.contentRight() - v.contentLeft();
        float height = v.contentBottom() - v.contentTop();
        for (int i = 0; i + 1 < pts.length; i += 2) {
            float fx = (pts[i] - mXMin) / mXRange;
            float fy = (pts[i + 1] - mYMin) / mYRange;
            if (mSwapped) {
                pts[i] = v.contentLeft() + fy * width;
                pts[i + 1] = v.contentTop() + fx * height;
            } else {
                pts[i] = v.contentLeft() + fx * width;
                pts[i + 1] = v.contentBottom() - fy * height;
            }
        }
    }

    /** Turns pixel pairs into (x, y) value pairs, in place. */
    public void pixelsToValue(float[] pts) {
        ViewPortHandler v = mViewPortHandler;
        float width = Math.max(1f, v.contentRight() - v.contentLeft());
        float height = Math.max(1f, v.contentBottom() - v.contentTop());
        for (int i = 0; i + 1 < pts.length; i += 2) {
            float fx = (pts[i] - v.contentLeft()) / width;
            float fy = (v.contentBottom() - pts[i + 1]) / height;
            if (mSwapped) {
                float fromTop = (pts[i + 1] - v.contentTop()) / height;
                pts[i] = mXMin + fromTop * mXRange;
                pts[i + 1] = mYMin + fx * mYRange;
            } else {
                pts[i] = mXMin + fx * mXRange;
                pts[i + 1] = mYMin + fy * mYRange;
            }
        }
    }
}
