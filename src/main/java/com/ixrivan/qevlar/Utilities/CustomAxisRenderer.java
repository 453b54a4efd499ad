package com.ixrivan.qevlar.Utilities;

import android.graphics.Canvas;

import com.github.mikephil.charting.charts.HorizontalBarChart;
import com.github.mikephil.charting.components.XAxis;
import com.github.mikephil.charting.renderer.XAxisRendererHorizontalBarChart;
import com.github.mikephil.charting.utils.Transformer;
import com.github.mikephil.charting.utils.ViewPortHandler;

/**
 * Category axis of a horizontal bar chart whose labels hold "\n": each line is drawn under the
 * previous one, the block centred on its bar.
 */
public class CustomAxisRenderer extends XAxisRendererHorizontalBarChart {

    public CustomAxisRenderer(ViewPortHandler viewPortHandler, XAxis xAxis, Transformer trans, HorizontalBarChart chart) {
        super(viewPortHandler, xAxis, trans);
    }

    @Override
    protected void drawLabel(Canvas c, String text, float x, float y, float angle) {
        String[] lines = text.split("\n");
        float lineHeight = mAxisLabelPaint.getFontSpacing();
        float firstY = y - (lines.length - 1) * lineHeight / 2f;

        for (int i = 0; i < lines.length; i++) {
            super.drawLabel(c, lines[i], x, firstY + i * lineHeight, angle);
        }
    }
}
