/*
 * Fills the area of a line data set as one closed polygon between its own line and a boundary
 * set's line when its fill formatter is a CustomFillFormatter, and otherwise leaves the fill to
 * the library. Both sets are turned into flat x,y pixel arrays with the same transformer, so their
 * points share one coordinate space. The boundary is then traced backwards so that the outline
 * does not cross itself.
 */
package com.ixrivan.qevlar.Utilities;

import android.graphics.Canvas;
import android.graphics.Path;

import com.github.mikephil.charting.animation.ChartAnimator;
import com.github.mikephil.charting.formatter.IFillFormatter;
import com.github.mikephil.charting.interfaces.dataprovider.LineDataProvider;
import com.github.mikephil.charting.interfaces.datasets.ILineDataSet;
import com.github.mikephil.charting.renderer.LineChartRenderer;
import com.github.mikephil.charting.utils.Transformer;
import com.github.mikephil.charting.utils.ViewPortHandler;

/**
 * Line renderer that fills a set with a CustomFillFormatter between its line and the boundary
 * set's line: forward along the set, back along the boundary.
 */
public class CustomLineChartRenderer extends LineChartRenderer {

    public CustomLineChartRenderer(LineDataProvider chart, ChartAnimator animator, ViewPortHandler viewPortHandler) {
        super(chart, animator, viewPortHandler);
    }

    @Override
    protected void drawLinearFill(Canvas c, ILineDataSet dataSet, Transformer trans) {
        IFillFormatter formatter = dataSet.getFillFormatter();
        // A null formatter also fails instanceof, so it gets the library's default fill too.
        if (!(formatter instanceof CustomFillFormatter)) {
            super.drawLinearFill(c, dataSet, trans);
            return;
        }

        float[] top = getPixels(dataSet, trans);
        float[] bottom = getPixels(((CustomFillFormatter) formatter).getBoundaryDataSet(), trans);

        Path path = new Path();
        // The arrays hold x,y pairs, with point i at index 2i and 2i+1, so the set must have at
        // least one point.
        path.moveTo(top[0], top[1]);
        for (int i = 2; i < top.length; i += 2) path.lineTo(top[i], top[i + 1]);
        // Running the boundary from its last point back to its first joins the two ends: top A,B,C
        // and boundary D,E,F give the outline A-B-C-F-E-D, which closes back to A.
        for (int i = bottom.length - 2; i >= 0; i -= 2) path.lineTo(bottom[i], bottom[i + 1]);
        path.close();

        drawFilledPath(c, path, dataSet.getFillColor(), dataSet.getFillAlpha());
    }
}
