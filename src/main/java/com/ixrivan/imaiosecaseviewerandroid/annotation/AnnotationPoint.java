/*
 * Holds one immutable point of an annotation keyframe, built from two floats or from a JSON object
 * whose "x" and "y" are read as doubles and narrowed to float.
 */
package com.ixrivan.imaiosecaseviewerandroid.annotation;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A point of an annotation keyframe, in image pixels: {"x": .., "y": ..}.
 */
public class AnnotationPoint {

    private float x;
    private float y;

    public AnnotationPoint(JSONObject pointJSON) throws JSONException {
        this((float) pointJSON.getDouble("x"), (float) pointJSON.getDouble("y"));
    }

    public AnnotationPoint(float x, float y) {
        this.x = x;
        this.y = y;
    }

    public float getX() {
        return x;
    }

    public float getY() {
        return y;
    }
}
