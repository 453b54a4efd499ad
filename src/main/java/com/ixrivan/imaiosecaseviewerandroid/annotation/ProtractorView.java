/*
 * Draws the angle between two segments. A dashed line joins their start points, and once both
 * segments have end points the angle is drawn as outlined text. That angle is the smaller of the
 * two values computed from the lines, rounded, and placed at the midpoint of the start points.
 * Each setter triggers a redraw. onDraw records where the text went and touchText hit-tests
 * against that spot, so it returns false until an angle has been drawn.
 */
package com.ixrivan.imaiosecaseviewerandroid.annotation;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.DashPathEffect;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;

import com.ixrivan.imaiosecaseviewerandroid.utils.Line;
import com.ixrivan.imaiosecaseviewerandroid.utils.Point;
import com.ixrivan.imaiosecaseviewerandroid.utils.Utils;

@SuppressLint("ViewConstructor")
public class ProtractorView extends AnnotationView {
    /**
     * Fill color of the angle text; the outline stays black.
     */
    private int textColor = Color.WHITE;


    /**
     * Read for their start and end coordinates on every draw; the single-segment constructor
     * leaves segmentView2 null, so nothing is drawn until setSegmentView2 supplies it.
     */
    public SegmentView segmentView1;
    public SegmentView segmentView2;

    private Matrix matrix;

    /**
     * Baseline position of the last drawn angle text; null until the angle has been drawn once.
     */
    private Float textPosX;
    private Float textPosY;

    public ProtractorView(Context context, SegmentView segmentView1, Matrix matrix) {
        super(context);
        this.segmentView1 = segmentView1;
        this.matrix = matrix;
    }

    public ProtractorView(Context context, SegmentView segmentView1, SegmentView segmentView2, Matrix matrix) {
        super(context);
        this.segmentView1 = segmentView1;
        this.segmentView2 = segmentView2;
        this.matrix = matrix;
    }

    public void setTextColor(int textColor) {
        this.textColor = textColor;
        invalidate();
    }

    public void setSegmentView1(SegmentView segmentView1) {
        this.segmentView1 = segmentView1;
        invalidate();
    }

    public void setSegmentView2(SegmentView segmentView2) {
        this.segmentView2 = segmentView2;
        invalidate();
    }

    public void setScaleMatrix(Matrix matrix) {
        this.matrix = matrix;
        invalidate();
    }

    /**
     * The hit box is in raw pixels around the text baseline: x from textPosX-10 to textPosX+30, y
     * from textPosY-20 to textPosY, the band just above the baseline where the glyphs sit. With
     * text at (100, 200), a touch at (125, 190) hits (xDiff 15, yDiff 0) and (125, 205) misses
     * (yDiff 15).
     */
    public boolean touchText(float x, float y) {
        if (textPosX != null && textPosY != null) {
            float xDiff = Math.abs(x - textPosX - 10);
            float yDiff = Math.abs(y - textPosY + 10);
            return xDiff <= 20 && yDiff <= 10;
        }

        return false;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        if (segmentView1 != null && segmentView2 != null) {
            float x1 = segmentView1.startXMod;
            float y1 = segmentView1.startYMod;
            float x2 = segmentView2.startXMod;
            float y2 = segmentView2.startYMod;

            Paint startStopPaint = new Paint();
            startStopPaint.setColor(Color.WHITE);
            startStopPaint.setStyle(Paint.Style.STROKE);
            startStopPaint.setAntiAlias(true);
            startStopPaint.setStrokeWidth(Utils.dp2px(1, getResources()));
            // Dash pattern of 5px drawn and 10px skipped, not scaled by density.
            startStopPaint.setPathEffect(new DashPathEffect(new float[]{5, 10}, 0));
            Path path = new Path();
            path.moveTo(x1, y1);
            path.lineTo(x2, y2);
            canvas.drawPath(path, startStopPaint);

            // The angle and its text appear only once both segments have drawn their end points.
            // Before that only the dashed line is drawn.
            if (segmentView2.endXMod != null && segmentView1.endXMod != null) {
                float xx1 = segmentView1.endXMod;
                float yy1 = segmentView1.endYMod;
                float xx2 = segmentView2.endXMod;
                float yy2 = segmentView2.endYMod;

                Line line1 = new Line(new Point(x1, y1), new Point(xx1, yy1));
                Line line2 = new Line(new Point(x2, y2), new Point(xx2, yy2));
                // Computing both orders of the lines and keeping the smaller result means the
                // reading does not depend on which segment is first.
                Double angle1 = Utils.getAngleBetweenLines(line1, line2);
                Double angle2 = Utils.getAngleBetweenLines(line2, line1);
                Double angle = angle1 <= angle2 ? angle1 : angle2;

                Paint borderPaint = new Paint();
                borderPaint.setColor(Color.BLACK);
                borderPaint.setAntiAlias(true);
                borderPaint.setStyle(Paint.Style.STROKE);
                borderPaint.setStrokeWidth(Utils.dp2px(1, getResources()));
                float textSize = Utils.dp2px(16, getResources());
                borderPaint.setTextSize(textSize);

                Paint textPaint = new Paint();
                textPaint.setColor(textColor);
                textPaint.setAntiAlias(true);
                textPaint.setStyle(Paint.Style.FILL);
                textPaint.setTextSize(textSize);

                // Text starts midway between the two start points, nudged 4dp left; these
                // coordinates are kept for touchText.
                textPosX = (x1 + x2) / 2 - Utils.dp2px(4, getResources());
                textPosY = (y1 + y2) / 2;
                // Rounded to whole degrees, so 44.6 shows as 45; the black outline is drawn first
                // and the fill in textColor over it.
                canvas.drawText(String.format("%d°", (int) Math.round(angle)),
                        textPosX,
                        textPosY,
                        borderPaint);

                canvas.drawText(String.format("%d°", (int) Math.round(angle)),
                        textPosX,
                        textPosY,
                        textPaint);
            }
        }
    }
}
