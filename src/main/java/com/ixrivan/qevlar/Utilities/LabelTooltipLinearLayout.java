/*
 * Lays out children inside a speech-bubble background whose arrow points at another view. A caller
 * passes the target and arrow side to setTarget. When the layout later gets a non-zero size, setUp
 * reads both views' screen positions to aim the arrow at the target's centre, widens the padding
 * on the arrow side and installs a new TooltipBackgroundDrawable. setTarget has to run before that
 * size change, because only onSizeChanged re-runs the arrow placement.
 */
package com.ixrivan.qevlar.Utilities;

import android.content.Context;
import android.graphics.Rect;
import android.graphics.RectF;
import android.os.Build;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.View;
import android.widget.LinearLayout;

import androidx.core.content.res.ResourcesCompat;

import com.ixrivan.qevlar.R;

import java.lang.ref.WeakReference;

public class LabelTooltipLinearLayout extends LinearLayout {

    /**
     * Held weakly so the layout does not keep the target alive; if the target has been collected,
     * setUp keeps the previous arrow position.
     */
    private WeakReference<View> mTarget = null;
    private final int[] mTargetLocation = new int[2];
    private final int[] mThisLocation = new int[2];
    private Rect mTargetRect = new Rect();
    private Rect mThisRect = new Rect();

    private float mArrowWidth;
    private float mArrowHeight;
    private float mAngle;
    private float mArrowPosition;
    private int mFillColor;
    private int mStrokeColor;
    private TooltipBackgroundDrawable.ArrowLocation mArrowLocation;

    /**
     * Padding captured at construction; setUpPadding always starts from these values, so repeated
     * resizes do not keep adding the arrow size.
     */
    private int mInitialPaddingRight = 0;
    private int mInitialPaddingLeft = 0;
    private int mInitialPaddingTop = 0;
    private int mInitialPaddingBottom = 0;


    public LabelTooltipLinearLayout(Context context) {
        super(context);

        initView();
    }

    public LabelTooltipLinearLayout(Context context, AttributeSet attrs) {
        super(context, attrs);

        initView();
    }

    private void initView() {
        mArrowWidth = 25; //default 25
        mArrowHeight = 25; //default 25
        // Builder.angle doubles this, giving a 2 px corner arc box.
        mAngle = 1;
        // Used as is unless a live target overrides it in setUp.
        mArrowPosition = 50; //default 50
        mFillColor = ResourcesCompat.getColor(getResources(), R.color.colorLightGray, null);
        mStrokeColor = ResourcesCompat.getColor(getResources(), R.color.colorAccent, null);
        mArrowLocation = TooltipBackgroundDrawable.ArrowLocation.LEFT;

        mInitialPaddingLeft = getPaddingLeft();
        mInitialPaddingRight = getPaddingRight();
        mInitialPaddingTop = getPaddingTop();
        mInitialPaddingBottom = getPaddingBottom();

    }

    public void setTarget(View target, TooltipBackgroundDrawable.ArrowLocation arrowLocation) {
        mTarget = new WeakReference<>(target);
        mArrowLocation = arrowLocation;
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);

        // Zero-size passes are skipped, so the drawable is only built once the view has real
        // dimensions.
        if (w > 0 && h > 0) {
            setUp(w, h);
        }
    }

    private void setUp(int w, int h) {
        if (mTarget != null) {
            View target = mTarget.get();

            if (target != null) {
                target.getLocationOnScreen(mTargetLocation);
                getLocationOnScreen(mThisLocation);

                // Screen-space centre of the target; subtracting this layout's screen origin below
                // makes it local. E.g. target top 300, height 40, layout top 200, arrow height 25:
                // 320 - 200 - 12.5 = 107.5, so the arrow spans 107.5 to 132.5 and its tip sits at
                // 120, level with the target's centre.
                int targetCenterX = mTargetLocation[0] + Math.round(target.getWidth() * 0.5f);
                int targetCenterY = mTargetLocation[1] + Math.round(target.getHeight() * 0.5f);

                switch (mArrowLocation) {
                    case LEFT:
                    case RIGHT:
                        mArrowPosition = targetCenterY - mThisLocation[1] - mArrowHeight * .5f;
                        break;
                    case TOP:
                    case BOTTOM:
                        mArrowPosition = targetCenterX - mThisLocation[0] - mArrowWidth * .5f;
                        break;
                }
            }
        }

        // 4 dp in pixels, e.g. 8 px at a density of 2.
        float strokeWidth = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP,
                4,
                getResources().getDisplayMetrics());

        setUpPadding();

        // Insets the bubble 10 px from each edge so the stroke, which straddles the path, is not
        // clipped at the view's edges.
        RectF rect = new RectF(1*10f, 1*10f, w-1*10, h-1*10);
        TooltipBackgroundDrawable backgroundDrawable = new TooltipBackgroundDrawable.Builder()
                .rect(rect)
                .arrowLocation(mArrowLocation)
                .angle(mAngle)
                .arrowHeight(mArrowHeight)
                .arrowWidth(mArrowWidth)
                .arrowPosition(mArrowPosition)
                .fillColor(mFillColor)
                .strokeColor(mStrokeColor)
                .strokeWidth(strokeWidth)
                .build();

        // setBackground exists only from API 16; older versions use setBackgroundDrawable.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
            setBackground(backgroundDrawable);
        } else {
            setBackgroundDrawable(backgroundDrawable);
        }
    }

    private void setUpPadding() {
        int paddingLeft = mInitialPaddingLeft;
        int paddingRight = mInitialPaddingRight;
        int paddingTop = mInitialPaddingTop;
        int paddingBottom = mInitialPaddingBottom;

        switch (mArrowLocation) {
            case LEFT:
                // The compound assignment truncates the float arrow size to int, e.g. 25f adds 25
                // px, so children clear the arrow.
                paddingLeft += mArrowWidth;
                break;
            case RIGHT:
                paddingRight += mArrowWidth;
                break;
            case TOP:
                paddingTop += mArrowHeight;
                break;
            case BOTTOM:
                paddingBottom += mArrowHeight;
                break;
        }

        setPadding(paddingLeft, paddingTop, paddingRight, paddingBottom);
    }
}
