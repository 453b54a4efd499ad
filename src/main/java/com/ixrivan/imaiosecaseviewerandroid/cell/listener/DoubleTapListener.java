package com.ixrivan.imaiosecaseviewerandroid.cell.listener;

import android.view.GestureDetector;
import android.view.MotionEvent;

import com.ixrivan.imaiosecaseviewerandroid.cell.CellFragment;

/**
 * Manage the double movement on a cell ( double tap )
 *
 */
public class DoubleTapListener implements GestureDetector.OnDoubleTapListener, GestureDetector.OnGestureListener
{
        /**
         * May be null; onDoubleTap then reports the gesture as unhandled.
         */
        private CellFragment cellFragment;

        /**
         * Create a double tap gesture listener
         * @param cellFragment the cellfragment linked to gesture
         */
        public DoubleTapListener(CellFragment cellFragment)
        {
                this.cellFragment = cellFragment;
        }

        @Override
        public boolean onSingleTapConfirmed(MotionEvent e)
        {
                // Single taps are left unconsumed so other handlers can still react.
                return false;
        }

        /**
         * Manage double tap on a image view
         *
         * @param event the motion event that specified the first down of a double-tap gesture
         * @return true if the double tap was handled, false if no cell fragment is set
         */
        @Override
        public boolean onDoubleTap(MotionEvent event)
        {
                if(cellFragment == null)
                        return false;

                // The double-tap action runs before the flag is raised.
                this.cellFragment.doubleTap();
                this.cellFragment.setDoubleTap(true);
                return true;
        }

        @Override
        public boolean onDoubleTapEvent(MotionEvent e) {
                return false;
        }

        @Override
        public boolean onDown(MotionEvent e) {
                // Claims the down event so the rest of the gesture, including the second tap, can
                // still be detected.
                return true;
        }

        @Override
        public void onShowPress(MotionEvent e) {

        }

        @Override
        public boolean onSingleTapUp(MotionEvent e) {
                return false;
        }

        @Override
        public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
                return false;
        }

        @Override
        public void onLongPress(MotionEvent e) {

        }

        @Override
        public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
                return false;
        }
}
