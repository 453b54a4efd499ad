package com.ixrivan.imaiosecaseviewerandroid.crossRef;

import java.io.Serializable;

/**
 * 2D vector; as pixel spacing, x is the spacing between columns (PixelSpacing's second value)
 * and y the spacing between rows (its first).
 */
public class Vector2 implements Serializable {

    public float x;
    public float y;

    public Vector2(float x, float y) {
        this.x = x;
        this.y = y;
    }

    /**
     * Scales this vector to unit length, in place. A zero vector is left as it is.
     */
    public void normalize() {
        float length = (float) Math.sqrt(x * x + y * y);
        if (length == 0)
            return;
        x /= length;
        y /= length;
    }
}
