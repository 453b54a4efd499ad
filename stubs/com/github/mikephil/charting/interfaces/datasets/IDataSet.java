// A small replacement for MPAndroidChart's IDataSet, written for this project.
package com.github.mikephil.charting.interfaces.datasets;

import com.github.mikephil.charting.data.Entry;

public interface IDataSet<T extends Entry> {

    int getEntryCount();

    T getEntryForIndex(int index);

    /** Colour of segment (or line) i; colours repeat when there are fewer than segments. */
    int getColor(int index);
}
