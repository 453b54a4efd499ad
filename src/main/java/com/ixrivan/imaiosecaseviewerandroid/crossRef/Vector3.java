package com.ixrivan.imaiosecaseviewerandroid.crossRef;

import java.io.Serializable;

/**
 * 3D vector in patient coordinates (mm).
 */
public class Vector3 implements Serializable {

    public float x;
    public float y;
    public float z;

    public Vector3(float x, float y, float z) {
        this.x = x;
        this.y = y;
        this.z = z;
    }

    public Vector3 normalized() {
        float length = (float) magnitude();
        return new Vector3(x / length, y / length, z / length);
    }

    public Vector3 cross(Vector3 v) {
        return new Vector3(y * v.z - z * v.y, z * v.x - x * v.z, x * v.y - y * v.x);
    }

    public double magnitude() {
        return Math.sqrt(getNorm2());
    }

    /**
     * Squared length.
     */
    public float getNorm2() {
        return x * x + y * y + z * z;
    }

    /**
     * Returns a - b.
     */
    public Vector3 substract(Vector3 a, Vector3 b) {
        return new Vector3(a.x - b.x, a.y - b.y, a.z - b.z);
    }

    /**
     * Divides v by s in place.
     */
    public void divide(Vector3 v, float s) {
        v.x /= s;
        v.y /= s;
        v.z /= s;
    }

    @Override
    public boolean equals(Object o) {
        if (!(o instanceof Vector3))
            return false;
        Vector3 v = (Vector3) o;
        return Math.abs(x - v.x) < 1e-3 && Math.abs(y - v.y) < 1e-3 && Math.abs(z - v.z) < 1e-3;
    }

    @Override
    public int hashCode() {
        // equals() compares with a tolerance, so nearby vectors must share one hash code.
        return 0;
    }
}
