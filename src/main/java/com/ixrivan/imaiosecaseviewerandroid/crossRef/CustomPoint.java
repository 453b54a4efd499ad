package com.ixrivan.imaiosecaseviewerandroid.crossRef;

import com.ixrivan.imaiosecaseviewerandroid.utils.Point;

/**
 * Point in the (dh, dv) coordinates of an image plane, in mm.
 */
public class CustomPoint extends Point {

    public CustomPoint(float[] uvw) {
        super(uvw[0], uvw[1]);
    }

    public float getX() {
        return x;
    }

    public float getY() {
        return y;
    }
}
