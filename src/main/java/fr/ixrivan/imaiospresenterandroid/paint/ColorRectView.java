/*
 * Swatch view that fills its whole area with one palette color. The color comes from a layout
 * attribute holding a color id, or later from setColorPaintTool, which also triggers a redraw.
 */
package fr.ixrivan.imaiospresenterandroid.paint;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.util.AttributeSet;
import android.view.View;

import fr.ixrivan.imaiospresenterandroid.R;

public class ColorRectView extends View {

    private ColorPaintTool colorPaintTool;

    public ColorRectView(Context context, AttributeSet attrs) {
        super(context, attrs);
        TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.ColorBlock, 0, 0);
        try{
            // A missing colorToolId attribute yields 0, which matches no color. The field is then
            // null, and onDraw paints nothing until a color is set.
            colorPaintTool = ColorPaintTool.getById(a.getInteger(R.styleable.ColorBlock_colorToolId, 0));
        }finally {
            a.recycle();
        }
    }

    public void setColorPaintTool(ColorPaintTool colorPaintTool){
        this.colorPaintTool = colorPaintTool;
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (colorPaintTool == null) return;
        canvas.drawColor(getResources().getColor(colorPaintTool.getColorResourceId()));
    }

}
