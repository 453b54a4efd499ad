// A small replacement for MPAndroidChart's IMarker, written for this project.
package com.github.mikephil.charting.components;

import android.graphics.Canvas;

import com.github.mikephil.charting.data.Entry;
import com.github.mikephil.charting.highlight.Highlight;
import com.github.mikephil.charting.utils.MPPointF;

/** What a chart shows at a tapped value. */
public interface IMarker {

    /** Where the marker's top left corner goes, relative to the tapped point. */
    MPPointF getOffset();

    /** Called on each tap, with the tapped entry, before the marker is drawn. */
    void refreshContent(Entry e, Highlight highlight);

    void draw(Canvas canvas, float posX, float posY);
}
