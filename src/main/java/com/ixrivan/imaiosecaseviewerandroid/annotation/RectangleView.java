/*
 * Draws an axis-aligned stroked rectangle whose corners arrive in image coordinates and are
 * converted to view coordinates from the matrix's scale and translation.
 */
package com.ixrivan.imaiosecaseviewerandroid.annotation;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.RectF;

import com.ixrivan.imaiosecaseviewerandroid.utils.Utils;

@SuppressLint("ViewConstructor")
public class RectangleView extends AnnotationView {
    private Paint paint;
    private float startX;
    private float startY;
    private float endX;
    private float endY;

    public RectangleView(Context context, Matrix matrix, int color, float minX, float minY, float maxX, float maxY) {
        super(context);
        setViewParams(matrix, color, minX, minY, maxX, maxY);
    }

    /**
     * Only scale and translation are read from the matrix, so rotation or skew is ignored; minX 10
     * with scale 2 and translation 5 gives startX 25. The paint is rebuilt on each call and no
     * redraw is requested here.
     */
    public void setViewParams(Matrix matrix, int color, float minX, float minY, float maxX, float maxY) {
        paint = new Paint();
        paint.setStyle(Paint.Style.STROKE);
        paint.setAntiAlias(true);
        paint.setColor(color);

        paint.setStrokeWidth(Utils.dp2px(1, getResources()));
        float[] values = new float[9];
        matrix.getValues(values);
        float scaleX = values[Matrix.MSCALE_X];
        float scaleY = values[Matrix.MSCALE_Y];
        float transX = values[Matrix.MTRANS_X];
        float transY = values[Matrix.MTRANS_Y];

        this.startX = minX * scaleX + transX;
        this.startY = minY * scaleY + transY;
        this.endX = maxX * scaleX + transX;
        this.endY = maxY * scaleY + transY;
    }

    @Override
    public void draw(Canvas canvas) {
        super.draw(canvas);
        canvas.drawRect(new RectF(startX, startY, endX, endY), paint);
    }
}
