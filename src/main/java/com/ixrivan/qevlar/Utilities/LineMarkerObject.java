/*
 * Pairs a chart value with the text shown for it.
 */
package com.ixrivan.qevlar.Utilities;

public class LineMarkerObject {
    public ChartValue chartValue;
    public String text;

    public LineMarkerObject(ChartValue chartValue, String text){
        this.chartValue = chartValue;
        this.text = text;
    }
}
