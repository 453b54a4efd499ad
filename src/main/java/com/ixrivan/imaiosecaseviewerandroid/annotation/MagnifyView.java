/*
 * Draws a circular magnifier that floats 120dp above a touch point. The circle is filled with a
 * bitmap through a shader, ringed with a colored stroke, and can carry an outlined label above it.
 * setMMDraw maps a bounding box into view coordinates, and translate shifts that box and records
 * an offset. moveView then updates the point (plus that offset), the bitmap, the label and the
 * color. onDraw clamps the center into the box, writes it back to x and y, and lifts the circle
 * and the shader by the same 120dp.
 */
package com.ixrivan.imaiosecaseviewerandroid.annotation;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapShader;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Shader;

import androidx.appcompat.widget.AppCompatImageView;

import com.ixrivan.imaiosecaseviewerandroid.utils.Utils;

@SuppressLint("ViewConstructor")
public class MagnifyView extends AppCompatImageView {

    private float x;
    private float y;
    /**
     * Latest offset passed to translate; moveView adds it to incoming coordinates and onDraw
     * shifts the shader by it.
     */
    private float tX;
    private float tY;
    private BitmapShader shader;
    private int colorId;
    private String label;
    /**
     * Clamping bounds in view coordinates; null until setMMDraw runs, and each bound is applied
     * only when non-null.
     */
    private Float minX, maxX;
    private Float minY, maxY;
    private Paint textOutlinePaint;
    private Paint textFillPaint;
    private int radius;

    public MagnifyView(Context context, float x, float y, Bitmap bitmap, int colorId) {
        super(context);
        this.x = x;
        this.y = y;
        shader = new BitmapShader(bitmap, Shader.TileMode.CLAMP, Shader.TileMode.CLAMP);
        this.colorId = colorId;
        radius = Utils.dp2px(76, getResources());

        textFillPaint = new Paint();
        textFillPaint.setColor(Color.WHITE);
        textFillPaint.setAntiAlias(true);
        textFillPaint.setStyle(Paint.Style.FILL);

        textOutlinePaint = new Paint();
        textOutlinePaint.setColor(Color.BLACK);
        textOutlinePaint.setAntiAlias(true);
        textOutlinePaint.setStyle(Paint.Style.STROKE);
        textOutlinePaint.setStrokeWidth(Utils.dp2px(2, getResources()));
    }

    /**
     * Replaces the stored offset but adds it to the bounds, so the bounds shift again on every
     * call; setMMDraw must run first, because adding to a null Float throws on unboxing.
     */
    public void translate(float x, float y) {
        this.tX = x;
        this.tY = y;
        minX += x;
        maxX += x;
        minY += y;
        maxY += y;
        invalidate();
    }

    /**
     * mapPoints treats the array as two points, (minX, minY) and (maxX, maxY), and maps both
     * through the matrix into view coordinates; no redraw is requested here.
     */
    public void setMMDraw(Matrix matrix, float minX, float minY, float maxX, float maxY) {
        float[] values = new float[4];
        values[0] = minX;
        values[1] = minY;
        values[2] = maxX;
        values[3] = maxY;
        matrix.mapPoints(values);
        this.minX = values[0];
        this.minY = values[1];
        this.maxX = values[2];
        this.maxY = values[3];
    }

    /**
     * A null x or y keeps the current coordinate and a null colorId keeps the old color, but the
     * label is always replaced, so null clears it; the bitmap gets a new shader on every call.
     */
    public void moveView(Float x, Float y, Bitmap bitmap, String label, Integer colorId) {
        if (x != null) this.x = x + tX;
        if (y != null) this.y = y + tY;
        this.label = label;
        shader = new BitmapShader(bitmap, Shader.TileMode.CLAMP, Shader.TileMode.CLAMP);
        if (colorId != null) this.colorId = colorId;
        invalidate();
    }

    public void setLabel(String label) {
        this.label = label;
        invalidate();
    }

    /**
     * Returns the magnifier center rather than the view's position; after onDraw this is the
     * clamped value.
     */
    @Override
    public float getX() {
        return x;
    }

    @Override
    public float getY() {
        return y;
    }


    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        int sizeYPx = Utils.dp2px(120, getResources());

        float posY = y - sizeYPx;

        // A mirroring matrix can map the box so that min ends up larger than max; swapping
        // restores the order the clamps below rely on.
        if (minX != null && maxX != null && minX > maxX){
            float tempMin = minX;
            float tempMax = maxX;
            minX = tempMax;
            maxX = tempMin;
        }
        if (minY != null && maxY != null && minY > maxY){
            float tempMin = minY;
            float tempMax = maxY;
            minY = tempMax;
            maxY = tempMin;
        }

        if (minX != null && x < minX) x = minX; //minX -  left border
        // Clamping y also recomputes posY so the circle stays 120dp above the clamped point.
        if (minY != null && y < minY) posY = (y = minY) - sizeYPx; //minY - top border
        if (maxX != null && x > maxX) x = maxX; //maxX - right border
        if (maxY != null && y > maxY) posY = (y = maxY) - sizeYPx; //maxY - bottom border

        Paint colorPaint = new Paint();
        colorPaint.setShader(shader);
        Matrix shaderMatrix = new Matrix();
        // The shader is lifted by the same amount as the circle, so with tX and tY at 0 the bitmap
        // pixel under the point shows at the circle center: at density 2, sizeYPx is 240 and a
        // point at y 500 draws both the circle center and that pixel at 260.
        shaderMatrix.postTranslate(tX, tY - sizeYPx);
        colorPaint.getShader().setLocalMatrix(shaderMatrix);
        Paint strokePaint = new Paint();
        // colorId is a color resource id, resolved on each draw.
        strokePaint.setColor(getResources().getColor(colorId));
        strokePaint.setAntiAlias(true);
        strokePaint.setStyle(Paint.Style.STROKE);
        strokePaint.setStrokeWidth(Utils.dp2px(1, getResources()));
        Paint blackPaint = new Paint();
        blackPaint.setColor(Color.BLACK);
        blackPaint.setStyle(Paint.Style.FILL);
        if (label != null && !label.isEmpty()) {
            int textSize = Utils.dp2px(16, getResources());
            textOutlinePaint.setTextSize(textSize);
            textFillPaint.setTextSize(textSize);
            // The black outline goes down before the white fill so the text gets a dark edge; its
            // baseline sits 90dp above the circle center, 14dp above the top of the 76dp radius.
            canvas.drawText(label, x - Utils.dp2px(23, getResources()), posY - Utils.dp2px(90, getResources()), textOutlinePaint);
            canvas.drawText(label, x - Utils.dp2px(23, getResources()), posY - Utils.dp2px(90, getResources()), textFillPaint);
        }
        // Black fill first so areas the bitmap leaves transparent show black, then the bitmap,
        // then the colored ring on top.
        canvas.drawCircle(x, posY, radius, blackPaint);
        canvas.drawCircle(x, posY, radius, colorPaint);
        canvas.drawCircle(x, posY, radius, strokePaint);
    }

}
