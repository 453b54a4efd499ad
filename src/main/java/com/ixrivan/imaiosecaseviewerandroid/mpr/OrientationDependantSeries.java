/*
 * Series-wide MPR state: one OrientationDependantDICOMFile per AxisOrientation, a simple
 * orientation defaulting to Z, and conversion progress, event source and request flags that start
 * null.
 */
package com.ixrivan.imaiosecaseviewerandroid.mpr;

import java.util.HashMap;
import java.util.Map;

public class OrientationDependantSeries {
    public Map<AxisOrientation, OrientationDependantDICOMFile> actionsForOrientation = new HashMap<>();
    public AxisOrientation simpleOrientation = AxisOrientation.Z;
    public Integer mprConverionProgress = null;
    public String mprConversionEventSource = null;
    public Boolean userHasRequestedNewOrientation = null;
    public Boolean userHasRequestedMPRMode = null;
}
