/*
 * Holds the start and end point of one annotation at one position, either stored or interpolated
 * by AnnotationHelper.getAnnotationCoord.
 */
package com.ixrivan.imaiosecaseviewerandroid.annotation;

public class AnnotationCoord {

    private AnnotationPoint startPoint;
    private AnnotationPoint endPoint;

    public AnnotationCoord(AnnotationPoint startPoint, AnnotationPoint endPoint) {
        this.startPoint = startPoint;
        this.endPoint = endPoint;
    }

    public AnnotationPoint getStartPoint() {
        return startPoint;
    }

    public AnnotationPoint getEndPoint() {
        return endPoint;
    }

}
