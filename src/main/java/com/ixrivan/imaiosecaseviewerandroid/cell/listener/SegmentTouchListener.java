/*
 * Handles one-finger touches on a single measurement segment drawn over a cell's image. On down it
 * hit-tests the segment's start handle, end handle, line and label and arms the fragment's
 * long-press runnable. On move it drags an endpoint and shows a magnifier fed with a fresh
 * screenshot of the cell. On up or cancel it hides the magnifier and clears its state. The four
 * touched flags and lastX/lastY carry over between events of one gesture, so a drag only works
 * after ACTION_DOWN has set them.
 */
package com.ixrivan.imaiosecaseviewerandroid.cell.listener;

import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;

import com.ixrivan.imaiosecaseviewerandroid.annotation.AnnotationView;
import com.ixrivan.imaiosecaseviewerandroid.annotation.MagnifyView;
import com.ixrivan.imaiosecaseviewerandroid.annotation.ProtractorView;
import com.ixrivan.imaiosecaseviewerandroid.annotation.SegmentView;
import com.ixrivan.imaiosecaseviewerandroid.cell.CellFragment;
import com.ixrivan.imaiosecaseviewerandroid.dicom.ClinicalSerie;
import com.ixrivan.imaiosecaseviewerandroid.dicom.DICOMFile;
import com.ixrivan.imaiosecaseviewerandroid.mpr.SerieController;
import com.ixrivan.imaiosecaseviewerandroid.utils.Screenshot;
import com.ixrivan.imaiosecaseviewerandroid.utils.Utils;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public class SegmentTouchListener implements View.OnTouchListener {

    private SegmentView segmentView;
    private CellFragment cellFragment;

    /**
     * Position of the first move event since the last up or cancel; null until then, and not
     * updated by later moves, so the drag threshold is measured from that first point.
     */
    private Float lastX;
    private Float lastY;

    /**
     * Hit-test results captured on ACTION_DOWN and read on each move; several can be true at once,
     * and during a move the start handle wins over the end handle.
     */
    private boolean startTouched = false;
    private boolean endTouched = false;
    private boolean lineTouched = false;
    private boolean textTouched = false;

    public SegmentTouchListener(CellFragment cellFragment, SegmentView view)
    {
        this.cellFragment = cellFragment;
        this.segmentView = view;
    }

    @Override
    public boolean onTouch(View view, MotionEvent event) {
        boolean res = false;
        if(this.cellFragment == null)
            return false;
        if(this.cellFragment.getLayoutCellFragment()  == null)
            return false;

        // Returning false while a segment is being drawn, on multi-touch or on a double touch lets
        // other handlers take the event.
        if(cellFragment.isDrawingSegment())
            return false;

        // A second finger cancels any pending long press so a pinch does not also fire it.
        if(event.getPointerCount() > 1) {
            this.cellFragment.getLongPressHandler().removeCallbacks(this.cellFragment.getLongPressRunnable());
            return false;
        }
        if(this.cellFragment.isDoubleTouch())
            return false;

        DICOMFile dicomFile = this.cellFragment.getCurrentFile();

        boolean isDicomMode = false;
        // This flag only changes which image size the magnifier is given when it is created, and
        // that branch also excludes MPR mode.
        if(this.cellFragment.isMprMode() || dicomFile.isDICOM)
            isDicomMode = true;

        // In MPR mode a DICOMFile is built from the shared serie's ps, width and height, with the
        // MPR serie's annotations split into protractors and segments.
        if(this.cellFragment.isMprMode()){
            ClinicalSerie clinicalSerie = SerieController.getInstance().serie;
            List<SegmentView> segmentViews = new ArrayList<>();
            List<ProtractorView> protractorViews = new ArrayList<>();
            for(AnnotationView view1: this.cellFragment.getMprSerie().getAnnotations()){
                if(view1 instanceof ProtractorView){
                    protractorViews.add((ProtractorView)view1);
                }
                if(view1 instanceof SegmentView){
                    segmentViews.add((SegmentView) view1);
                }
            }

            dicomFile = new DICOMFile(clinicalSerie.ps, clinicalSerie.width, clinicalSerie.height, protractorViews, segmentViews);
        }


        switch (event.getActionMasked())
        {
            case MotionEvent.ACTION_DOWN:
                // Focus is set before the hit test, so this segment is focused even when the touch
                // misses it.
                this.cellFragment.setAnnotationFocused(this.segmentView);

                if(this.cellFragment == null || this.cellFragment.getContext() == null)
                    return false;

                Matrix matrix = this.cellFragment.getImageViewDicom().getImageMatrix();

                float values[] = new float[9];
                matrix.getValues(values);
                //View
                float x = event.getX();
                float y = event.getY();

                // All four hit tests use view-local coordinates.
                this.startTouched = this.segmentView.touchStartSegment(x, y);
                this.endTouched = this.segmentView.touchEndSegment(x, y);
                this.lineTouched = this.segmentView.touchSegment(x, y);
                this.textTouched = this.segmentView.touchText(x, y);

                // When nothing was hit the event falls through to views below, and the flags stay
                // false so later moves do not drag.
                if(!this.lineTouched && !this.textTouched && !this.startTouched && !this.endTouched)
                    return false;

                // In select-annotation mode the long-press runnable is posted at once; otherwise
                // it runs only if the finger stays down for the system long-press timeout.
                if(this.cellFragment.getLayoutCellFragment().isSelectAnnotMode())
                {
                    this.cellFragment.getLongPressHandler().post(this.cellFragment.getLongPressRunnable());
                }
                else {
                    this.cellFragment.getLongPressHandler().postDelayed(this.cellFragment.getLongPressRunnable(), ViewConfiguration.getLongPressTimeout());
                }

                res = true;
                break;

            case MotionEvent.ACTION_MOVE:

                // Example: a first move at (100,100) is stored; a move to (110,115) has deltas 10
                // and 15, both within 20, so it is consumed without dragging; a move to (125,100)
                // has deltaX 25, which cancels the long press and goes on to the drag code. The
                // very first move stores its point and also goes on to the drag code.
                if(this.lastX != null && this.lastY != null) {
                    float deltaX = Math.abs(this.lastX - event.getX());
                    float deltaY = Math.abs(this.lastY - event.getY());

                    if (deltaX > 20 || deltaY > 20) {
                        //Remove callback if we move the view
                        this.cellFragment.getLongPressHandler().removeCallbacks(this.cellFragment.getLongPressRunnable());
                    }
                    else
                    {
                        return true;
                    }
                }
                else
                {
                    this.lastX = event.getX();
                    this.lastY = event.getY();
                }

                // In select-annotation mode movement past the threshold never drags.
                if(this.cellFragment.getLayoutCellFragment().isSelectAnnotMode())
                    return false;


                int[] abs_view_coords = new int[2];

                // The view's screen position turns raw screen coordinates back into view-local
                // ones for the magnifier.
                view.getLocationOnScreen(abs_view_coords);

                if(this.cellFragment == null || this.cellFragment.getContext() == null)
                    return false;

                //Set magnifyView coordinates
                matrix = this.cellFragment.getImageViewDicom().getImageMatrix();
                values = new float[9];
                matrix.getValues(values);

                //View
                x = event.getX();
                y = event.getY();

                // Only endpoint hits change the geometry; line and label hits are consumed without
                // moving anything.
                if(this.startTouched || this.endTouched)
                {
                    // The distance label is hidden while dragging and shown again on release
                    // unless the segment belongs to a protractor.
                    this.segmentView.setDisplayDistance(false);
                    // Non-null when this segment is part of a protractor; then the magnifier gets
                    // no label and the protractor is redrawn after each move.
                    ProtractorView protractorView = cellFragment.getProtractorViewFromSegment(this.segmentView);

                    if(this.startTouched)
                    {
                        this.segmentView.moveStartView(x, y);
                    }
                    else if(this.endTouched)
                    {
                        this.segmentView.moveView(x, y);
                    }

                    // The screenshot is taken after the endpoint has moved, so the magnifier shows
                    // its new position; one is taken on every drag move.
                    Bitmap bmp = Screenshot.takescreenshot(this.cellFragment.getConstraintLayoutCell());
                    // The first drag move creates the magnifier at the touch point and sets its
                    // mapping from the image matrix and image size; later moves only reposition
                    // it.
                    if(this.cellFragment.getLayoutCellFragment().getMagnifyView() == null)
                    {
                        this.cellFragment.getLayoutCellFragment().setMagnifyView(
                                new MagnifyView(this.cellFragment.getContext(), event.getX(), event.getY(), bmp, this.segmentView.colorId));

                        if(isDicomMode && !this.cellFragment.isMprMode()) {
                            this.cellFragment.getLayoutCellFragment().getMagnifyView().setMMDraw(matrix, 0, 0, dicomFile.width, dicomFile.height);
                        }
                        else {
                            this.cellFragment.getLayoutCellFragment().getMagnifyView().setMMDraw(matrix, 0, 0, this.cellFragment.getImageBitmap().getWidth(), this.cellFragment.getImageBitmap().getHeight());
                        }

                        this.cellFragment.displayMagnify(this.cellFragment.getImageViewDicom().getLayoutParams());

                    }
                    else
                    {
                        if(protractorView == null) {
                            //Display magnifier loop
                            if (this.segmentView.pxMode) {
                                // In pixel mode the label truncates the distance to whole pixels,
                                // so 12.9 shows as "12 px"; otherwise the distance is treated as
                                // millimetres and formatted by Utils.
                                this.cellFragment.getLayoutCellFragment().getMagnifyView().moveView(event.getRawX() - abs_view_coords[0], event.getRawY() - abs_view_coords[1], bmp, String.format(Locale.ENGLISH, "%d px", this.segmentView.getDistance().intValue()), this.segmentView.colorId);
                            } else {
                                this.cellFragment.getLayoutCellFragment().getMagnifyView().moveView(event.getRawX() - abs_view_coords[0], event.getRawY() - abs_view_coords[1], bmp, Utils.getDistanceWithUnitFromMillimeters(this.segmentView.getDistance()), this.segmentView.colorId);
                            }
                        }
                        else
                        {
                            this.cellFragment.getLayoutCellFragment().getMagnifyView().moveView(event.getRawX() - abs_view_coords[0], event.getRawY() - abs_view_coords[1], bmp, null, this.segmentView.colorId);
                        }
                    }

                    if(protractorView != null)
                    {
                        protractorView.invalidate();
                    }

                    res = true;
                }
                else if(this.textTouched)
                {
                    res = true;
                }
                else if(this.lineTouched)
                {
                    res = true;
                }
                break;

            case MotionEvent.ACTION_CANCEL:
            case MotionEvent.ACTION_UP:
                // Up and cancel always drop the pending long press and clear lastX/lastY, so the
                // next gesture measures its threshold from its own first move.
                this.cellFragment.getLongPressHandler().removeCallbacks(this.cellFragment.getLongPressRunnable());
                this.lastX = null;
                this.lastY = null;

                // Each branch resets all four flags; the result is true only when the gesture had
                // hit the segment.
                if(this.startTouched || this.endTouched)
                {

                    // The drawing flag is cleared only after an endpoint drag.
                    this.cellFragment.setDrawingSegment(false);

                    if(this.cellFragment.getLayoutCellFragment().getMagnifyView() != null)
                    {
                        this.cellFragment.getLayoutCellFragment().getMagnifyView().setLabel(null);
                    }
                    //Hide magnify loop
                    this.cellFragment.getLayoutCellFragment().removeMagnifyView();

                    ProtractorView protractorViewHere = this.cellFragment.getProtractorViewFromSegment(this.segmentView);
                    if(protractorViewHere == null)
                    {
                        this.segmentView.setDisplayDistance(true);
                    }

                    this.startTouched = false;
                    this.endTouched = false;
                    this.lineTouched = false;
                    this.textTouched = false;

                    res = true;
                }
                else if(this.lineTouched || this.textTouched)
                {
                    this.startTouched = false;
                    this.endTouched = false;
                    this.lineTouched = false;
                    this.textTouched = false;
                    res = true;
                }
                else
                {
                    this.startTouched = false;
                    this.endTouched = false;
                    this.lineTouched = false;
                    this.textTouched = false;
                    res = false;
                }
                break;
        }

        return res;
    }
}
