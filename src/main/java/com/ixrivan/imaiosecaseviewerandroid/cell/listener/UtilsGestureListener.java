/*
 * Turns one-finger scroll gestures on a cell into the action of the cell's selected tool. With the
 * list tool, distanceY goes to scrollImage and the accumulated scroll is reset on each down; with
 * the contrast/luminosity tool, both distances go to manageLuminosityAndContrast. Each change is
 * applied to this fragment first and then reported to its layout with the fragment's id.
 */
package com.ixrivan.imaiosecaseviewerandroid.cell.listener;

import android.view.GestureDetector;
import android.view.MotionEvent;

import com.ixrivan.imaiosecaseviewerandroid.cell.CellFragment;
import com.ixrivan.imaiosecaseviewerandroid.navigation.SwitchUtilsElements;

public class UtilsGestureListener extends GestureDetector.SimpleOnGestureListener {

    private CellFragment cellFragment;


    public UtilsGestureListener(CellFragment cellFragment)
    {
        this.cellFragment = cellFragment;
    }


    @Override
    public boolean onDown(MotionEvent motionEvent) {
        // Reset scroll
        if(this.cellFragment.getSelectedUtil() == SwitchUtilsElements.LIST.getId())
        {
            // Resetting on each down makes every new list gesture start from zero accumulated
            // scroll.
            this.cellFragment.setAccumulatedScrollY(0f);
        }
        // Returning true from onDown is what lets the detector go on to deliver scroll events.
        return true;
    }

    @Override
    public boolean onScroll(MotionEvent motionEvent, MotionEvent motionEvent1, final float distanceX, final float distanceY) {
        if(this.cellFragment == null || this.cellFragment.getLayoutCellFragment() == null)
            return false;
        if(this.cellFragment.isDoubleTap())
            return false;

        // Scrolls whose events are missing or whose latest event is not a move are consumed
        // without acting.
        if (motionEvent == null || motionEvent1 == null || motionEvent1.getAction() != MotionEvent.ACTION_MOVE)
            return true;
        if(this.cellFragment.getSelectedUtil() == SwitchUtilsElements.LIST.getId())
        {
            this.cellFragment.scrollImage(distanceY);
            this.cellFragment.getLayoutCellFragment().onChangeImageCellAction(this.cellFragment.getId(), distanceY, null);

            //Manage CrossRef
            if(this.cellFragment.getDisplayCrossRef()) {
                this.cellFragment.setScrollSerie(true);
                this.cellFragment.manageCrossRef(false);
            }
        }
        if(this.cellFragment.getSelectedUtil() == SwitchUtilsElements.CONTRAST_LUMINOSITY.getId())
        {
            this.cellFragment.manageLuminosityAndContrast(distanceX, distanceY);
            this.cellFragment.getLayoutCellFragment().onChangeWWWLCellAction(this.cellFragment.getId(), distanceX, distanceY, null, null);

        }

        return true;
    }
}
