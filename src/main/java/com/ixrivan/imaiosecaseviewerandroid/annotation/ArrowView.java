/*
 * Draws an arrow annotation as a line with a filled triangular head. setViewParams maps both end
 * points into view coordinates with the scale and translation entries of the given matrix, and
 * builds the paint. draw then strokes the line and calls fillArrow, which places the head at the
 * start point.
 */
package com.ixrivan.imaiosecaseviewerandroid.annotation;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;

import com.ixrivan.imaiosecaseviewerandroid.utils.Utils;

public class ArrowView extends AnnotationView {

    private float startX;
    private float startY;
    private float endX;
    private float endY;

    private Paint paint;

    public ArrowView(Context context, Matrix matrix, int color, float startX, float startY, float endX, float endY) {
        super(context);
        setViewParams (matrix, color, startX, startY, endX, endY);
    }

    public void setViewParams (Matrix matrix, int color, float startX, float startY, float endX, float endY) {

        float[] matrixValues = new float[9];
        matrix.getValues(matrixValues);

        // Only scale and translation are read, so any rotation or skew in the matrix does not move
        // the points.
        float scaleX = matrixValues[Matrix.MSCALE_X];
        float scaleY = matrixValues[Matrix.MSCALE_Y];
        float translateX = matrixValues[Matrix.MTRANS_X];
        float translateY = matrixValues[Matrix.MTRANS_Y];

        this.startX = startX * scaleX + translateX;
        this.startY = startY * scaleY + translateY;

        this.endX = endX * scaleX + translateX;
        this.endY = endY * scaleY + translateY;

        // FILL_AND_STROKE lets one paint both draw the line and fill the head triangle.
        paint = new Paint();
        paint.setStyle(Paint.Style.FILL_AND_STROKE);
        paint.setAntiAlias(true);
        paint.setColor(color);
        paint.setStrokeWidth(Utils.dp2px(1, getResources()));
    }

    @Override
    public void draw(Canvas canvas) {

        super.draw(canvas);

        Path path = new Path();
        path.moveTo(startX, startY);
        path.lineTo(endX, endY);
        canvas.drawPath(path, paint);

        // The arguments are passed end first, so the head is drawn at the start point, pointing
        // away from the end point.
        fillArrow(canvas, paint, endX, endY, startX, startY);

    }

    private void fillArrow(Canvas canvas, Paint paint, float x1, float y1, float x2, float y2) {
        // line #1 & #2
        float headLength = Utils.dp2px(10, getResources());
        // Head geometry in dp: headLength is the barb length and headWidth is the side offset.
        // Before rotation, the barbs end at (tip − 8dp, tip + 2dp) and (tip − 2dp, tip + 8dp).
        float headWidth = Utils.dp2px(2, getResources());

        float[] path1 = {x2 - headLength + headWidth, y2 + headWidth, x2, y2};
        float[] path2 = {x2, y2, x2 - headWidth, y2 + headLength - headWidth};
        Matrix matrix = new Matrix();
        // arrow angle
        double clickAngle = Math.atan2(y2 - y1, x2 - x1) * 180.0 / Math.PI;
        // rotation
        matrix.setRotate((float) (clickAngle + 45.0), x2, y2);
        // Example: end (0,0) and start (100,0) give an angle of 0, so the rotation is 45° about
        // the tip; the barbs, which point at 135° before rotation, then point at 180°, back along
        // the line toward the end.
        matrix.mapPoints(path1);
        matrix.mapPoints(path2);

        // Triangle from the tip to the two rotated barb ends, closed and then filled.
        Path path = new Path();
        path.moveTo(path1[2], path1[3]);
        path.lineTo(path1[0], path1[1]);
        path.lineTo(path2[2], path2[3]);
        path.close();
        canvas.drawPath(path, paint);
    }

}
