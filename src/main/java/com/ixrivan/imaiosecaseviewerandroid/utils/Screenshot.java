package com.ixrivan.imaiosecaseviewerandroid.utils;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

/**
 * Bitmap of what a view currently draws (the magnifier's source).
 */
public class Screenshot {

    /**
     * Null for a view that has no size yet.
     */
    public static Bitmap takescreenshot(View v) {
        if (v.getWidth() <= 0 || v.getHeight() <= 0)
            return null;
        Bitmap b = Bitmap.createBitmap(v.getWidth(), v.getHeight(), Bitmap.Config.ARGB_8888);
        v.draw(new Canvas(b));
        return b;
    }
}
