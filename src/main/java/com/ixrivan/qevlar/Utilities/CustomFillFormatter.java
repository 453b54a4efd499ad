package com.ixrivan.qevlar.Utilities;

import com.github.mikephil.charting.formatter.IFillFormatter;
import com.github.mikephil.charting.interfaces.dataprovider.LineDataProvider;
import com.github.mikephil.charting.interfaces.datasets.ILineDataSet;

/**
 * Marks a data set whose area is bounded below by another set's line (stacked areas), which
 * CustomLineChartRenderer fills. Other renderers fill down to the chart's minimum.
 */
public class CustomFillFormatter implements IFillFormatter {

    private final ILineDataSet boundaryDataSet;

    public CustomFillFormatter(ILineDataSet boundaryDataSet) {
        this.boundaryDataSet = boundaryDataSet;
    }

    @Override
    public float getFillLinePosition(ILineDataSet dataSet, LineDataProvider dataProvider) {
        return dataProvider.getYChartMin();
    }

    public ILineDataSet getBoundaryDataSet() {
        return boundaryDataSet;
    }
}
