// A small replacement for MPAndroidChart's LineChartRenderer, written for this project.
package com.github.mikephil.charting.renderer;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;

import com.github.mikephil.charting.animation.ChartAnimator;
import com.github.mikephil.charting.components.YAxis;
import com.github.mikephil.charting.data.Entry;
import com.github.mikephil.charting.data.LineData;
import com.github.mikephil.charting.highlight.Highlight;
import com.github.mikephil.charting.interfaces.dataprovider.LineDataProvider;
import com.github.mikephil.charting.interfaces.datasets.ILineDataSet;
import com.github.mikephil.charting.utils.Transformer;
import com.github.mikephil.charting.utils.Utils;
import com.github.mikephil.charting.utils.ViewPortHandler;

/** Per data set, in order: its fill, then its line; then the circles of all sets. */
public class LineChartRenderer extends DataRenderer {

    protected final LineDataProvider mChart;
    private final Paint mLinePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint mFillPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint mCirclePaint = new Paint(Paint.ANTI_ALIAS_FLAG);

    public LineChartRenderer(LineDataProvider chart, ChartAnimator animator, ViewPortHandler viewPortHandler) {
        super(animator, viewPortHandler);
        mChart = chart;
        mLinePaint.setStyle(Paint.Style.STROKE);
        // Fixed at 1 dp for every set; the library uses each set's own line width, 2.5 dp by
        // default.
        mLinePaint.setStrokeWidth(Utils.convertDpToPixel(1f));
    }

    @Override
    public void drawData(Canvas c) {
        LineData data = mChart.getLineData();
        Transformer trans = mChart.getTransformer(YAxis.AxisDependency.LEFT);
        for (int i = 0; i < data.getDataSetCount(); i++) {
            ILineDataSet set = data.getDataSetByIndex(i);
            if (set.getEntryCount() == 0) continue;
            if (set.isDrawFilledEnabled()) drawLinearFill(c, set, trans);
            float[] pts = getPixels(set, trans);
            Path line = new Path();
            line.moveTo(pts[0], pts[1]);
            for (int k = 2; k < pts.length; k += 2) line.lineTo(pts[k], pts[k + 1]);
            mLinePaint.setColor(set.getColor(0));
            c.drawPath(line, mLinePaint);
        }
        // Circles and their holes are always drawn; the library skips them when a set turns
        // circles or the hole off.
        for (int i = 0; i < data.getDataSetCount(); i++) {
            ILineDataSet set = data.getDataSetByIndex(i);
            float[] pts = getPixels(set, trans);
            for (int k = 0; k < pts.length; k += 2) {
                mCirclePaint.setColor(set.getCircleColor());
                c.drawCircle(pts[k], pts[k + 1], set.getCircleRadius(), mCirclePaint);
                mCirclePaint.setColor(set.getCircleHoleColor());
                c.drawCircle(pts[k], pts[k + 1], set.getCircleHoleRadius(), mCirclePaint);
            }
        }
    }

    /** Pixel pairs of the set's points, values scaled by the animation phase. */
    protected float[] getPixels(ILineDataSet set, Transformer trans) {
        float[] pts = new float[set.getEntryCount() * 2];
        for (int k = 0; k < set.getEntryCount(); k++) {
            Entry e = set.getEntryForIndex(k);
            pts[2 * k] = e.getX();
            pts[2 * k + 1] = e.getY() * mAnimator.getPhaseY();
        }
        trans.pointValuesToPixel(pts);
        return pts;
    }

    /** Fills between the set's line and the level its fill formatter gives. */
    protected void drawLinearFill(Canvas c, ILineDataSet set, Transformer trans) {
        float[] pts = getPixels(set, trans);
        float[] level = {0f, set.getFillFormatter().getFillLinePosition(set, mChart)};
        trans.pointValuesToPixel(level);
        Path path = new Path();
        path.moveTo(pts[0], level[1]);
        for (int k = 0; k < pts.length; k += 2) path.lineTo(pts[k], pts[k + 1]);
        path.lineTo(pts[pts.length - 2], level[1]);
        path.close();
        drawFilledPath(c, path, set.getFillColor(), set.getFillAlpha());
    }

    protected void drawFilledPath(Canvas c, Path path, int color, int alpha) {
        mFillPaint.setColor(color);
        mFillPaint.setAlpha(alpha);
        c.drawPath(path, mFillPaint);
    }

    /** Lines through the tapped point across the data, in the set's highlight colour. */
    @Override
    public void drawHighlighted(Canvas c, Highlight highlight) {
        ILineDataSet set = mChart.getLineData().getDataSetByIndex(highlight.getDataSetIndex());
        ViewPortHandler vp = mViewPortHandler;
        mLinePaint.setColor(set.getHighLightColor());
        // Drawn with the data line paint, so 1 dp wide; the library uses a separate highlight
        // paint at the set's highlight line width.
        c.drawLine(highlight.getDrawX(), vp.contentTop(), highlight.getDrawX(), vp.contentBottom(), mLinePaint);
        c.drawLine(vp.contentLeft(), highlight.getDrawY(), vp.contentRight(), highlight.getDrawY(), mLinePaint);
    }
}
