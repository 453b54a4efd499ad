// A small replacement for MPAndroidChart's HorizontalBarChart, written for this project.
package com.github.mikephil.charting.charts;

import android.content.Context;
import android.util.AttributeSet;

import com.github.mikephil.charting.components.YAxis;
import com.github.mikephil.charting.data.BarEntry;
import com.github.mikephil.charting.highlight.Highlight;
import com.github.mikephil.charting.interfaces.datasets.IBarDataSet;
import com.github.mikephil.charting.renderer.HorizontalBarChartRenderer;
import com.github.mikephil.charting.utils.Transformer;

/** Stacked bars from left to right, one per x position, x = 0 at the top. */
public class HorizontalBarChart extends BarChart {

    public HorizontalBarChart(Context context, AttributeSet attrs) {
        super(context, attrs);
        mRenderer = new HorizontalBarChartRenderer(this, mAnimator, mViewPortHandler);
    }

    /** The stack segment under the touch; its marker point is the middle of the segment. */
    @Override
    protected Highlight getHighlightByTouchPoint(float x, float y) {
        Transformer trans = getTransformer(YAxis.AxisDependency.LEFT);
        float[] v = {x, y};
        trans.pixelsToValue(v);
        float half = mData.getBarWidth() / 2f;
        for (int i = 0; i < mData.getDataSetCount(); i++) {
            IBarDataSet set = mData.getDataSetByIndex(i);
            for (int j = 0; j < set.getEntryCount(); j++) {
                BarEntry e = set.getEntryForIndex(j);
                if (Math.abs(e.getX() - v[0]) > half) continue;
                if (v[1] < 0f || v[1] > e.getY()) return null;
                float[] vals = e.getYVals();
                int stack = 0;
                float start = 0f;
                while (stack < vals.length - 1 && v[1] > start + vals[stack]) start += vals[stack++];
                float[] p = {e.getX(), start + vals[stack] / 2f};
                trans.pointValuesToPixel(p);
                return new Highlight(e.getX(), i, stack, p[0], p[1]);
            }
        }
        return null;
    }
}
