package com.ixrivan.imaiosecaseviewerandroid.mpr;

import com.ixrivan.imaiosecaseviewerandroid.crossRef.CrossRefData;

/**
 * One cross-reference line drawn on another MPR view: the axis, the slice on it, and the plane's
 * color.
 */
public class MPRCrossRefData extends CrossRefData {
    public int slice; // Current slice index in mpr serie
    public AxisOrientation axis; // Local referential axis, on which we cross reference other mprSeries
    public int colorId; // Id of the mpr serie color, to requisition in Color xml file
    public boolean isVisible; // Either it should displayed on screen or not

    public MPRCrossRefData(AxisOrientation axis, int slice, int colorId, boolean isVisible){
        this.axis = axis;
        this.slice = slice;
        this.colorId = colorId;
        this.isVisible = isVisible;
    }
}
