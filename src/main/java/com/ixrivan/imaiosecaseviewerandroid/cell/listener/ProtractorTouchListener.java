package com.ixrivan.imaiosecaseviewerandroid.cell.listener;

import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;

import com.ixrivan.imaiosecaseviewerandroid.annotation.ProtractorView;
import com.ixrivan.imaiosecaseviewerandroid.cell.CellFragment;

/**
 * Listener that manage the touch event on a protractor item
 *
 */
public class ProtractorTouchListener implements View.OnTouchListener
{
        /**
         * lastX and lastY hold the reference point for move tolerance; null means no reference
         * yet.
         */
        private Float lastX;
        private Float lastY;
        /**
         * True while the current gesture started on the protractor text; only then are the events
         * consumed.
         */
        private boolean textTouched = false;
        private CellFragment cellFragment;
        private ProtractorView protractorView;

        /**
         * Create the protractor touch listener
         * @param cf The parent cell fragment
         * @param pv The associated protractor view
         */
        public ProtractorTouchListener(CellFragment cf, ProtractorView pv)
        {
                this.cellFragment = cf;
                this.protractorView = pv;
        }

        /**
         * Manage the touch event on the protractor text, starting or cancelling the long press
         * @param v The view on which the touch event has been done
         * @param event The touch event
         * @return True if event consumed, false otherwise
         */
        @Override
        public boolean onTouch(View v, MotionEvent event)
        {
                if(cellFragment == null)
                        return false;

                // Be sure to have a layout to manage
                if(cellFragment.getLayoutCellFragment() == null)
                        return false;

                // While a segment is drawn, during multi-touch or a double touch, the event is
                // left to other listeners and the move state is left unchanged.
                if(cellFragment.isDrawingSegment())
                        return false;

                if(event.getPointerCount() > 1)
                {
                        if(this.textTouched)
                                cellFragment.getLongPressHandler().removeCallbacks(cellFragment.getLongPressRunnable());
                        return false;
                }

                if(cellFragment.isDoubleTouch())
                        return false;

                switch(event.getActionMasked())
                {
                        case MotionEvent.ACTION_DOWN:
                                // The label position is set in onDraw in view coordinates, so the
                                // touch is compared as it is, without mapping it to the image.
                                this.textTouched = this.protractorView.touchText(event.getX(), event.getY());

                                if(this.textTouched)
                                {
                                        // Be sure that the current annotation is sleected ( focused)
                                        cellFragment.setAnnotationFocused(this.protractorView);

                                        // In annotation selection mode the long-press action is
                                        // posted at once instead of after the system long-press
                                        // timeout.
                                        if(this.cellFragment.getLayoutCellFragment().isSelectAnnotMode())
                                                this.cellFragment.getLongPressHandler().post(this.cellFragment.getLongPressRunnable());
                                        else
                                        {
                                                // Start long press event
                                                cellFragment.getLongPressHandler().postDelayed(cellFragment.getLongPressRunnable(), ViewConfiguration.getLongPressTimeout());
                                        }
                                        return true;
                                }
                        // A down event that misses the text falls through into this branch and
                        // then into the up branch, so it also sets the reference point and then
                        // clears it.
                        case MotionEvent.ACTION_MOVE:
                                // If start click has already been done
                                if(this.lastX != null && this.lastY != null)
                                {
                                        // Compute point diffence between 2 down event
                                        float xDiff = Math.abs(this.lastX - event.getX());
                                        float yDiff = Math.abs(this.lastY - event.getY());

                                        // Cancel the pending long press when the finger moved too far
                                        if((xDiff > 20 || yDiff > 20))
                                        {
                                                cellFragment.getLongPressHandler().removeCallbacks(cellFragment.getLongPressRunnable());
                                        }
                                        else
                                                return true;
                                }
                                else
                                {
                                        // start next check for longPressed
                                        this.lastX = event.getX();
                                        this.lastY = event.getY();
                                }

                                if(this.textTouched)
                                        return true;

                        case MotionEvent.ACTION_UP:

                                // Any pending long press is cancelled on release and the reference
                                // point is reset, so the next gesture starts clean.
                                cellFragment.getLongPressHandler().removeCallbacks(cellFragment.getLongPressRunnable());
                                this.lastX = null;
                                this.lastY = null;

                                // If the text is touched, consume the event
                                if(this.textTouched)
                                {
                                        this.textTouched = false;
                                        return true;
                                }
                                break;

                        default:
                                return false;
                }

                return false;
        }
}
