/*
 * Draws a rounded bubble with a triangular arrow on one side, for use as a tooltip background.
 * Builder collects geometry and colours, and build() hands them to the private constructor, which
 * copies them into final fields. Each draw traces the outline for the chosen arrow side in the
 * rect's own coordinates. It then paints that outline twice with one Paint: filled in the fill
 * colour, then outlined in the stroke colour, both scaled by the alpha from setAlpha.
 */
package com.ixrivan.qevlar.Utilities;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;

public class TooltipBackgroundDrawable extends Drawable {
    private final RectF mRect;
    /**
     * Size of each corner arc's bounding box, so the visible corner radius is half of it.
     */
    private final float mAngle;
    private final float mArrowHeight;
    private final float mArrowWidth;
    /**
     * For LEFT and RIGHT this is the arrow's top y in drawable coordinates, not offset by the
     * rect; for TOP and BOTTOM it is the arrow's left x measured from rect.left.
     */
    private final float mArrowPosition;
    private final int mFillColor;
    private final int mStrokeColor;
    private final ArrowLocation mArrowLocation;
    private final float mStrokeWidth;

    private final Path mPath = new Path();
    private final Paint mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    /**
     * 0 to 255; multiplied into each colour's own alpha in setUp.
     */
    private int mAlpha = 255;

    private TooltipBackgroundDrawable(Builder builder) {
        mRect = builder.mRect;
        mAngle = builder.mAngle;
        mArrowHeight = builder.mArrowHeight;
        mArrowWidth = builder.mArrowWidth;
        mArrowPosition = builder.mArrowPosition;
        mFillColor = builder.mFillColor;
        mStrokeColor = builder.mStrokeColor;
        mArrowLocation = builder.mArrowLocation;
        mStrokeWidth = builder.mStrokeWidth;
    }

    @Override
    protected void onBoundsChange(Rect bounds) {
        super.onBoundsChange(bounds);
    }

    @Override
    public void draw(Canvas canvas) {
        // Only the rect stored at build time is used, so the bounds given to the drawable neither
        // move nor scale the bubble.
        setUp(canvas);
    }

    @Override
    public void setAlpha(int alpha) {
        mAlpha = alpha;
    }

    @Override
    public void setColorFilter(ColorFilter colorFilter) {
        mPaint.setColorFilter(colorFilter);
    }

    @Override
    public int getOpacity() {
        return PixelFormat.TRANSLUCENT;
    }

    /**
     * Picks the outline for the arrow side; each variant ends with close(), so the fill and the
     * stroke see one closed shape.
     */
    private void setUpPath(ArrowLocation arrowLocation, Path path) {
        switch (arrowLocation) {
            case LEFT:
                setUpLeftPath(mRect, path);
                break;
            case RIGHT:
                setUpRightPath(mRect, path);
                break;
            case TOP:
                setUpTopPath(mRect, path);
                break;
            case BOTTOM:
                setUpBottomPath(mRect, path);
                break;
        }
    }

    private void setUp(Canvas canvas) {
        mPaint.setStrokeWidth(mStrokeWidth);
        // FILL_AND_STROKE at the stroke width spreads the fill half a stroke beyond the path, so
        // it reaches under the outline drawn next.
        mPaint.setStyle(Paint.Style.FILL_AND_STROKE);
        mPaint.setColor(mFillColor);
        // Scales the colour's alpha by mAlpha with integer division, e.g. 200 * 128 / 255 = 100.
        // This must follow setColor, because setColor replaces the alpha.
        mPaint.setAlpha(Color.alpha(mFillColor) * mAlpha / 255);
        setUpPath(mArrowLocation, mPath);
        canvas.drawPath(mPath, mPaint);

        // The second pass reuses the same path and outlines it in the stroke colour.
        mPaint.setStrokeWidth(mStrokeWidth);
        mPaint.setStyle(Paint.Style.STROKE);
        mPaint.setColor(mStrokeColor);
        mPaint.setAlpha(Color.alpha(mStrokeColor) * mAlpha / 255);
        canvas.drawPath(mPath, mPaint);
    }

    /**
     * Arcs starting at 270, 0, 90 and 180 degrees with 90-degree sweeps give the top-right,
     * bottom-right, bottom-left and top-left corners, and arcTo joins each arc to the current
     * point with a line. The body's left edge sits at rect.left + mArrowWidth, leaving a column
     * for the arrow. E.g. rect.left 10, width 25, position 107.5, height 25: the base runs at x =
     * 35 from y 132.5 up to 107.5, and the tip lands at (10, 120).
     */
    private void setUpLeftPath(RectF rect, Path path) {
        path.moveTo(mArrowWidth + rect.left + (mAngle), rect.top);
        path.lineTo(rect.width() - mAngle, rect.top);
        path.arcTo(new RectF(rect.right - mAngle, rect.top, rect.right, rect.top + (mAngle)), 270, 90);
        path.lineTo(rect.right, rect.bottom - (mAngle));
        path.arcTo(new RectF(rect.right - mAngle, rect.bottom - (mAngle), rect.right, rect.bottom), 0, 90);
        path.lineTo(rect.left + mArrowWidth + (mAngle), rect.bottom);
        path.arcTo(new RectF(rect.left + mArrowWidth, rect.bottom - (mAngle), rect.left + mArrowWidth + (mAngle), rect.bottom), 90, 90);
        path.lineTo(rect.left + mArrowWidth, mArrowPosition + (mArrowHeight));
        path.lineTo(rect.left, mArrowPosition + (mArrowHeight) / 2.0f);
        path.lineTo(rect.left + mArrowWidth, mArrowPosition);
        path.lineTo(rect.left + mArrowWidth, rect.top + (mAngle));
        path.arcTo(new RectF(rect.left + mArrowWidth, rect.top, rect.left + mArrowWidth + (mAngle), rect.top + mAngle), 180, 90);
        path.close();
    }

    /**
     * The body's top edge sits mArrowHeight below rect.top and the tip touches rect.top. Starting
     * at the smaller of arrow position and corner size keeps the start point from passing the
     * arrow's base when the arrow sits near the left corner.
     */
    private void setUpTopPath(RectF rect, Path path) {
        path.moveTo(rect.left + Math.min(mArrowPosition, mAngle), rect.top + mArrowHeight);
        path.lineTo(rect.left + mArrowPosition, rect.top + mArrowHeight);
        path.lineTo(rect.left + (mArrowWidth) / 2.0f + mArrowPosition, rect.top);
        path.lineTo(rect.left + mArrowWidth + mArrowPosition, rect.top + mArrowHeight);
        path.lineTo(rect.right - mAngle, rect.top + mArrowHeight);
        path.arcTo(new RectF(rect.right - mAngle, rect.top + mArrowHeight, rect.right, rect.top + (mAngle) + mArrowHeight), 270, 90);
        path.lineTo(rect.right, rect.bottom - (mAngle));
        path.arcTo(new RectF(rect.right - mAngle, rect.bottom - (mAngle), rect.right, rect.bottom), 0, 90);
        path.lineTo(rect.left + (mAngle), rect.bottom);
        path.arcTo(new RectF(rect.left, rect.bottom - (mAngle), rect.left + mAngle, rect.bottom), 90, 90);
        path.lineTo(rect.left, rect.top + mArrowHeight + (mAngle));
        path.arcTo(new RectF(rect.left, rect.top + mArrowHeight, rect.left + (mAngle), rect.top + (mAngle) + mArrowHeight), 180, 90);
        path.close();
    }

    /**
     * Mirrors the left case: the body's right edge is pulled in by mArrowWidth, and the tip
     * reaches rect.right at mArrowPosition + mArrowHeight / 2.
     */
    private void setUpRightPath(RectF rect, Path path) {
        path.moveTo(rect.left + (mAngle), rect.top);
        path.lineTo(rect.width() - mAngle - mArrowWidth, rect.top);
        path.arcTo(new RectF(rect.right - mAngle - mArrowWidth, rect.top, rect.right - mArrowWidth, rect.top + (mAngle)), 270, 90);
        path.lineTo(rect.right - mArrowWidth, mArrowPosition);
        path.lineTo(rect.right, mArrowPosition + (mArrowHeight) / 2.0f);
        path.lineTo(rect.right - mArrowWidth, mArrowPosition + mArrowHeight);
        path.lineTo(rect.right - mArrowWidth, rect.bottom - (mAngle));
        path.arcTo(new RectF(rect.right - mAngle - mArrowWidth, rect.bottom - (mAngle), rect.right - mArrowWidth, rect.bottom), 0, 90);
        path.lineTo(rect.left + mArrowWidth, rect.bottom);
        path.arcTo(new RectF(rect.left, rect.bottom - (mAngle), rect.left + (mAngle), rect.bottom), 90, 90);
        path.arcTo(new RectF(rect.left, rect.top, rect.left + (mAngle), rect.top + (mAngle)), 180, 90);
        path.close();
    }

    /**
     * The body's bottom edge sits mArrowHeight above rect.bottom and the tip touches rect.bottom.
     * The arrow is traced right to left along that edge, and Math.min plays the same role as in
     * the top case.
     */
    private void setUpBottomPath(RectF rect, Path path) {
        path.moveTo(rect.left + (mAngle), rect.top);
        path.lineTo(rect.width() - mAngle, rect.top);
        path.arcTo(new RectF(rect.right - mAngle, rect.top, rect.right, rect.top + (mAngle)), 270, 90);
        path.lineTo(rect.right, rect.bottom - mArrowHeight - (mAngle));
        path.arcTo(new RectF(rect.right - mAngle, rect.bottom - (mAngle) - mArrowHeight, rect.right, rect.bottom - mArrowHeight), 0, 90);
        path.lineTo(rect.left + mArrowWidth + mArrowPosition, rect.bottom - mArrowHeight);
        path.lineTo(rect.left + mArrowPosition + (mArrowWidth) / 2.0f, rect.bottom);
        path.lineTo(rect.left + mArrowPosition, rect.bottom - mArrowHeight);
        path.lineTo(rect.left + Math.min(mAngle, mArrowPosition), rect.bottom - mArrowHeight);
        path.arcTo(new RectF(rect.left, rect.bottom - (mAngle) - mArrowHeight, rect.left + mAngle, rect.bottom - mArrowHeight), 90, 90);
        path.lineTo(rect.left, rect.top + (mAngle));
        path.arcTo(new RectF(rect.left, rect.top, rect.left + (mAngle), rect.top + (mAngle)), 180, 90);
        path.close();
    }

    /**
     * The rect's width and height truncated to int, e.g. 200.6 becomes 200.
     */
    @Override
    public int getIntrinsicWidth() {
        return (int) mRect.width();
    }

    @Override
    public int getIntrinsicHeight() {
        return (int) mRect.height();
    }

    public enum ArrowLocation {
        LEFT, RIGHT, TOP, BOTTOM
    }

    /**
     * Fluent setters return the builder, and only rect is required. Defaults are red fill and
     * stroke, a 25 by 25 arrow at position 50, a corner box of 20 stored as is, and a stroke of 4
     * raw pixels.
     */
    public static class Builder {
        private static final int DEFAULT_BUBBLE_COLOR = Color.RED;
        private static final float DEFAULT_ARROW_WITH = 25f;
        private static final float DEFAULT_ARROW_HEIGHT = 25f;
        private static final float DEFAULT_ANGLE = 20f;
        private static final float DEFAULT_ARROW_POSITION = 50f;

        private RectF mRect;
        private float mArrowWidth = DEFAULT_ARROW_WITH;
        private float mAngle = DEFAULT_ANGLE;
        private float mArrowHeight = DEFAULT_ARROW_HEIGHT;
        private float mArrowPosition = DEFAULT_ARROW_POSITION;
        private int mFillColor = DEFAULT_BUBBLE_COLOR;
        private int mStrokeColor = DEFAULT_BUBBLE_COLOR;
        private float mStrokeWidth = 4f;

        private ArrowLocation mArrowLocation = ArrowLocation.LEFT;

        public TooltipBackgroundDrawable.Builder rect(RectF rect) {
            mRect = rect;
            return this;
        }

        public TooltipBackgroundDrawable.Builder arrowWidth(float arrowWidth) {
            mArrowWidth = arrowWidth;
            return this;
        }

        public TooltipBackgroundDrawable.Builder angle(float angle) {
            // Stored doubled because the path code treats mAngle as the arc box size; e.g.
            // angle(1) gives a 2 px box, a 1 px radius, and angle(10) matches the default.
            mAngle = angle * 2;
            return this;
        }

        public TooltipBackgroundDrawable.Builder arrowHeight(float arrowHeight) {
            mArrowHeight = arrowHeight;
            return this;
        }

        public TooltipBackgroundDrawable.Builder arrowPosition(float arrowPosition) {
            mArrowPosition = arrowPosition;
            return this;
        }

        public TooltipBackgroundDrawable.Builder fillColor(int fillColor) {
            mFillColor = fillColor;
            return this;
        }

        public TooltipBackgroundDrawable.Builder strokeColor(int strokeColor) {
            mStrokeColor = strokeColor;
            return this;
        }

        public TooltipBackgroundDrawable.Builder strokeWidth(float strokeWidth) {
            mStrokeWidth = strokeWidth;
            return this;
        }

        public TooltipBackgroundDrawable.Builder arrowLocation(ArrowLocation arrowLocation) {
            mArrowLocation = arrowLocation;
            return this;
        }

        public TooltipBackgroundDrawable build() {
            // Every path is built from the rect's edges, so a drawable without a rect cannot be
            // built.
            if (mRect == null) {
                throw new IllegalArgumentException("TooltipBackgroundDrawable Rect can not be null");
            }

            return new TooltipBackgroundDrawable(this);
        }
    }
}
