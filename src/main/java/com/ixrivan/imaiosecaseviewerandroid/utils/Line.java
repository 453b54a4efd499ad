/*
 * Holds a line through two points and finds where two such lines cross.
 */
package com.ixrivan.imaiosecaseviewerandroid.utils;

public class Line {

    public Point s;
    public Point e;

    public Line(Point s, Point e){
        this.s = s;
        this.e = e;
    }

    /**
     * Writes each line as Ax + By = C and solves with the determinant. The lines are treated as
     * infinite, not as segments.
     */
    public static Point intersectAt(Line l1, Line l2) {

        float l1A =  l1.e.y - l1.s.y;
        float l1B =  l1.s.x - l1.e.x;
        float l1C =  l1A*l1.s.x + l1B*l1.s.y;

        float l2A =  l2.e.y - l2.s.y;
        float l2B =  l2.s.x - l2.e.x;
        float l2C =  l2A*l2.s.x + l2B*l2.s.y;

        float det = l1A*l2B - l2A*l1B;

        // A zero determinant covers both parallel and coincident lines.
        if(det==0){
            //Lines are parallel
            return null;
        }
        else{
            // For example, (0,0)-(2,2) and (0,2)-(2,0) give det -8 and a crossing at (1,1).
            float x = (l2B*l1C - l1B*l2C)/det;
            float y = (l1A*l2C - l2A*l1C)/det;

            return new Point(x,y);
        }
    }

}
