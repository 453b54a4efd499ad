/*
 * Lets the user draw a protractor on the image cell as two arrow-ended segments, each set by two
 * touches: the first fixes or drags the start point, the next the end point. Progress is kept in
 * the fragment's PTouchState, which runs SEG1_START, SEG1_END, SEG2_START, SEG2_END and back,
 * moving one step on each ACTION_UP while a drawing is in progress. Each event first rebuilds the
 * working DICOMFile, which in MPR mode is a fresh copy made from the MPR series annotations, and
 * then looks up the segment to edit in the last protractor of that file. A magnifier built from a
 * screenshot of the cell follows the finger during the gesture and is removed on release.
 */
package com.ixrivan.imaiosecaseviewerandroid.cell.listener;

import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.util.Log;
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

import java.util.ArrayList;
import java.util.List;

/**
 * Meant to be set as the touch listener of the image cell while the protractor tool is active;
 * every event is checked against the fragment's selected tool.
 */
public class ProtractorUtilTouchListener implements View.OnTouchListener {

    /**
     * Holds the drawing state this listener reads and writes: PTouchState, the drawing-segment
     * flag, the current segment color and the magnifier holder.
     */
    private CellFragment cellFragment;

    public ProtractorUtilTouchListener(CellFragment cellFragment) {
        this.cellFragment = cellFragment;
    }

    /**
     * Returns true only on an ACTION_UP that moves the protractor state on; every other path
     * returns false.
     */
    @Override
    public boolean onTouch(View view, MotionEvent motionEvent) {
        // Multi-touch gestures, a missing fragment, layout or context, annotation-selection mode,
        // another selected tool and double touches are all left to other handlers by returning
        // false.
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

        if (!(cellFragment.getSelectedUtil().intValue() == SwitchUtilsElements.PROTRACTOR.getId())) {
            return false;
        }

        if (cellFragment.isDoubleTouch())
            return false;

        // GET CURRENT FILE INFO (BITMAP, OR DICOM PARAMETERS)
        boolean isToBeCalibrated = false;
        // A DICOM file or any MPR view has a pixel spacing, so segments measure in calibrated
        // units; a plain bitmap outside MPR mode does not.
        DICOMFile currentFile = cellFragment.getCurrentFile();
        if(cellFragment.isMprMode() || currentFile.isDICOM) {
            isToBeCalibrated = true;
        }

        // In MPR mode the annotations live on the MPR series, so a temporary DICOMFile is built on
        // each event from the series spacing, the series size and the protractors and segments
        // among those annotations, in list order.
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

            // These lists are new on each call, so anything added to them is lost after this
            // event; that is why new protractors are also added to the MPR series below.
            currentFile = new DICOMFile(SerieController.getInstance().getPs(cellFragment.getMprSerie()),currentSerie.width,currentSerie.height,protractorViews,segmentViews);
        }

        switch (motionEvent.getActionMasked()) {

            case MotionEvent.ACTION_DOWN:
                Log.d("TAGTAG", "CELL FRAG PRO STATE : " + cellFragment.getState());

                // The first segment color is the one after the cell's border color, so the drawing
                // stands out against the border.
                if(cellFragment.getColorSegmentId() == null) {
                    cellFragment.setColorSegmentId(SegmentColors.getNextColor(cellFragment.getBorderColorId()).colorId);
                }

                Matrix matrix = cellFragment.getImageViewDicom().getImageMatrix();
                float[] values = new float[9];
                matrix.getValues(values);

                float newX = motionEvent.getX();
                float newY = motionEvent.getY();

                // SEG1_START always starts a new segment. SEG1_END reuses segment 1 of the newest
                // protractor and SEG2 states reuse segment 2. With no protractor in a later state,
                // the touch is ignored.
                SegmentView segmentViewSelected = null;
                if(cellFragment.getState() == CellFragment.PTouchState.SEG1_START) {
                    cellFragment.setDrawingSegment(true);
                } else if(cellFragment.getState() == CellFragment.PTouchState.SEG1_END) {
                    if(currentFile.protractorViews != null && !currentFile.protractorViews.isEmpty()) {
                        ProtractorView protractorViewSelected = currentFile.protractorViews.get(currentFile.protractorViews.size()-1);
                        segmentViewSelected = protractorViewSelected.segmentView1;
                    } else {
                        return false;
                    }
                } else if(cellFragment.getState() == CellFragment.PTouchState.SEG2_START || cellFragment.getState() == CellFragment.PTouchState.SEG2_END) {
                    if(currentFile.protractorViews != null && !currentFile.protractorViews.isEmpty()) {
                        ProtractorView protractorViewSelected = currentFile.protractorViews.get(currentFile.protractorViews.size()-1);
                        segmentViewSelected = protractorViewSelected.segmentView2;
                    } else {
                        return false;
                    }
                }

                // Reached in SEG1_START, and in SEG2_START while the newest protractor has no
                // second segment yet; the new segment starts at the touch point with an arrow end.
                if (segmentViewSelected == null) {
                    segmentViewSelected = new SegmentView(cellFragment.getContext(), newX, newY, cellFragment.getColorSegmentId(), !isToBeCalibrated, matrix, currentFile.ps, SegmentView.SegmentViewEndForm.ARROW);

                    // Drawing bounds are the DICOM pixel size for calibrated single files,
                    // otherwise the displayed bitmap size, which also covers MPR slices.
                    if(isToBeCalibrated && !cellFragment.isMprMode()) {
                        segmentViewSelected.setMMDraw(0, 0, currentFile.width, currentFile.height);
                    } else {
                        segmentViewSelected.setMMDraw(0, 0, cellFragment.getImageBitmap().getWidth(), cellFragment.getImageBitmap().getHeight());
                    }

                    // Copying the image view's layout params keeps the overlay aligned with the
                    // image, so the image matrix maps its points correctly.
                    segmentViewSelected.setLayoutParams(cellFragment.getImageViewDicom().getLayoutParams());

                    cellFragment.getConstraintLayoutCell().addView(segmentViewSelected);

                    // The segment gets its own listener so it can be picked and edited later,
                    // apart from this drawing flow.
                    segmentViewSelected.setOnTouchListener(new SegmentTouchListener(cellFragment, segmentViewSelected));

                } else {
                    // An existing segment has its end point moved to the touch, which is how the
                    // second tap of each segment sets the end.
                    segmentViewSelected.moveView(newX, newY);
                }

                Bitmap bitmap;
                // The magnifier is created only once per gesture; the move handler reuses it and
                // feeds it new screenshots.
                if (cellFragment.getLayoutCellFragment().getMagnifyView() == null) {
                    bitmap = Screenshot.takescreenshot(cellFragment.getConstraintLayoutCell());

                    cellFragment.getLayoutCellFragment().setMagnifyView(new MagnifyView(cellFragment.getContext(), motionEvent.getX(), motionEvent.getY(), bitmap, cellFragment.getColorSegmentId()));
                    if(isToBeCalibrated && !cellFragment.isMprMode()) {
                        cellFragment.getLayoutCellFragment().getMagnifyView().setMMDraw(matrix, 0, 0, currentFile.width,currentFile.height);
                    } else {
                        cellFragment.getLayoutCellFragment().getMagnifyView().setMMDraw(matrix, 0,0, cellFragment.getImageBitmap().getWidth(), cellFragment.getImageBitmap().getHeight());
                    }

                    cellFragment.displayMagnify(cellFragment.getImageViewDicom().getLayoutParams());
                }

                // first segment of a new protractor: create the protractor around it
                if(cellFragment.getState() == CellFragment.PTouchState.SEG1_START) {
                    // The protractor is built around the first segment with the current image
                    // matrix, so segment 2 is attached to it later through setSegmentView2.
                    ProtractorView protractorView = new ProtractorView(cellFragment.getContext(), segmentViewSelected, cellFragment.getImageViewDicom().getImageMatrix());
                    protractorView.setOnTouchListener(new ProtractorTouchListener(cellFragment, protractorView));
                    // The newest protractor is always the last list element, which every later
                    // state relies on to find the one being drawn.
                    currentFile.protractorViews.add(protractorView);
                    if(cellFragment.isMprMode()) {
                        // Needed because in MPR mode currentFile is a temporary copy and the
                        // series is where the annotation is kept.
                        cellFragment.getMprSerie().addAnnotation(protractorView);
                    }
                    cellFragment.getConstraintLayoutCell().addView(protractorView, cellFragment.getImageViewDicom().getLayoutParams());
                } else if(cellFragment.getState() == CellFragment.PTouchState.SEG1_END) {
                    // Repeats the earlier check; a state that expects an existing protractor drops
                    // the touch if none is found.
                    if(currentFile.protractorViews == null || currentFile.protractorViews.isEmpty()) {
                        return false;
                    }
                    currentFile.protractorViews.get(currentFile.protractorViews.size()-1).setSegmentView1(segmentViewSelected);
                } else if((cellFragment.getState() == CellFragment.PTouchState.SEG2_START || cellFragment.getState() == CellFragment.PTouchState.SEG2_END)
                        && currentFile.protractorViews != null && !currentFile.protractorViews.isEmpty()) {
                    currentFile.protractorViews.get(currentFile.protractorViews.size()-1).setSegmentView2(segmentViewSelected);
                }
                break;

            case MotionEvent.ACTION_MOVE:
                matrix = cellFragment.getImageViewDicom().getImageMatrix();
                values = new float[9];
                matrix.getValues(values);

                newX = motionEvent.getX();
                newY = motionEvent.getY();

                // Same lookup as on ACTION_DOWN, except SEG1_START also resolves to segment 1,
                // since the down event of that state has already created it.
                segmentViewSelected = null;
                if(cellFragment.getState() == CellFragment.PTouchState.SEG1_START || cellFragment.getState() == CellFragment.PTouchState.SEG1_END) {
                    if(currentFile.protractorViews != null && !currentFile.protractorViews.isEmpty()) {
                        ProtractorView protractorViewSelected = currentFile.protractorViews.get(currentFile.protractorViews.size()-1);
                        segmentViewSelected = protractorViewSelected.segmentView1;
                    } else {
                        return false;
                    }
                } else if(cellFragment.getState() == CellFragment.PTouchState.SEG2_START || cellFragment.getState() == CellFragment.PTouchState.SEG2_END) {
                    if(currentFile.protractorViews != null && !currentFile.protractorViews.isEmpty()) {
                        ProtractorView protractorViewSelected = currentFile.protractorViews.get(currentFile.protractorViews.size()-1);
                        segmentViewSelected = protractorViewSelected.segmentView2;
                    } else {
                        return false;
                    }
                }

                // Covers a move that arrives when the protractor slot is still empty, for example
                // segment 2 of an MPR protractor that was not saved with one.
                if (segmentViewSelected == null) {
                    segmentViewSelected = new SegmentView(cellFragment.getContext(), newX, newY, cellFragment.getColorSegmentId(), !isToBeCalibrated, matrix, currentFile.ps, SegmentView.SegmentViewEndForm.ARROW);

                    if(isToBeCalibrated && !cellFragment.isMprMode()) {
                        segmentViewSelected.setMMDraw(0, 0, currentFile.width, currentFile.height);
                    } else {
                        segmentViewSelected.setMMDraw(0, 0, cellFragment.getImageBitmap().getWidth(), cellFragment.getImageBitmap().getHeight());
                    }

                    segmentViewSelected.setLayoutParams(cellFragment.getImageViewDicom().getLayoutParams());

                    cellFragment.getConstraintLayoutCell().addView(segmentViewSelected);

                    segmentViewSelected.setOnTouchListener(new SegmentTouchListener(cellFragment, segmentViewSelected));

                } else if(cellFragment.getState() == CellFragment.PTouchState.SEG1_START || cellFragment.getState() == CellFragment.PTouchState.SEG2_START) {

                    // In a START state, dragging moves the start point, and the end is set by the
                    // next touch. In an END state, dragging moves the end point.
                    segmentViewSelected.moveStartView(newX, newY);
                } else {
                    segmentViewSelected.moveView(newX, newY);
                }

                // A new screenshot is taken on every move so the magnifier shows the segment at
                // its current position.
                bitmap = Screenshot.takescreenshot(cellFragment.getConstraintLayoutCell());

                // The segment has already moved at this point; only the magnifier update is
                // skipped when no screenshot could be taken.
                if (bitmap == null)
                    return false;

                if (cellFragment.getLayoutCellFragment().getMagnifyView() == null) {
                    cellFragment.getLayoutCellFragment().setMagnifyView(new MagnifyView(cellFragment.getContext(), motionEvent.getX(), motionEvent.getY(), bitmap, cellFragment.getColorSegmentId()));
                    if(isToBeCalibrated && !cellFragment.isMprMode()) {
                        cellFragment.getLayoutCellFragment().getMagnifyView().setMMDraw(matrix, 0, 0, currentFile.width,currentFile.height);
                    } else {
                        cellFragment.getLayoutCellFragment().getMagnifyView().setMMDraw(matrix, 0,0, cellFragment.getImageBitmap().getWidth(), cellFragment.getImageBitmap().getHeight());
                    }

                    cellFragment.displayMagnify(cellFragment.getImageViewDicom().getLayoutParams());
                } else {
                    // No text label is passed, so the protractor magnifier shows only the zoomed
                    // image and the color.
                    cellFragment.getLayoutCellFragment().getMagnifyView().moveView(newX, newY, bitmap, null,cellFragment.getColorSegmentId());
                }

                // Stores the segment back in its protractor slot; this matters when it was just
                // created above, and is harmless when it is the same object.
                if(cellFragment.getState() == CellFragment.PTouchState.SEG1_START || cellFragment.getState() == CellFragment.PTouchState.SEG1_END) {
                    if(currentFile.protractorViews != null && !currentFile.protractorViews.isEmpty()) {
                        currentFile.protractorViews.get(currentFile.protractorViews.size()-1).setSegmentView1(segmentViewSelected);
                    }
                } else if(cellFragment.getState() == CellFragment.PTouchState.SEG2_START || cellFragment.getState() == CellFragment.PTouchState.SEG2_END) {
                    if(currentFile.protractorViews != null && !currentFile.protractorViews.isEmpty()) {
                        currentFile.protractorViews.get(currentFile.protractorViews.size()-1).setSegmentView2(segmentViewSelected);
                    }
                }
                break;

            case MotionEvent.ACTION_UP:
                // The magnifier only lives for one gesture, whatever the state.
                if(cellFragment.getLayoutCellFragment().getMagnifyView() != null) {
                    cellFragment.getLayoutCellFragment().removeMagnifyView();
                }

                // The state moves on only while a protractor is in progress, which ACTION_DOWN in
                // SEG1_START switches on. Example: SEG1_START down/up gives SEG1_END, the next tap
                // gives SEG2_START, then SEG2_END.
                if(cellFragment.isDrawingSegment()) {
                    if(cellFragment.getState() == CellFragment.PTouchState.SEG1_START) {
                        cellFragment.setState(CellFragment.PTouchState.SEG1_END);
                    } else if(cellFragment.getState() == CellFragment.PTouchState.SEG1_END) {
                        cellFragment.setState(CellFragment.PTouchState.SEG2_START);
                    } else if(cellFragment.getState() == CellFragment.PTouchState.SEG2_START) {
                        cellFragment.setState(CellFragment.PTouchState.SEG2_END);
                    } else if(cellFragment.getState() == CellFragment.PTouchState.SEG2_END) {
                        // After the fourth release the protractor is done: the next drawing gets
                        // the following color, drawing stops, and the machine is back at
                        // SEG1_START.
                        cellFragment.setColorSegmentId(SegmentColors.getNextColor(cellFragment.getColorSegmentId()).colorId);
                        cellFragment.setDrawingSegment(false);
                        cellFragment.setState(CellFragment.PTouchState.SEG1_START);
                    }

                    // Consumes the release so nothing else reacts to the tap that finished a step.
                    return true;
                }

                break;
            default:
                break;
        }

        // Down and move events, and a release with no drawing in progress, are not consumed.
        return false;
    }

}
