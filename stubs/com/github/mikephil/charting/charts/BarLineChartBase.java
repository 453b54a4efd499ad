// A small replacement for MPAndroidChart's BarLineChartBase, written for this project.
package com.github.mikephil.charting.charts;

import android.content.Context;
import android.graphics.Canvas;
import android.util.AttributeSet;

import com.github.mikephil.charting.components.YAxis;
import com.github.mikephil.charting.data.ChartData;
import com.github.mikephil.charting.renderer.XAxisRenderer;
import com.github.mikephil.charting.renderer.XAxisRendererHorizontalBarChart;
import com.github.mikephil.charting.renderer.YAxisRenderer;
import com.github.mikephil.charting.utils.Transformer;
import com.github.mikephil.charting.utils.Utils;
import com.github.mikephil.charting.utils.ViewPortHandler;

/** A chart with an x axis and two value axes; horizontal ones lay x from top to bottom. */
public abstract class BarLineChartBase<T extends ChartData<?>> extends Chart<T> {

    private final boolean mHorizontal;
    protected final YAxis mAxisLeft = new YAxis(YAxis.AxisDependency.LEFT);
    protected final YAxis mAxisRight = new YAxis(YAxis.AxisDependency.RIGHT);
    private final Transformer mLeftTransformer;
    private final Transformer mRightTransformer;
    private final YAxisRenderer mAxisRendererLeft;
    private final YAxisRenderer mAxisRendererRight;
    private XAxisRenderer mXAxisRenderer;

    /**
     * In MPAndroidChart the third constructor argument is an int style, and horizontal bars come
     * from the HorizontalBarChart subclass. Here it is a flag that swaps the axes and the
     * view-port insets in this base class.
     */
    protected BarLineChartBase(Context context, AttributeSet attrs, boolean horizontal) {
        super(context, attrs);
        mHorizontal = horizontal;
        ViewPortHandler vp = mViewPortHandler;
        mLeftTransformer = new Transformer(vp, horizontal);
        mRightTransformer = new Transformer(vp, horizontal);
        mAxisRendererLeft = new YAxisRenderer(vp, mAxisLeft, mLeftTransformer, horizontal);
        mAxisRendererRight = new YAxisRenderer(vp, mAxisRight, mRightTransformer, horizontal);
        mXAxisRenderer = horizontal ? new XAxisRendererHorizontalBarChart(vp, mXAxis, mLeftTransformer)
                : new XAxisRenderer(vp, mXAxis, mLeftTransformer);
    }

    public YAxis getAxisLeft() { return mAxisLeft; }

    public YAxis getAxisRight() { return mAxisRight; }

    public Transformer getTransformer(YAxis.AxisDependency axis) {
        return axis == YAxis.AxisDependency.LEFT ? mLeftTransformer : mRightTransformer;
    }

    public void setXAxisRenderer(XAxisRenderer renderer) { mXAxisRenderer = renderer; }

    /** There is no zooming in this replacement. */
    public void setScaleEnabled(boolean enabled) {
    }

    /** Extra x room on each side of the data. */
    protected float getXPadding() {
        return 0f;
    }

    @Override
    protected void prepare() {
        if (!hasEntries() || getWidth() == 0) return;
        float[] b = mData.getBounds();
        mXAxis.calculate(b[0] - getXPadding(), b[1] + getXPadding());
        mAxisLeft.calculate(b[2], b[3]);
        mAxisRight.calculate(b[2], b[3]);
        mXAxisRenderer.computeAxis();
        mAxisRendererLeft.computeAxis();
        mAxisRendererRight.computeAxis();

        float pad = Utils.convertDpToPixel(8f);
        float x = pad + mXAxisRenderer.getLabelSize();
        float left = pad + mAxisRendererLeft.getLabelSize();
        float right = pad + mAxisRendererRight.getLabelSize();
        mViewPortHandler.setChartDimens(getWidth(), getHeight());
        if (mHorizontal) mViewPortHandler.restrainViewPort(x, left, pad, right);
        else mViewPortHandler.restrainViewPort(left, pad, right, x);

        mLeftTransformer.prepareMatrix(mXAxis.mAxisMinimum, mXAxis.mAxisMaximum, mAxisLeft.mAxisMinimum, mAxisLeft.mAxisMaximum);
        mRightTransformer.prepareMatrix(mXAxis.mAxisMinimum, mXAxis.mAxisMaximum, mAxisRight.mAxisMinimum, mAxisRight.mAxisMaximum);
    }

    @Override
    protected void drawChart(Canvas c) {
        mXAxisRenderer.renderGridLines(c);
        mAxisRendererLeft.renderGridLines(c);
        mAxisRendererRight.renderGridLines(c);
        mRenderer.drawData(c);
        mXAxisRenderer.renderAxisLabels(c);
        mAxisRendererLeft.renderAxisLabels(c);
        mAxisRendererRight.renderAxisLabels(c);
    }
}
