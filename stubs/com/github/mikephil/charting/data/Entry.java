// A small replacement for MPAndroidChart's Entry, written for this project.
package com.github.mikephil.charting.data;

/** One value at position x, with any object riding along for the marker. */
public class Entry {

    private final float mX;
    private final float mY;
    private final Object mData;

    public Entry(float x, float y, Object data) {
        mX = x;
        mY = y;
        mData = data;
    }

    public float getX() { return mX; }

    public float getY() { return mY; }

    public Object getData() { return mData; }
}
