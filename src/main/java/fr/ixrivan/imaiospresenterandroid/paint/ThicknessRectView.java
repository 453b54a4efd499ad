/*
 * Preview cell for one stroke width. It fills the view with a background color and draws a
 * horizontal bar whose height is that width. The width comes from a layout attribute or from
 * setThicknessPaintTool. setSelectView switches the background between white and the primary color
 * to mark the chosen entry.
 */
package fr.ixrivan.imaiospresenterandroid.paint;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

import fr.ixrivan.imaiospresenterandroid.R;
import fr.ixrivan.imaiospresenterandroid.Utils;

public class ThicknessRectView extends View {
    private ThicknessPaintTool thicknessPaintTool;

    private Paint paint = new Paint();
    private int backgroundColor = Color.WHITE;

    public ThicknessRectView(Context context, AttributeSet attrs) {
        super(context, attrs);
        TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.ThicknessBlock, 0, 0);
        try{
            // A missing attribute gives 0, which matches no thickness, so the field stays null
            // until a setter supplies one.
            thicknessPaintTool = ThicknessPaintTool.getById(a.getInteger(R.styleable.ThicknessBlock_thicknessPaintToolId, 0));
        }finally {
            a.recycle();
        }
    }

    public void setThicknessPaintTool(ThicknessPaintTool tpt){
        thicknessPaintTool = tpt;
        invalidate();
    }

    public void setSelectView(boolean isSelected) {
        if (isSelected) {
            backgroundColor = getResources().getColor(R.color.colorPrimary);
        } else {
            backgroundColor = Color.WHITE;
        }
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        // Without a thickness, neither the background nor the bar is drawn.
        if(thicknessPaintTool == null) return;

        // The geometry is a fixed 40 by 100 dp box with 8 dp side padding, not the view's actual
        // size.
        int padding = Utils.dp2px(8.0d, getResources());
        int heightRect = Utils.dp2px(40.0d, getResources());
        int widthRect = Utils.dp2px(100.0d, getResources());
        int thickness = Utils.dp2px(thicknessPaintTool.getThickness(), getResources());

        // The integer division runs before the float conversion and truncates: a free height of 93
        // px gives a top of 46.
        float top = (heightRect - thickness)/2;

        canvas.drawColor(backgroundColor);
        // paint keeps its default settings, so the bar is drawn with Paint's default color and
        // fill style.
        canvas.drawRect(padding, top, widthRect - padding, top + thickness, paint);
    }
}
