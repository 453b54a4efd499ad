/*
 * Forwards pinch gestures to one cell fragment: each scale step zooms that fragment's image, then
 * passes the fragment's id and the same detector to its layout's onScaleCellAction.
 */
package com.ixrivan.imaiosecaseviewerandroid.cell.listener;

import android.view.ScaleGestureDetector;

import com.ixrivan.imaiosecaseviewerandroid.cell.CellFragment;

public class ScaleListener implements ScaleGestureDetector.OnScaleGestureListener {

    private CellFragment cellFragment;

    public ScaleListener(CellFragment cellFragment)
    {
        this.cellFragment = cellFragment;
    }

    @Override
    public boolean onScaleBegin(ScaleGestureDetector scaleGestureDetector) {
        return true;
    }

    @Override
    public void onScaleEnd(ScaleGestureDetector scaleGestureDetector) {
    }

    @Override
    public boolean onScale(ScaleGestureDetector scaleGestureDetector) {
        // Returning false here tells the detector the step was not handled, so it keeps
        // accumulating the scale until a step is handled.
        if(this.cellFragment == null || this.cellFragment.getLayoutCellFragment() == null)
            return false;
        this.cellFragment.scaleImage(scaleGestureDetector);
        this.cellFragment.getLayoutCellFragment().onScaleCellAction(this.cellFragment.getId(), scaleGestureDetector);
        return true;
    }
}
