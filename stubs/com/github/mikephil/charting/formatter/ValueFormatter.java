// A small replacement for MPAndroidChart's ValueFormatter, written for this project.
package com.github.mikephil.charting.formatter;

import java.text.DecimalFormat;

/** Turns an axis value into its label; by default the number with at most one decimal. */
public abstract class ValueFormatter {

    private final DecimalFormat mFormat = new DecimalFormat("0.#");

    public String getFormattedValue(float value) {
        return mFormat.format(value);
    }
}
