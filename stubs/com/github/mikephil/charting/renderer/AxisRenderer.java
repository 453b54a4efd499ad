// A small replacement for MPAndroidChart's AxisRenderer, written for this project.
package com.github.mikephil.charting.renderer;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;

import com.github.mikephil.charting.components.AxisBase;
import com.github.mikephil.charting.utils.Transformer;
import com.github.mikephil.charting.utils.Utils;
import com.github.mikephil.charting.utils.ViewPortHandler;

/** Works out an axis' label values and draws its labels and grid lines. */
public abstract class AxisRenderer {

    protected final ViewPortHandler mViewPortHandler;
    protected final Transformer mTrans;
    protected final AxisBase mAxis;
    protected final Paint mAxisLabelPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    protected final Paint mGridPaint = new Paint();
    /** Space between the data and the labels, in pixels. */
    protected final float mLabelGap = Utils.convertDpToPixel(4f);

    public AxisRenderer(ViewPortHandler viewPortHandler, Transformer trans, AxisBase axis) {
        mViewPortHandler = viewPortHandler;
        mTrans = trans;
        mAxis = axis;
        mAxisLabelPaint.setColor(Color.DKGRAY);
        mAxisLabelPaint.setTextSize(Utils.convertDpToPixel(10f));
        mGridPaint.setColor(Color.LTGRAY);
        mGridPaint.setStyle(Paint.Style.STROKE);
    }

    /** Sets the axis' label values within the range in use. */
    public void computeAxis() {
        float min = mAxis.mAxisMinimum;
        float max = mAxis.mAxisMaximum;
        int count = mAxis.getLabelCount();
        float[] entries;
        if (count <= 0) {
            entries = new float[0];
        } else if (mAxis.isForceLabelsEnabled()) {
            entries = new float[count];
            float step = count == 1 ? 0f : (max - min) / (count - 1);
            for (int i = 0; i < count; i++) entries[i] = min + i * step;
        } else {
            double interval = Math.max(roundStep((max - min) / (double) count), mAxis.getGranularity());
            // "+ 0d" turns a -0 from ceil into 0
            double first = Math.ceil(min / interval) * interval + 0d;
            int n = Math.max(0, (int) Math.floor((max - first) / interval + 1e-6) + 1);
            entries = new float[n];
            for (int i = 0; i < n; i++) entries[i] = (float) (first + i * interval);
        }
        mAxis.mEntries = entries;
    }

    /** The next step at or above raw that is 1, 2 or 5 times a power of ten. */
    private static double roundStep(double raw) {
        double magnitude = Math.pow(10d, Math.floor(Math.log10(raw)));
        double m = raw / magnitude;
        return (m <= 1d ? 1d : m <= 2d ? 2d : m <= 5d ? 5d : 10d) * magnitude;
    }

    protected float textHeight() {
        return mAxisLabelPaint.descent() - mAxisLabelPaint.ascent();
    }

    protected String label(float value) {
        return mAxis.getValueFormatter().getFormattedValue(value);
    }

    /** Room the labels take beside the data, in pixels; 0 when they are off. */
    public abstract float getLabelSize();

    public abstract void renderAxisLabels(Canvas c);

    public abstract void renderGridLines(Canvas c);

    /**
     * Draws text with the label paint's alignment at x, centred across its line on y, turned by
     * angle degrees about (x, y).
     */
    protected void drawLabel(Canvas c, String text, float x, float y, float angle) {
        if (angle != 0f) {
            c.save();
            c.rotate(angle, x, y);
        }
        c.drawText(text, x, y - (mAxisLabelPaint.ascent() + mAxisLabelPaint.descent()) / 2f, mAxisLabelPaint);
        if (angle != 0f) c.restore();
    }
}
