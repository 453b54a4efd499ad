// A small replacement for MPAndroidChart's HorizontalBarChartRenderer, written for this project.
package com.github.mikephil.charting.renderer;

import android.graphics.Canvas;
import android.graphics.Paint;

import com.github.mikephil.charting.animation.ChartAnimator;
import com.github.mikephil.charting.charts.HorizontalBarChart;
import com.github.mikephil.charting.components.YAxis;
import com.github.mikephil.charting.data.BarData;
import com.github.mikephil.charting.data.BarEntry;
import com.github.mikephil.charting.interfaces.datasets.IBarDataSet;
import com.github.mikephil.charting.utils.Transformer;
import com.github.mikephil.charting.utils.ViewPortHandler;

/** Each entry a bar from the left, its stack segments one after another in the set's colours. */
public class HorizontalBarChartRenderer extends DataRenderer {

    private final HorizontalBarChart mChart;
    private final Paint mBarPaint = new Paint();

    public HorizontalBarChartRenderer(HorizontalBarChart chart, ChartAnimator animator, ViewPortHandler viewPortHandler) {
        super(animator, viewPortHandler);
        mChart = chart;
    }

    @Override
    public void drawData(Canvas c) {
        BarData data = mChart.getData();
        Transformer trans = mChart.getTransformer(YAxis.AxisDependency.LEFT);
        float half = data.getBarWidth() / 2f;
        // Only the Y phase is applied; the library also uses the X phase to limit the bars drawn.
        float phase = mAnimator.getPhaseY();
        float[] r = new float[4];
        for (int i = 0; i < data.getDataSetCount(); i++) {
            IBarDataSet set = data.getDataSetByIndex(i);
            for (int j = 0; j < set.getEntryCount(); j++) {
                BarEntry e = set.getEntryForIndex(j);
                // Segments follow one another from zero whatever their sign; the library stacks
                // negative ones below zero separately.
                float start = 0f;
                float[] vals = e.getYVals();
                for (int k = 0; k < vals.length; k++) {
                    r[0] = e.getX() - half;
                    r[1] = start * phase;
                    r[2] = e.getX() + half;
                    r[3] = (start + vals[k]) * phase;
                    start += vals[k];
                    trans.pointValuesToPixel(r);
                    mBarPaint.setColor(set.getColor(k));
                    c.drawRect(Math.min(r[0], r[2]), Math.min(r[1], r[3]), Math.max(r[0], r[2]), Math.max(r[1], r[3]), mBarPaint);
                }
            }
        }
    }
}
