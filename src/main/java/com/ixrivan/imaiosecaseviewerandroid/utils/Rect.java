/*
 * Groups four lines as the left, top, right and bottom sides of a rectangle.
 */
package com.ixrivan.imaiosecaseviewerandroid.utils;

import java.util.ArrayList;
import java.util.List;

public class Rect {

    public Line l;
    public Line t;
    public Line r;
    public Line b;

    public Rect(Line l, Line t, Line r, Line b){
        this.l = l;
        this.t = t;
        this.r = r;
        this.b = b;
    }

    /**
     * Builds a new list in the order left, top, right, bottom on each call, so changing the list
     * does not change the fields.
     */
    public List<Line> getLines(){
        List<Line> lines = new ArrayList<>();
        lines.add(this.l);
        lines.add(this.t);
        lines.add(this.r);
        lines.add(this.b);
        return  lines;
    }
}
