/*
 * Draws a measurement segment over a zoomable image. Each screen touch is mapped through the
 * inverse of the view matrix, so the start and end points are kept in stored coordinates, and
 * onDraw maps them back to screen space with the same matrix. A segment is created with its start
 * point. moveView gives it an end and the FINISHED state, and after that it can be hit-tested at
 * either end, along its length or at its distance label. Each draw clamps both points into the box
 * from setMMDraw, publishes the clamped screen points, places the label by the segment's direction
 * and recomputes the distance from the clamped points scaled by ps.
 */
package com.ixrivan.imaiosecaseviewerandroid.annotation;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;
import android.util.Log;

import com.ixrivan.imaiosecaseviewerandroid.crossRef.Vector2;
import com.ixrivan.imaiosecaseviewerandroid.utils.Point;
import com.ixrivan.imaiosecaseviewerandroid.utils.Utils;

public class SegmentView extends AnnotationView {
    /**
     * Maps stored coordinates to screen pixels. Every touch handler inverts it and onDraw applies
     * it, so replacing it moves the drawn segment without changing the stored points.
     */
    private Matrix matrix;
    private Vector2 ps;
    /**
     * Start point in stored coordinates: the inverse-mapped screen touch given to the constructor.
     */
    public float startX;
    public float startY;
    /**
     * End point in stored coordinates. It is null until moveView runs, and while it is null the
     * end and line hit tests return false and onDraw draws only the start dot.
     */
    public Float endX = null;
    public Float endY = null;

    /**
     * Start point in screen space after matrix mapping and clamping. It is rewritten on each
     * onDraw and stays 0 until the first draw.
     */
    public float startXMod;
    public float startYMod;

    /**
     * Screen position of the distance label. It is set in onDraw only once an end exists, and
     * touchText reads it without any matrix mapping.
     */
    private Float distX;
    private Float distY;

    /**
     * Clamping box in stored coordinates, set by setMMDraw. onDraw maps it to screen space before
     * clamping.
     */
    private Float minX;
    private Float minY;
    private Float maxX;
    private Float maxY;

    /**
     * Distance of the clamped segment computed in the last onDraw; 0.0 until an end has been
     * drawn.
     */
    private Double distance = 0.0;
    private boolean displayDistance = false;
    private int textColor = Color.WHITE;

    public Float endXMod = null;
    public Float endYMod = null;

    private SegmentViewEndForm endForm = SegmentViewEndForm.ROUND;
    /**
     * IN_COMPLETION until the first moveView sets FINISHED; the shown code never sets it back.
     */
    public SegmentState state = SegmentState.IN_COMPLETION;
    public int colorId;
    public boolean pxMode;

    /**
     * Maps the screen touch (startX, startY) through the inverse of matrix so the start is stored
     * in matrix-independent units. The end form stays ROUND.
     */
    public SegmentView(Context context, float startX, float startY, int colorId,
                        boolean pxMode, Matrix matrix, Vector2 ps) {
        super(context);
        this.colorId = colorId;
        this.pxMode = pxMode;
        this.matrix = matrix;
        this.ps = ps;
        float[] points = {startX, startY};
        Matrix inverse = new Matrix();
        this.matrix.invert(inverse);
        inverse.mapPoints(points);
        this.startX = points[0];
        this.startY = points[1];
    }

    /**
     * Works like the other constructor but takes a chosen end form, ROUND or ARROW.
     */
    public SegmentView(Context context, float startX, float startY, int colorId,
                         boolean pxMode, Matrix matrix, Vector2 ps,
                         SegmentViewEndForm endForm) {
        super(context);
        this.colorId = colorId;
        this.pxMode = pxMode;
        this.matrix = matrix;
        this.ps = ps;
        this.endForm = endForm;
        float[] points = {startX, startY};
        Matrix inverse = new Matrix();
        this.matrix.invert(inverse);
        inverse.mapPoints(points);
        this.startX = points[0];
        this.startY = points[1];
    }

    /**
     * Sets the stored-unit box that onDraw clamps both drawn points into. onDraw unboxes all four
     * values into a float array, so this must run before the view is first drawn.
     */
    public void setMMDraw(float minX, float minY, float maxX, float maxY) {
        this.minX = minX;
        this.minY = minY;
        this.maxX = maxX;
        this.maxY = maxY;
    }

    /**
     * Moves only the start to a new screen touch, stored after inverse mapping as in the
     * constructor.
     */
    public void moveStartView(float x, float y) {
        float[] points = {x, y};
        Matrix inverse = new Matrix();
        this.matrix.invert(inverse);
        inverse.mapPoints(points);
        this.startX = points[0];
        this.startY = points[1];
        this.invalidate();
        super.invalidate();
    }

    /**
     * Sets the end from a screen touch and marks the segment FINISHED, so the first call also
     * completes it.
     */
    public void moveView(float x, float y) {
        float[] points = {x, y};
        Matrix inverse = new Matrix();
        this.matrix.invert(inverse);
        inverse.mapPoints(points);
        this.endX = points[0];
        this.endY = points[1];
        this.state = SegmentState.FINISHED;
        this.invalidate();
        super.invalidate();
    }

    /**
     * Shifts both points by subtracting (x, y) directly in stored units with no matrix mapping, so
     * callers must pass a delta already in stored units. For example, a start of (10, 10) with x =
     * 2, y = -3 becomes (8, 13). An end point must exist, since endX and endY are unboxed.
     */
    public void moveSegmentView(float x, float y) {
        this.startX = this.startX - x;
        this.startY = this.startY - y;
        this.endX = this.endX - x;
        this.endY = this.endY - y;
        this.invalidate();
    }

    /**
     * Returns the value cached by the last onDraw rather than computing a new one.
     */
    public Double getDistance() {
        return distance;
    }

    public void setDisplayDistance(boolean displayDistance) {
        this.displayDistance = displayDistance;
        this.invalidate();
    }

    /**
     * Replaces the mapping used by the next draw and by later touch tests. The stored points are
     * kept, so the segment follows the new zoom or pan.
     */
    public void setScaleMatrix(Matrix matrix) {
        this.matrix = matrix;
        this.invalidate();
    }

    /**
     * Hit-tests the start handle with a square box, not a circle. The touch is inverse-mapped, and
     * both axis differences, in stored units, must be at most the pixel value of 10 dp.
     */
    public boolean touchStartSegment(float x, float y) {
        float[] points = {x, y};
        Matrix inverse = new Matrix();
        this.matrix.invert(inverse);
        inverse.mapPoints(points);
        x = points[0];
        y = points[1];
        boolean hasBeenSelected = false;
        float xDiff = Math.abs(x - this.startX);
        float yDiff = Math.abs(y - this.startY);
        int radius = Utils.dp2px(10, this.getResources());
        if (xDiff <= radius && yDiff <= radius) {
            hasBeenSelected = true;
        }
        return hasBeenSelected;
    }

    /**
     * Applies the same square 10 dp test as touchStartSegment around the end point; returns false
     * while there is no end.
     */
    public boolean touchEndSegment(float x, float y) {
        boolean hasBeenSelected = false;
        if (this.endX != null && this.endY != null) {
            float[] points = {x, y};
            Matrix inverse = new Matrix();
            this.matrix.invert(inverse);
            inverse.mapPoints(points);
            x = points[0];
            y = points[1];
            float xDiff = Math.abs(x - this.endX);
            float yDiff = Math.abs(y - this.endY);
            int radius = Utils.dp2px(10, this.getResources());
            if (xDiff <= radius && yDiff <= radius) {
                hasBeenSelected = true;
            }
        }

        return hasBeenSelected;
    }

    /**
     * Detects touches near the line itself, ends included, by comparing the segment length with
     * the sum of the distances from the touch to each end.
     */
    public boolean touchSegment(float x, float y) {
        boolean hasBeenSelected = false;
        if (this.endX != null && this.endY != null) {
            float[] points = {x, y};
            Matrix inverse = new Matrix();
            this.matrix.invert(inverse);
            inverse.mapPoints(points);
            x = points[0];
            y = points[1];
            Point line1Start = new Point(this.startX, this.startY);
            Point line1End = new Point(this.endX, this.endY);
            Point touchPoint = new Point(x, y);
            double distance1 = Utils.distBetweenTwoPoints(line1Start, touchPoint);
            double distance2 = Utils.distBetweenTwoPoints(line1End, touchPoint);
            double line1Length = Utils.distBetweenTwoPoints(line1Start, line1End);
            // The tolerance is in stored units. For a segment 100 long, a touch 3 units off its
            // midpoint gives 2·√(50²+3²) ≈ 100.18, an excess of 0.18. A touch 2 units past an end
            // gives an excess of 4.
            // The touch is on the segment when both partial distances add up to its length
            if (Math.abs(line1Length - (distance1 + distance2)) <
                    Utils.dp2px(5, this.getResources()))
                hasBeenSelected = true;
        }
        return hasBeenSelected;
    }

    /**
     * Hit-tests the label in screen coordinates, which is why the touch is not inverse-mapped. The
     * box reaches 40 dp to either side of distX and 10 dp above or below distY. Returns false
     * until a segment with an end has been drawn.
     */
    public boolean touchText(float x, float y) {
        boolean hasBeenSelected = false;
        if (this.distY != null && this.distX != null) {
            float xDiff = Math.abs(x - this.distX);
            float yDiff = Math.abs(y - this.distY);
            int dp = 10;
            int height = Utils.dp2px(dp, this.getResources());
            if (xDiff <= Utils.dp2px(dp*4, this.getResources()) && yDiff <= height) {
                hasBeenSelected = true;
            }
        }

        return hasBeenSelected;
    }

    public void setTextColor(int color){
        this.textColor = color;
        this.invalidate();
    }

    /**
     * Fills a triangular head at (endX, endY). Before rotation, the two side corners lie down-left
     * of the tip, centred on the 135° direction. Rotating about the tip by the segment angle plus
     * 45° turns that to angle + 180°, so the head trails back toward the start. For example, a
     * left-to-right segment has angle 0, and its corners end up left of the tip. Sizes are divided
     * by scale, which counts as 1 when null.
     */
    private void fillArrow(Canvas canvas, Paint paint, float startX, float startY, float endX, float endY, Float scale) {
        int headSize = Utils.dp2px(10, this.getResources());
        int width = Utils.dp2px(2, this.getResources());
        float startS;
        if (scale == null) {
            startS = 1.0f;
        } else {
            startS = scale;
        }
        float sizeS = headSize / startS;
        float widthS = width / startS;
        float[] points = new float[4];
        points[0] = endX - sizeS + widthS;
        points[1] = endY + widthS;
        points[2] = endX;
        points[3] = endY;
        float[] points2 = new float[4];
        points2[0] = endX;
        points2[1] = endY;
        points2[2] = endX - widthS;
        points2[3] = endY + sizeS - widthS;
        Matrix matrix = new Matrix();
        matrix.setRotate(45 + (float)(180 / Math.PI * Math.atan2(endY - startY, endX - startX)), endX, endY);
        matrix.mapPoints(points);
        matrix.mapPoints(points2);
        Path path = new Path();
        path.moveTo(points[2], points[3]);
        path.lineTo(points[0], points[1]);
        path.lineTo(points2[2], points2[3]);
        path.close();
        canvas.drawPath(path, paint);
    }

    /**
     * Maps the points to screen space, clamps them, draws the line with its end form, places the
     * label and recomputes the distance, in that order, because the label position and the
     * distance both use the clamped points.
     */
    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        float[] matrixArray = new float[9];
        this.matrix.getValues(matrixArray);

        // Start, end and box corners are mapped together in one call. The end slots stay 0 when
        // there is no end, and the result is replaced by 0 below in that case.
        float[] points = new float[8];
        points[0] = this.startX;
        points[1] = this.startY;
        if (this.endX != null && this.endY != null) {
            points[2] = this.endX;
            points[3] = this.endY;
        }

        points[4] = this.minX;
        points[5] = this.minY;
        points[6] = this.maxX;
        points[7] = this.maxY;

        this.matrix.mapPoints(points);

        float startX = points[0];
        float startY = points[1];

        float endX = (this.endX == null || this.endY == null)  ? 0 : points[2];
        float endY = (this.endX == null || this.endY == null) ? 0 : points[3];

        float minX = points[4];
        float minY = points[5];
        float maxX = points[6];
        float maxY = points[7];

        // The matrix may mirror or rotate, so mapped corners can come out in reverse order, and
        // swapping restores minX <= maxX. For example, a horizontal flip that maps 0..100 to
        // 300..200 gives minX 300 and maxX 200, which are swapped to 200 and 300.
        if (minX > maxX) {
            float aux = maxX;
            maxX = minX;
            minX = aux;
        }

        if (minY > maxY) {
            float aux = maxY;
            maxY = minY;
            minY = aux;
        }

        // Clamps each coordinate into the box separately, so a point beyond a corner snaps onto
        // that corner.
        if (this.minX != null && startX < minX) {
            startX = minX;
        }

        if (this.minY != null && startY < minY) {
            startY = minY;
        }

        if (this.maxX != null && startX > maxX) {
            startX = maxX;
        }

        if (this.maxY != null && startY > maxY) {
            startY = maxY;
        }

        if (this.minX != null && this.endX != null && endX < minX) {
            endX = minX;
        }

        if (this.minY != null && this.endY != null && endY < minY) {
            endY = minY;
        }

        if (this.maxX != null && this.endX != null && endX > maxX) {
            endX = maxX;
        }

        if (this.maxY != null && this.endY != null && endY > maxY) {
            endY = maxY;
        }

        // Publishes the clamped screen points; the end fields are null when there is no end.
        this.startXMod = startX;
        this.startYMod = startY;
        this.endXMod = (this.endX == null || this.endY == null) ? null : endX;
        this.endYMod = (this.endX == null || this.endY == null) ? null : endY;

        int pointSize = 3;

        int strokeWidthSize = 2;
        float strokeWidthSizeF = Utils.dp2px(strokeWidthSize, this.getResources());

        int textSize = 16;
        float textSizeF = Utils.dp2px(textSize, this.getResources());

        int strokeWSize = 4;
        float strokeWSizeF = Utils.dp2px(strokeWSize, this.getResources());

        float pointSizeF = Utils.dp2px(pointSize, this.getResources());

        int color = this.getResources().getColor(colorId);

        // Black stroke paint used only to outline the label text.
        Paint paintBorder = new Paint();
        paintBorder.setColor(Color.BLACK);
        paintBorder.setAntiAlias(true);
        paintBorder.setStyle(Paint.Style.STROKE);
        paintBorder.setStrokeWidth(strokeWidthSizeF);
        paintBorder.setTextSize(textSizeF);

        Paint paintText = new Paint();
        paintText.setColor(this.textColor);
        paintText.setAntiAlias(true);
        paintText.setStyle(Paint.Style.FILL);
        paintText.setTextSize(textSizeF);

        // This wide white stroke is drawn first, and the narrower coloured pointPaint is drawn
        // over it, which leaves a white border around the line and dots.
        Paint paint = new Paint();
        paint.setColor(Color.WHITE);
        paint.setAntiAlias(true);
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(strokeWSizeF);

        Paint pointPaint = new Paint();
        pointPaint.setColor(color);
        pointPaint.setAntiAlias(true);
        pointPaint.setStyle(Paint.Style.FILL_AND_STROKE);
        pointPaint.setStrokeWidth(strokeWidthSizeF);

        Path path = new Path();
        // The start dot is a circle, and moveTo then begins the line at its centre.
        path.addCircle(startX, startY, pointSizeF, Path.Direction.CW);
        path.moveTo(startX, startY);
        if (this.endX != null && this.endY != null) {
            path.close();
            path.lineTo(endX, endY);
            if(endForm == SegmentViewEndForm.ROUND) {
                path.addCircle(endX, endY, pointSizeF, Path.Direction.CW);
                canvas.drawPath(path, paint);
                canvas.drawPath(path, pointPaint);
            }else if(endForm == SegmentViewEndForm.ARROW){
                // Draws the white line and white head first, then the coloured head and line on
                // top, giving the same border as the round form.
                canvas.drawPath(path, paint);
                this.fillArrow(canvas, paint, startX, startY, endX, endY, 1.0f);
                this.fillArrow(canvas, pointPaint, startX, startY, endX, endY, 1.0f);
                canvas.drawPath(path, pointPaint);
            }

            float diffX = endX - startX;
            float diffY = endY - startY;

            int textPadding = 30;
            float textPaddingF = Utils.dp2px(textPadding, this.getResources());

            int textPadding2 = 5;

            int textPadding3 = 24;
            float textPaddingF3 = Utils.dp2px(textPadding3, this.getResources());

            int textPadding4 = 12;
            float textPaddingF4 = Utils.dp2px(textPadding4, this.getResources());

            int textPadding5 = 6;
            float textPaddingF5 = Utils.dp2px(textPadding5, this.getResources());

            textPadding2 = Utils.dp2px(textPadding2, this.getResources());

            // The label goes on the outer side of the end point, chosen by the segment's quadrant.
            // A level or vertical segment takes a neighbouring quadrant's place.
            if (diffX < 0 && diffY < 0) {
                this.distX = endX - textPaddingF3;
                this.distY = endY - textPaddingF4;
            } else if (diffX >= 0 && diffY >= 0) {
                // Screen y grows downward. For example, start (100, 100) and end (200, 150) give
                // two positive differences, so the label goes 30 dp left of the end and 24 dp
                // below it.
                this.distX = endX - textPaddingF;
                this.distY = endY + textPaddingF3;
            } else if (diffX < 0 && diffY >= 0) {
                this.distX = endX - textPaddingF3;
                this.distY = endY + textPaddingF3;
            } else if (diffX >= 0 && diffY < 0) {
                this.distX = endX + textPadding2;
                this.distY = endY - textPaddingF4;
            }

            // The distance is measured on the clamped screen points mapped back to stored units,
            // so a segment extending past the box reports only its visible length. ps then scales
            // those stored units.
            float[] pointsDist = {startX, startY, endX, endY};
            Matrix inverseDist = new Matrix();
            this.matrix.invert(inverseDist);
            inverseDist.mapPoints(pointsDist);
            float startX2 = pointsDist[0];
            float startY2 = pointsDist[1];
            float endX2 = pointsDist[2];
            float endY2 = pointsDist[3];

            this.distance = Utils.getDistanceWithPs(this.ps, startX2, startY2, endX2, endY2);
            String distanceStr;
            // Pixel mode truncates toward zero; for example, 12.9 shows as "12 px".
            if (this.pxMode) {
                distanceStr = String.format("%d px", this.distance.intValue());
            } else {
                distanceStr = Utils.getDistanceWithUnitFromMillimeters(this.distance);
            }

            // Distance of the unclamped stored points, computed only for the debug log.
            Double newDistance = Utils.getDistanceWithPs(this.ps, this.startX, this.startY, this.endX, this.endY);
            String newDistanceStr;
            if (this.pxMode) {
                newDistanceStr = String.format("%d px", newDistance.intValue());
            } else {
                newDistanceStr = Utils.getDistanceWithUnitFromMillimeters(newDistance.doubleValue());
            }

            Log.d("TAGTAG", "Distance : " + distanceStr + " - Distance test : " + newDistanceStr);

            // The text is drawn twice: a black outline first, then a fill in textColor on top.
            if(this.displayDistance && this.distX != null && this.distY != null) {
                canvas.drawText(distanceStr, this.distX, this.distY, paintBorder);
                canvas.drawText(distanceStr, this.distX, this.distY, paintText);
            }
        } else {
            // Without an end, only the start dot is drawn, in the same two passes.
            canvas.drawPath(path, paint);
            canvas.drawPath(path, pointPaint);
        }
    }

    /**
     * End decoration of the segment: ROUND draws a dot and ARROW a filled head.
     */
    public enum SegmentViewEndForm{
        ROUND, ARROW
    }

    public enum SegmentState {
        IN_COMPLETION, FINISHED
    }
}
