// A small replacement for MPAndroidChart's YAxisRenderer, written for this project.
package com.github.mikephil.charting.renderer;

import android.graphics.Canvas;
import android.graphics.Paint;

import com.github.mikephil.charting.components.YAxis;
import com.github.mikephil.charting.utils.Transformer;
import com.github.mikephil.charting.utils.ViewPortHandler;

/**
 * Value axis labels and grid lines. Upright charts: LEFT labels left of the data, RIGHT right of
 * it. Horizontal bar charts: LEFT above, RIGHT below.
 */
public class YAxisRenderer extends AxisRenderer {

    private final YAxis mYAxis;
    private final boolean mHorizontal;

    /**
     * This stub takes a horizontal flag that MPAndroidChart's constructor lacks; there a
     * horizontal bar chart uses a separate YAxisRendererHorizontalBarChart instead.
     */
    public YAxisRenderer(ViewPortHandler viewPortHandler, YAxis yAxis, Transformer trans, boolean horizontal) {
        super(viewPortHandler, trans, yAxis);
        mYAxis = yAxis;
        mHorizontal = horizontal;
    }

    @Override
    public float getLabelSize() {
        if (!mYAxis.isDrawLabelsEnabled()) return 0f;
        if (mHorizontal) return textHeight() + mLabelGap;
        float width = 0f;
        for (float v : mYAxis.mEntries) width = Math.max(width, mAxisLabelPaint.measureText(label(v)));
        return width + mLabelGap;
    }

    @Override
    public void renderAxisLabels(Canvas c) {
        // Labels always go outside the content; MPAndroidChart also honours the inside-chart label
        // position and skips a disabled axis.
        if (!mYAxis.isDrawLabelsEnabled()) return;
        boolean left = mYAxis.getAxisDependency() == YAxis.AxisDependency.LEFT;
        ViewPortHandler vp = mViewPortHandler;
        float[] pt = new float[2];
        for (float v : mYAxis.mEntries) {
            pt[0] = 0f;
            pt[1] = v;
            mTrans.pointValuesToPixel(pt);
            if (mHorizontal) {
                mAxisLabelPaint.setTextAlign(Paint.Align.CENTER);
                float half = textHeight() / 2f;
                drawLabel(c, label(v), pt[0], left ? vp.contentTop() - mLabelGap - half : vp.contentBottom() + mLabelGap + half, 0f);
            } else {
                mAxisLabelPaint.setTextAlign(left ? Paint.Align.RIGHT : Paint.Align.LEFT);
                drawLabel(c, label(v), left ? vp.contentLeft() - mLabelGap : vp.contentRight() + mLabelGap, pt[1], 0f);
            }
        }
    }

    @Override
    public void renderGridLines(Canvas c) {
        if (!mYAxis.isDrawGridLinesEnabled()) return;
        ViewPortHandler vp = mViewPortHandler;
        float[] pt = new float[2];
        for (float v : mYAxis.mEntries) {
            pt[0] = 0f;
            pt[1] = v;
            mTrans.pointValuesToPixel(pt);
            if (mHorizontal) c.drawLine(pt[0], vp.contentTop(), pt[0], vp.contentBottom(), mGridPaint);
            else c.drawLine(vp.contentLeft(), pt[1], vp.contentRight(), pt[1], mGridPaint);
        }
    }
}
