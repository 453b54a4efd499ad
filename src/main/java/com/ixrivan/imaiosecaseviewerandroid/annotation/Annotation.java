/*
 * Builds one annotation from a JSON object: its type, its color, an optional height and width, and
 * three index-aligned lists read from its "instance" object. These lists hold the start points,
 * end points and positions that AnnotationHelper pairs by index and interpolates between.
 */
package com.ixrivan.imaiosecaseviewerandroid.annotation;

import android.graphics.Color;
import android.util.Log;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Annotation {

    private AnnotationType annotationType;
    private int height;
    private int width;
    private int color;

    private List<AnnotationPoint> start = new ArrayList<>();
    private List<AnnotationPoint> end = new ArrayList<>();
    private List<Integer> positions = new ArrayList<>();

    public Annotation(JSONObject annotationJSON) throws JSONException, IllegalArgumentException {

        // An unknown type label yields null, not an exception.
        annotationType = AnnotationType.getByLabel(annotationJSON.getString("type"));
        // Color.parseColor throws IllegalArgumentException for a color string it cannot read, and
        // the constructor passes it on.
        color = Color.parseColor(annotationJSON.getString("color"));
        try {
            // height and width are optional: a missing or non-integer value is logged and the
            // field stays 0.
            height = annotationJSON.getInt("height");
        } catch (JSONException e) {
            Log.d("Annotation", e.getMessage());
        }
        try {
            width = annotationJSON.getInt("width");
        } catch (JSONException e) {
            Log.d("Annotation", e.getMessage());
        }

        // Unlike height and width, "instance" and its start, end and pos arrays are required; a
        // missing one throws JSONException.
        JSONObject instanceJSON = annotationJSON.getJSONObject("instance");
        JSONArray startJSON = instanceJSON.getJSONArray("start");

        for (int i = 0; i < startJSON.length(); i++) {
            start.add(new AnnotationPoint(startJSON.getJSONObject(i)));
        }

        JSONArray endJSON = instanceJSON.getJSONArray("end");

        for (int i = 0; i < endJSON.length(); i++) {
            end.add(new AnnotationPoint(endJSON.getJSONObject(i)));
        }

        JSONArray pos = instanceJSON.getJSONArray("pos");

        for (int i = 0; i < pos.length(); i++) {
            // Positions are read as strings and parsed; a non-numeric entry throws
            // NumberFormatException, which is a kind of IllegalArgumentException.
            positions.add(Integer.parseInt(pos.getString(i)));
        }

    }

    public AnnotationType getAnnotationType() {
        return annotationType;
    }

    public int getColor() {
        return color;
    }

    public int getHeight() {
        return height;
    }

    public int getWidth() {
        return width;
    }

    public List<AnnotationPoint> getStart() {
        return start;
    }

    public List<AnnotationPoint> getEnd() {
        return end;
    }

    public List<Integer> getPositions() {
        return positions;
    }
}
