/*
 * Per-orientation state of one view: current slice, the WLorBright and WWorContr values, and that
 * orientation's segment and protractor annotations; the three scalar fields start null.
 */
package com.ixrivan.imaiosecaseviewerandroid.mpr;

import com.ixrivan.imaiosecaseviewerandroid.annotation.ProtractorView;
import com.ixrivan.imaiosecaseviewerandroid.annotation.SegmentView;

import java.util.ArrayList;
import java.util.List;

public class OrientationDependantDICOMFile {
    public Integer currentSlice = null;
    public Float WLorBright = null;
    public Float WWorContr = null;
    public List<SegmentView> segmentViews = new ArrayList<>();
    public List<ProtractorView> protractorViews = new ArrayList<>();
}
