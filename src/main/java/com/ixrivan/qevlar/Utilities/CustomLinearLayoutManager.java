/*
 * A linear layout manager that reports neither axis as scrollable, so the RecyclerView it lays out
 * ignores user scroll gestures.
 */
package com.ixrivan.qevlar.Utilities;

import android.content.Context;

import androidx.recyclerview.widget.LinearLayoutManager;

/**
 * LinearLayoutManager the user cannot scroll. scrollToPosition still moves it.
 */
public class CustomLinearLayoutManager extends LinearLayoutManager {

    public CustomLinearLayoutManager(Context context, int orientation, boolean reverseLayout) {
        super(context, orientation, reverseLayout);
    }

    /**
     * RecyclerView asks this before it starts a drag or fling.
     */
    @Override
    public boolean canScrollHorizontally() {
        return false;
    }

    @Override
    public boolean canScrollVertically() {
        return false;
    }
}
