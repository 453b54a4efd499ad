/*
 * Lets the user draw a ruler segment in two gestures on the image cell. The first gesture creates
 * a segment at the touch point and drags its start; releasing it switches the fragment into
 * drawing mode. The second gesture drags the end point while a magnifier shows the live distance,
 * and releasing it ends drawing, displays the length and moves on to the next color. The segment
 * being edited is always the last one in the working DICOMFile's segment list, which in MPR mode
 * is rebuilt on each event from the MPR series annotations.
 */
package com.ixrivan.imaiosecaseviewerandroid.cell.listener;

import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.view.MotionEvent;
import android.view.View;

import com.ixrivan.imaiosecaseviewerandroid.annotation.AnnotationView;
import com.ixrivan.imaiosecaseviewerandroid.annotation.MagnifyView;
import com.ixrivan.imaiosecaseviewerandroid.annotation.ProtractorView;
import com.ixrivan.imaiosecaseviewerandroid.annotation.SegmentView;
import com.ixrivan.imaiosecaseviewerandroid.cell.CellFragment;
import com.ixrivan.imaiosecaseviewerandroid.cell.SegmentColors;
import com.ixrivan.imaiosecaseviewerandroid.dicom.ClinicalSerie;
import com.ixrivan.imaiosecaseviewerandroid.dicom.DICOMFile;
import com.ixrivan.imaiosecaseviewerandroid.mpr.SerieController;
import com.ixrivan.imaiosecaseviewerandroid.navigation.SwitchUtilsElements;
import com.ixrivan.imaiosecaseviewerandroid.utils.Screenshot;
import com.ixrivan.imaiosecaseviewerandroid.utils.Utils;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/*
* Listener used for the Ruler's tool
* */
public class RulerTouchListener implements View.OnTouchListener {

    /**
     * Supplies the drawing flag, segment color, image view, layout and magnifier holder that these
     * events read and change.
     */
    private CellFragment cellFragment;

    public RulerTouchListener(CellFragment cellFragment) {
        this.cellFragment = cellFragment;
    }

    /**
     * Returns true only for the move that first creates the magnifier; every other event returns
     * false.
     */
    @Override
    public boolean onTouch(View view, MotionEvent motionEvent) {
        if (motionEvent.getPointerCount() > 1)
            return false;

        if (cellFragment == null)
            return false;

        if (cellFragment.getLayoutCellFragment() == null)
            return false;

        if (cellFragment.getLayoutCellFragment().isSelectAnnotMode())
            return false;

        if (cellFragment.getContext() == null)
            return false;

        // Every event is ignored unless the ruler is the selected tool.
        if (!(cellFragment.getSelectedUtil().intValue() == SwitchUtilsElements.RULER.getId())) {
            return false;
        }

        if (cellFragment.isDoubleTouch())
            return false;

        // GET CURRENT FILE INFO (BITMAP, OR DICOM PARAMETERS)
        boolean isToBeCalibrated = false;
        // A DICOM file or any MPR view has a pixel spacing, so the distance is calibrated; a plain
        // bitmap measures in pixels.
        DICOMFile currentFile = cellFragment.getCurrentFile();
        if(cellFragment.isMprMode() || currentFile.isDICOM) {
            isToBeCalibrated = true;
        }

        // In MPR mode the working file is a fresh copy built from the series annotations, so a
        // segment must also be saved to the series to outlive this event.
        if(cellFragment.isMprMode()) {
            ClinicalSerie currentSerie = SerieController.getInstance().serie;
            List<AnnotationView> currentAnnotations = cellFragment.getMprSerie().getAnnotations();
            List<ProtractorView> protractorViews = new ArrayList<>();
            List<SegmentView> segmentViews = new ArrayList<>();
            for (AnnotationView annot: currentAnnotations) {
                if(annot instanceof ProtractorView) {
                    protractorViews.add((ProtractorView) annot);
                }
                if(annot instanceof SegmentView) {
                    segmentViews.add((SegmentView) annot);
                }
            }

            currentFile = new DICOMFile(SerieController.getInstance().getPs(cellFragment.getMprSerie()),currentSerie.width,currentSerie.height,protractorViews,segmentViews);
        }

        switch (motionEvent.getActionMasked()) {

            case MotionEvent.ACTION_DOWN:

                // The first ruler color is the one after the cell border color.
                if(cellFragment.getColorSegmentId() == null) {
                    cellFragment.setColorSegmentId(SegmentColors.getNextColor(cellFragment.getBorderColorId()).colorId);
                }

                // get matrix of an actual imageview
                Matrix matrix = cellFragment.getImageViewDicom().getImageMatrix();
                float[] values = new float[9];
                matrix.getValues(values);

                // get touch positions
                float newX = motionEvent.getX();
                float newY = motionEvent.getY();

                SegmentView segmentViewSelected = null;
                // first touch of a new ruler: create its segment
                if (!cellFragment.isDrawingSegment()) {
                    // Only when no ruler is in progress: a new segment starts at the touch point,
                    // with the flag true just for non-calibrated images.
                    segmentViewSelected = new SegmentView(cellFragment.getContext(), newX, newY, cellFragment.getColorSegmentId(), !isToBeCalibrated, matrix, currentFile.ps);

                    if(isToBeCalibrated && !cellFragment.isMprMode()) {
                        segmentViewSelected.setMMDraw(0, 0, currentFile.width, currentFile.height);
                    } else {
                        segmentViewSelected.setMMDraw(0, 0, cellFragment.getImageBitmap().getWidth(), cellFragment.getImageBitmap().getHeight());
                    }

                    segmentViewSelected.setLayoutParams(cellFragment.getImageViewDicom().getLayoutParams());

                    cellFragment.getConstraintLayoutCell().addView(segmentViewSelected);

                    // Appending makes this segment the last element, which the move and release
                    // handlers take as the active ruler.
                    currentFile.segmentViews.add(segmentViewSelected);

                    if(cellFragment.isMprMode()) {
                        // Required in MPR mode because currentFile.segmentViews is a temporary
                        // list.
                        cellFragment.getMprSerie().addAnnotation(segmentViewSelected);
                    }

                    segmentViewSelected.setOnTouchListener(new SegmentTouchListener(cellFragment, segmentViewSelected));

                }

                Bitmap bitmap;
                // The magnifier is made once per gesture from a screenshot of the cell and reused
                // for later moves.
                if (cellFragment.getLayoutCellFragment().getMagnifyView() == null) {
                    bitmap = Screenshot.takescreenshot(cellFragment.getConstraintLayoutCell());

                    cellFragment.getLayoutCellFragment().setMagnifyView(new MagnifyView(cellFragment.getContext(), motionEvent.getX(), motionEvent.getY(), bitmap, cellFragment.getColorSegmentId()));
                    if(isToBeCalibrated && !cellFragment.isMprMode()) {
                        cellFragment.getLayoutCellFragment().getMagnifyView().setMMDraw(matrix, 0, 0, currentFile.width, currentFile.height);
                    } else {
                        cellFragment.getLayoutCellFragment().getMagnifyView().setMMDraw(matrix, 0,0, cellFragment.getImageBitmap().getWidth(), cellFragment.getImageBitmap().getHeight());
                    }

                    cellFragment.displayMagnify(cellFragment.getImageViewDicom().getLayoutParams());
                }

                // On the second gesture, the end point of the last segment jumps to where the
                // finger lands.
                if(cellFragment.isDrawingSegment()) {
                    segmentViewSelected = null;
                    if(currentFile.segmentViews != null && !currentFile.segmentViews.isEmpty()) {
                        segmentViewSelected = currentFile.segmentViews.get(currentFile.segmentViews.size()-1);
                    }

                    if(segmentViewSelected != null) {
                        segmentViewSelected.moveView(newX, newY);
                    }
                }

                break;

            case MotionEvent.ACTION_MOVE:
                view.getLocationOnScreen(new int[2]);

                if(cellFragment.getColorSegmentId() == null) {
                    cellFragment.setColorSegmentId(SegmentColors.getNextColor(cellFragment.getBorderColorId()).colorId);
                }

                matrix = cellFragment.getImageViewDicom().getImageMatrix();
                values = new float[9];
                matrix.getValues(values);

                newX = motionEvent.getX();
                newY = motionEvent.getY();

                if(cellFragment.getSelectedUtil().intValue() != SwitchUtilsElements.RULER.getId()) {
                    return false;
                }

                SegmentView segmentView = null;
                // An empty or missing list leaves segmentView null, so the code below only updates
                // the magnifier.
                if(currentFile.segmentViews != null && !currentFile.segmentViews.isEmpty()) {
                    segmentView = currentFile.segmentViews.get(currentFile.segmentViews.size()-1);
                }

                // While drawing, the finger drags the end point.
                if (cellFragment.isDrawingSegment() && segmentView != null) {
                    segmentView.moveView(newX, newY);
                }

                // The first move of a gesture without a magnifier creates it and returns at once,
                // so that event does not update the label or the segment's start.
                if (cellFragment.getLayoutCellFragment().getMagnifyView() == null) {
                    bitmap = Screenshot.takescreenshot(cellFragment.getConstraintLayoutCell());

                    cellFragment.getLayoutCellFragment().setMagnifyView(new MagnifyView(cellFragment.getContext(), motionEvent.getX(), motionEvent.getY(), bitmap ,cellFragment.getColorSegmentId()));

                    if(isToBeCalibrated && !cellFragment.isMprMode()) {
                        cellFragment.getLayoutCellFragment().getMagnifyView().setMMDraw(matrix, 0, 0, currentFile.width, currentFile.height);
                    } else {
                        cellFragment.getLayoutCellFragment().getMagnifyView().setMMDraw(matrix, 0,0, cellFragment.getImageBitmap().getWidth(), cellFragment.getImageBitmap().getHeight());
                    }

                    cellFragment.displayMagnify(cellFragment.getImageViewDicom().getLayoutParams());
                    return true;
                } else {
                    bitmap = Screenshot.takescreenshot(cellFragment.getConstraintLayoutCell());

                    if(cellFragment.isDrawingSegment() && segmentView != null) {
                        // Pixel-mode distances are cut to whole pixels, for example 42.7 shows as
                        // "42 px"; otherwise the distance in millimeters is formatted with a unit
                        // by the Utils helper.
                        if(segmentView.pxMode) {
                            cellFragment.getLayoutCellFragment().getMagnifyView().moveView(newX, newY, bitmap, String.format(Locale.ENGLISH, "%d px", segmentView.getDistance().intValue()), null);
                        } else {
                            cellFragment.getLayoutCellFragment().getMagnifyView().moveView(newX, newY, bitmap, Utils.getDistanceWithUnitFromMillimeters(segmentView.getDistance()), null);
                        }
                    } else {
                        // Before drawing starts, the finger drags the start point of the newest
                        // segment and the magnifier shows no label.
                        cellFragment.getLayoutCellFragment().getMagnifyView().moveView(newX, newY, bitmap, null, null);
                        if(segmentView != null) {
                            segmentView.moveStartView(newX, newY);
                        }
                    }
                }
                break;

            // A cancel ends the gesture the same way as a release.
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                if(cellFragment.getSelectedUtil().intValue() != SwitchUtilsElements.RULER.getId()) {
                    return false;
                }

                if(cellFragment.getLayoutCellFragment().getMagnifyView() != null) {

                    // The flag changes only if the gesture showed a magnifier. Ending the second
                    // gesture finishes the ruler and shows its length; ending the first turns on
                    // drawing so the next touch sets the end point.
                    if (cellFragment.isDrawingSegment()) {
                        cellFragment.setDrawingSegment(false);
                        cellFragment.setColorSegmentId(SegmentColors.getNextColor(cellFragment.getColorSegmentId()).colorId);
                        segmentView = null;

                        if(currentFile.segmentViews != null && !currentFile.segmentViews.isEmpty()) {
                            segmentView = currentFile.segmentViews.get(currentFile.segmentViews.size()-1);
                        }

                        if (segmentView != null) {
                            segmentView.setDisplayDistance(true);
                        }
                    } else {
                        cellFragment.setDrawingSegment(true);
                    }
                    cellFragment.getLayoutCellFragment().removeMagnifyView();
                }
                break;
            default:
                break;
        }

        // No path of the release or the down event consumes the event.
        return false;
    }
}
