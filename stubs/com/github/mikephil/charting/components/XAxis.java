// A small replacement for MPAndroidChart's XAxis, written for this project.
package com.github.mikephil.charting.components;

/**
 * The axis of x positions. Its labels go below the data, or, on a horizontal bar chart, to the
 * left of it.
 */
public class XAxis extends AxisBase {

    public enum XAxisPosition { BOTTOM }

    private float mLabelRotationAngle = 0f;

    /** BOTTOM is the only position there is. */
    public void setPosition(XAxisPosition position) {
    }

    /** Degrees clockwise; 270 makes the labels read upwards. */
    public void setLabelRotationAngle(float angle) { mLabelRotationAngle = angle; }

    public float getLabelRotationAngle() { return mLabelRotationAngle; }
}
