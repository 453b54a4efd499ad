// A small replacement for MPAndroidChart's LineChart, written for this project.
package com.github.mikephil.charting.charts;

import android.content.Context;
import android.util.AttributeSet;

import com.github.mikephil.charting.components.YAxis;
import com.github.mikephil.charting.data.Entry;
import com.github.mikephil.charting.data.LineData;
import com.github.mikephil.charting.highlight.Highlight;
import com.github.mikephil.charting.interfaces.dataprovider.LineDataProvider;
import com.github.mikephil.charting.interfaces.datasets.ILineDataSet;
import com.github.mikephil.charting.renderer.LineChartRenderer;
import com.github.mikephil.charting.utils.Transformer;

public class LineChart extends BarLineChartBase<LineData> implements LineDataProvider {

    public LineChart(Context context, AttributeSet attrs) {
        super(context, attrs, false);
        mRenderer = new LineChartRenderer(this, mAnimator, mViewPortHandler);
    }

    @Override
    public LineData getLineData() { return mData; }

    /**
     * Only the left axis here; MPAndroidChart returns the lower of both axes' minimums.
     */
    @Override
    public float getYChartMin() { return mAxisLeft.mAxisMinimum; }

    /** The point nearest to the touch, over all data sets. */
    @Override
    protected Highlight getHighlightByTouchPoint(float x, float y) {
        // Unlike the library, there is no maximum highlight distance: any touch highlights the
        // nearest point, if one exists.
        Transformer trans = getTransformer(YAxis.AxisDependency.LEFT);
        Highlight nearest = null;
        double nearestDistance = Double.MAX_VALUE;
        float[] p = new float[2];
        for (int i = 0; i < mData.getDataSetCount(); i++) {
            ILineDataSet set = mData.getDataSetByIndex(i);
            for (int j = 0; j < set.getEntryCount(); j++) {
                Entry e = set.getEntryForIndex(j);
                p[0] = e.getX();
                p[1] = e.getY();
                trans.pointValuesToPixel(p);
                double distance = Math.hypot(p[0] - x, p[1] - y);
                if (distance < nearestDistance) {
                    nearestDistance = distance;
                    nearest = new Highlight(e.getX(), i, -1, p[0], p[1]);
                }
            }
        }
        return nearest;
    }
}
