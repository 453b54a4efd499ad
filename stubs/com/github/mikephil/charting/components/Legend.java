// A small replacement for MPAndroidChart's Legend, written for this project.
package com.github.mikephil.charting.components;

/** The project only ever switches the legend off, and this replacement never draws one. */
public class Legend {

    public void setEnabled(boolean enabled) {
    }
}
