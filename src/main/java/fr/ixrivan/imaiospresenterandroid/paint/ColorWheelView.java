/*
 * Image view that draws a color indicator over its image. A light gray disk of 15 dp radius sits
 * in the center of the view, and a 13 dp disk of the current color is drawn on top, leaving a 2 dp
 * gray rim. It starts on RED and redraws whenever setColorPaintTool is called.
 */
package fr.ixrivan.imaiospresenterandroid.paint;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatImageView;

import fr.ixrivan.imaiospresenterandroid.Utils;

public class ColorWheelView extends AppCompatImageView {
    private ColorPaintTool colorPaintTool = ColorPaintTool.RED;
    private Paint paint = new Paint();

    public ColorWheelView(Context context, AttributeSet attrs) {
        super(context, attrs);
        paint.setAntiAlias(true);
        paint.setStyle(Paint.Style.FILL_AND_STROKE);
    }

    public void setColorPaintTool(ColorPaintTool cpt){
        this.colorPaintTool = cpt;
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        int innerRadius = Utils.dp2px(13.0d, getResources());
        int outerRadius = Utils.dp2px(15.0d, getResources());

        int width = getWidth() ;
        int height = getHeight() ;

        paint.setColor(Color.LTGRAY);
        canvas.drawCircle(width / 2.0f, height / 2.0f, outerRadius, paint);

        // With no color set, only the gray disk is drawn.
        if(colorPaintTool == null) return;

        paint.setColor(getResources().getColor(colorPaintTool.getColorResourceId()));
        canvas.drawCircle(width / 2.0f, height / 2.0f, innerRadius, paint);
    }
}
