/*
 * Draws an ellipse annotation as an outline inside the box between two corner points.
 * setViewParams maps the corners into view coordinates using only the scale and translation
 * entries of the matrix, and builds a stroke-only paint. draw outlines the oval that fits the
 * mapped box.
 */
package com.ixrivan.imaiosecaseviewerandroid.annotation;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.RectF;

import com.ixrivan.imaiosecaseviewerandroid.utils.Utils;

public class EllipseView extends AnnotationView {

    private float startX;
    private float startY;
    private float endX;
    private float endY;

    private Paint paint;

    public EllipseView(Context context, Matrix matrix, int color, float leftTopX, float leftTopY, float rightBottomX, float rightBottomY) {
        super(context);
        setViewParams(matrix, color, leftTopX, leftTopY, rightBottomX, rightBottomY);
    }

    public void setViewParams (Matrix matrix, int color, float leftTopX, float leftTopY, float rightBottomX, float rightBottomY) {

        paint = new Paint();
        // STROKE draws only the outline, so the image under the ellipse stays visible.
        paint.setStyle(Paint.Style.STROKE);
        paint.setAntiAlias(true);
        paint.setColor(color);
        paint.setStrokeWidth(Utils.dp2px(1, getResources()));

        float[] matrixValues = new float[9];
        matrix.getValues(matrixValues);

        float scaleX = matrixValues[Matrix.MSCALE_X];
        float scaleY = matrixValues[Matrix.MSCALE_Y];
        float translateX = matrixValues[Matrix.MTRANS_X];
        float translateY = matrixValues[Matrix.MTRANS_Y];

        // Example: scale 2 and translation (10, 5) map a corner (3, 4) to (16, 13).
        this.startX = leftTopX * scaleX + translateX;
        this.startY = leftTopY * scaleY + translateY;

        this.endX = rightBottomX * scaleX + translateX;
        this.endY = rightBottomY * scaleY + translateY;

    }

    @Override
    public void draw(Canvas canvas) {

        super.draw(canvas);

        // The mapped points are the rectangle corners, and drawOval fits the ellipse inside that
        // rectangle.
        RectF oval = new RectF(startX, startY, endX, endY);

        canvas.drawOval(oval, paint);

    }



}
