// A small replacement for MPAndroidChart's XAxisRenderer, written for this project.
package com.github.mikephil.charting.renderer;

import android.graphics.Canvas;
import android.graphics.Paint;

import com.github.mikephil.charting.components.XAxis;
import com.github.mikephil.charting.utils.Transformer;
import com.github.mikephil.charting.utils.ViewPortHandler;

/** Labels below the data, turned as the axis says; grid lines upright. */
public class XAxisRenderer extends AxisRenderer {

    protected final XAxis mXAxis;

    public XAxisRenderer(ViewPortHandler viewPortHandler, XAxis xAxis, Transformer trans) {
        super(viewPortHandler, trans, xAxis);
        mXAxis = xAxis;
    }

    @Override
    public float getLabelSize() {
        if (!mXAxis.isDrawLabelsEnabled()) return 0f;
        if (mXAxis.getLabelRotationAngle() == 0f) return textHeight() + mLabelGap;
        float width = 0f;
        for (float v : mXAxis.mEntries) width = Math.max(width, mAxisLabelPaint.measureText(label(v)));
        return width + mLabelGap;
    }

    @Override
    public void renderAxisLabels(Canvas c) {
        // Only the draw-labels flag is checked, and labels always go below the content;
        // MPAndroidChart also skips a disabled axis and places labels by the axis position (top,
        // bottom, both sides or inside).
        if (!mXAxis.isDrawLabelsEnabled()) return;
        float angle = mXAxis.getLabelRotationAngle();
        // Turned labels end at the axis and hang down from it
        mAxisLabelPaint.setTextAlign(angle == 0f ? Paint.Align.CENTER : Paint.Align.RIGHT);
        float y = mViewPortHandler.contentBottom() + mLabelGap + (angle == 0f ? textHeight() / 2f : 0f);
        float[] pt = new float[2];
        for (float v : mXAxis.mEntries) {
            pt[0] = v;
            pt[1] = 0f;
            mTrans.pointValuesToPixel(pt);
            drawLabel(c, label(v), pt[0], y, angle);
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
            c.drawLine(pt[0], mViewPortHandler.contentTop(), pt[0], mViewPortHandler.contentBottom(), mGridPaint);
        }
    }
}
