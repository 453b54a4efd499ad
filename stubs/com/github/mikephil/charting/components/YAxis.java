// A small replacement for MPAndroidChart's YAxis, written for this project.
package com.github.mikephil.charting.components;

/**
 * A value axis. LEFT has its labels left of the data (on a horizontal bar chart, above it),
 * RIGHT right of it (below it). Data is drawn against the LEFT axis.
 */
public class YAxis extends AxisBase {

    public enum AxisDependency { LEFT, RIGHT }

    private final AxisDependency mAxisDependency;

    public YAxis(AxisDependency dependency) {
        mAxisDependency = dependency;
    }

    public AxisDependency getAxisDependency() { return mAxisDependency; }
}
