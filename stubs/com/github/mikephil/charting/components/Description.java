// A small replacement for MPAndroidChart's Description, written for this project.
package com.github.mikephil.charting.components;

/** The project only ever passes null; this replacement draws no description. */
public class Description {
}
