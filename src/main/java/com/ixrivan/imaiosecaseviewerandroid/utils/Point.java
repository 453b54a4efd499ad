/*
 * Holds a float 2D point and computes where a line from a box center toward another point leaves
 * that box.
 */
package com.ixrivan.imaiosecaseviewerandroid.utils;

public class Point {
    public float x;
    public float y;

    public Point(float x, float y){
        this.x = x;
        this.y = y;
    }

    /**
     * Coordinates are truncated to int first, and the result is never 0. For example, (5,1)
     * against (2,0) gives 3 > 1, so -1.
     */
    public int compareTo(Point cp) {
        return (int)this.x - (int)cp.x > (int)this.y - (int)cp.y ? -1 : 1;
    }

    /**
     * p2 is the center of a w by h box. When p1 is inside the crossing range, it is returned
     * unchanged. For example, p2 (0,0), w 4, h 2, p1 (10,1) gives k 0.1 and dts 0.2, so the result
     * is (2, 0.2).
     */
    public static Point calcIntersection(Point p1, Point p2, float w, float h){
        //Try line-segment top & bottom
        float k = (p1.y - p2.y) / (p1.x-p2.x); // k = (y2-y1)/(x2-x1)
        float dts = k * w / 2;
        if ( -h/2 <= dts && dts <= h/2)
            return Math.abs(p1.x-p2.x) <= w/2 ?p1:p1.x>p2.x? new Point(p2.x + w/2,p2.y + dts):new Point(p2.x - w/2,p2.y - dts);

        //No? Try line-segment left & right
        float dls = h/2 / k;
        // A vertical line gives an infinite float k, so the first test fails and dls is 0. When p1
        // equals p2, k is NaN, every test fails and p1 is returned.
        if ( -w/2 <= dls && dls <= w/2)
            return Math.abs(p1.y-p2.y) <= h/2 ?p1:p1.y<p2.y? new Point(p2.x - dls,p2.y - h/2):new Point(p2.x + dls,p2.y + h/2);

        return p1;
    }

}
