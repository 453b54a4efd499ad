/*
 * A RecyclerView with touch handling switched off at both stages of dispatch.
 */
package com.ixrivan.qevlar.Utilities;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;

import androidx.annotation.Nullable;
import androidx.recyclerview.widget.RecyclerView;

/**
 * RecyclerView that ignores the user's swipes: pages change only through code.
 */
public class CustomRecyclerWithoutTouch extends RecyclerView {

    public CustomRecyclerWithoutTouch(Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * False never takes a gesture away from the item views, so they still get their own touches.
     */
    @Override
    public boolean onInterceptTouchEvent(MotionEvent e) {
        return false;
    }

    /**
     * False consumes no touch that reaches the list itself, so no scroll starts.
     */
    @Override
    public boolean onTouchEvent(MotionEvent e) {
        return false;
    }
}
