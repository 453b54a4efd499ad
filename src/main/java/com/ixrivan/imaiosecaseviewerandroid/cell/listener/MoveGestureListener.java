package com.ixrivan.imaiosecaseviewerandroid.cell.listener;

import android.view.GestureDetector;
import android.view.MotionEvent;

import com.ixrivan.imaiosecaseviewerandroid.cell.CellFragment;

/**
 * Listener to manage move gestures
 *
 */
public class MoveGestureListener extends GestureDetector.SimpleOnGestureListener {

        private CellFragment cellFragment;

        /**
         * Create a move gesture listener
         * @param cf The cell on which the touch event occur
         */
        public MoveGestureListener(CellFragment cf)
        {
                this.cellFragment = cf;
        }

        /**
         * Manage moves on the cellFragment
         * @param e1 The first down motion event that started the scrolling.
         * @param e2 The move motion event that triggered the current onScroll
         * @param distanceX The distance along the X axis that has been scrolled since the last
         *              call to onScroll. This is NOT the distance between {@code e1}
         *              and {@code e2}.
         * @param distanceY The distance along the Y axis that has been scrolled since the last
         *              call to onScroll. This is NOT the distance between {@code e1}
         *              and {@code e2}.
         * @return true if the image was panned, false otherwise
         */
        @Override
        public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY)
        {
                // Both are required because the pan is cascaded through the layout.
                if(cellFragment == null || cellFragment.getLayoutCellFragment() == null)
                        return false;

                // Pan current cell
                cellFragment.panImage(distanceX, distanceY);

                // Cascade pan on other cells
                cellFragment.getLayoutCellFragment().onPanCellAction(cellFragment.getId(), distanceX, distanceY);

                return true;
        }

        @Override
        public boolean onDown(MotionEvent e)
        {
                // Returning true on down lets the following scroll events of the gesture reach
                // onScroll.
                return true;
        }
}
