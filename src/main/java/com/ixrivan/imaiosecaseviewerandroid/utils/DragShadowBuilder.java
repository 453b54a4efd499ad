/*
 * Builds a drag shadow from a given bitmap, drawn at one and a half times the dragged view's size
 * and held at its center.
 */
package com.ixrivan.imaiosecaseviewerandroid.utils;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.view.View;

public class DragShadowBuilder extends View.DragShadowBuilder {

    private Drawable shadow;

    public DragShadowBuilder(View view, Bitmap bitmap) {
        super(view);
        shadow = new BitmapDrawable(view.getResources(), bitmap);
    }

    @Override
    public void onProvideShadowMetrics(android.graphics.Point outShadowSize, android.graphics.Point outShadowTouchPoint){
        // For example, a 100x40 view gives a 150x60 shadow touched at (75, 30). The results are
        // truncated to int.
        int width = (int) ((double)getView().getWidth() * 1.5);
        int height = (int) ((double)getView().getHeight() * 1.5);

        // Bounds are set here, before onDrawShadow runs, so the bitmap is scaled to fill the
        // enlarged shadow.
        shadow.setBounds(0, 0, width, height);

        outShadowSize.set(width, height);
        outShadowTouchPoint.set(width/2, height/2);
    }

    @Override
    public void onDrawShadow(Canvas canvas) {
        shadow.draw(canvas);
    }

}
