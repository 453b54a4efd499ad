// A small replacement for MPAndroidChart's XAxisRendererHorizontalBarChart, written for this project.
package com.github.mikephil.charting.renderer;

import android.graphics.Canvas;
import android.graphics.Paint;

import com.github.mikephil.charting.components.XAxis;
import com.github.mikephil.charting.utils.Transformer;
import com.github.mikephil.charting.utils.ViewPortHandler;

/** On a horizontal bar chart: one label left of each bar position, grid lines across. */
public class XAxisRendererHorizontalBarChart extends XAxisRenderer {

    public XAxisRendererHorizontalBarChart(ViewPortHandler viewPortHandler, XAxis xAxis, Transformer trans) {
        super(viewPortHandler, xAxis, trans);
    }

    /** Width of the widest line of any label. */
    @Override
    public float getLabelSize() {
        if (!mXAxis.isDrawLabelsEnabled()) return 0f;
        float width = 0f;
        for (float v : mXAxis.mEntries) {
            for (String line : label(v).split("\n")) width = Math.max(width, mAxisLabelPaint.measureText(line));
        }
        return width + mLabelGap;
    }

    @Override
    public void renderAxisLabels(Canvas c) {
        // Labels always go left of the content; MPAndroidChart's version also skips a disabled
        // axis and puts them on the right when the axis position says so.
        if (!mXAxis.isDrawLabelsEnabled()) return;
        mAxisLabelPaint.setTextAlign(Paint.Align.RIGHT);
        float[] pt = new float[2];
        for (float v : mXAxis.mEntries) {
            pt[0] = v;
            pt[1] = 0f;
            mTrans.pointValuesToPixel(pt);
            drawLabel(c, label(v), mViewPortHandler.contentLeft() - mLabelGap, pt[1], mXAxis.getLabelRotationAngle());
        }
    }

    @Override
    public void renderGridLines(Canvas c) {
        if (!mXAxis.isDrawGridLinesEnabled()) return;
        float[] pt = new float[2];
        for (float v : mXAxis.mEntries) {
            pt[0] = v;
            pt[1] = 0f;
            mTrans.pointValuesToPixel(pt);
            c.drawLine(mViewPortHandler.contentLeft(), pt[1], mViewPortHandler.contentRight(), pt[1], mGridPaint);
        }
    }
}
