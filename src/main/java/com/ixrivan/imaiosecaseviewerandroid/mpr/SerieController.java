/*
 * Keeps one shared controller that turns a loaded clinical series into three reformatted views and
 * renders them. initController builds the three MPRSerie views and matches the series' orientation
 * against each MPRIndex plane. For each view it sets the plane the files were taken in, a middle
 * start index, an index limit, and the rotation and mirroring to show. getImage and getPs map each
 * view's original plane and shown axis to a whole slice, a row or a column cut, and read the
 * series in the serie field, which setSerie fills and initController does not. deleteChunks
 * empties the app cache directory.
 */
package com.ixrivan.imaiosecaseviewerandroid.mpr;

import android.content.Context;
import android.graphics.Bitmap;
import android.util.Log;

import com.ixrivan.imaiosecaseviewerandroid.crossRef.ImageOrientationPatient;
import com.ixrivan.imaiosecaseviewerandroid.crossRef.Vector2;
import com.ixrivan.imaiosecaseviewerandroid.dicom.ClinicalSerie;
import com.ixrivan.imaiosecaseviewerandroid.utils.ViewerException;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public final class SerieController {

    /**
     * Read by getImage and getPs; initController uses its own argument and does not store it here,
     * so setSerie (or direct assignment) must supply it before rendering.
     */
    public ClinicalSerie serie;
    /**
     * Null until initController runs; afterwards holds three views at list positions 0, 1 and 2,
     * whose axes are set to axial, sagittal and coronal in that order. Each initController call
     * replaces the list.
     */
    private List<MPRSerie> mprSeries;
    /**
     * volatile so the double-checked lock in getInstance publishes a fully built instance to other
     * threads.
     */
    private static volatile SerieController instance;

    private SerieController() {}

    /**
     * Creates the instance on first call; the second null check inside the lock stops two threads
     * that both passed the first check from creating two.
     */
    public static final SerieController getInstance() {
        if (instance == null) {
            synchronized (SerieController.class) {
                if (instance == null)
                    instance = new SerieController();
            }
        }

        return instance;
    }

    /**
     * Must run before getMprSerie returns any view; a second call discards the previous views
     * together with their indexes, rotation and mirroring.
     */
    public void initController(ClinicalSerie serie){
        this.mprSeries = new ArrayList<>(3);
        MPRSerie s0 = new MPRSerie(0);
        mprSeries.add(0, s0);

        MPRSerie s1 = new MPRSerie(1);
        mprSeries.add(1, s1);

        MPRSerie s2 = new MPRSerie(2);
        mprSeries.add(2, s2);

        ImageOrientationPatient iop = serie.iop;
        // Sizes in the series' own layout: file count, then width, then height. For example, 120
        // files of 512 by 384 give {120, 512, 384}.
        int[] dimensions = new int[]{ serie.fileList.size(), serie.width,  serie.height };

        mprSeries.get(0).setAxeIndex(MPRIndex.AXIAL.getId());
        mprSeries.get(1).setAxeIndex(MPRIndex.SAGITTAL.getId());
        mprSeries.get(2).setAxeIndex(MPRIndex.CORONAL.getId());

        // The first matching plane wins; an orientation that matches none falls through to the
        // axial setup in the final branch. Matching uses ImageOrientationPatient.equals.
        if (iop.equals(MPRIndex.AXIAL.getIop())) {
            Log.d("DEBUG", "axial iop");

            mprSeries.get(0).setOriginalPlanIndex(MPRIndex.AXIAL.getId());
            mprSeries.get(1).setOriginalPlanIndex(MPRIndex.AXIAL.getId());
            mprSeries.get(2).setOriginalPlanIndex(MPRIndex.AXIAL.getId());

            // Each view starts one below half: with {120, 512, 384} the axial view starts at 59,
            // sagittal at 255 and coronal at 191. A dimension of 1 gives -1, which getImage raises
            // to 0.
            mprSeries.get(0).setCurrentIndex(((dimensions[0] / 2) -1));
            mprSeries.get(1).setCurrentIndex(((dimensions[1] / 2) -1));
            mprSeries.get(2).setCurrentIndex(((dimensions[2] / 2) -1));

            // Each limit is the count along the direction that view steps through: file count for
            // whole images, width for column cuts (sagittal here), height for row cuts (coronal
            // here).
            mprSeries.get(0).setMaxIndex(dimensions[0]);
            mprSeries.get(1).setMaxIndex(dimensions[1]);
            mprSeries.get(2).setMaxIndex(dimensions[2]);

            // Rotation and mirroring are set here only for the two cut views, and depend on the
            // series' ordered flag.
            if (serie.ordered){
                mprSeries.get(1).setRotationDegree(90.0f);
                mprSeries.get(2).setRotationDegree(90.0f);

                mprSeries.get(1).setIsMirrored(true);
                mprSeries.get(2).setIsMirrored(true);
            } else {
                mprSeries.get(1).setRotationDegree(-90.0f);
                mprSeries.get(2).setRotationDegree(-90.0f);
            }
        } else if (iop.equals(MPRIndex.SAGITTAL.getIop())) {
            Log.d("DEBUG", "sagittal iop");

            mprSeries.get(0).setOriginalPlanIndex(MPRIndex.SAGITTAL.getId());
            mprSeries.get(1).setOriginalPlanIndex(MPRIndex.SAGITTAL.getId());
            mprSeries.get(2).setOriginalPlanIndex(MPRIndex.SAGITTAL.getId());

            // For a sagittal original the views map around: axial cuts rows so it steps through
            // height, sagittal shows whole files, coronal cuts columns so it steps through width.
            mprSeries.get(0).setCurrentIndex(((dimensions[2] / 2) -1));
            mprSeries.get(1).setCurrentIndex(((dimensions[0] / 2) -1));
            mprSeries.get(2).setCurrentIndex(((dimensions[1] / 2) -1));

            mprSeries.get(0).setMaxIndex(dimensions[2]);
            mprSeries.get(1).setMaxIndex(dimensions[0]);
            mprSeries.get(2).setMaxIndex(dimensions[1]);

            // Only unordered sagittal series get any display change: axial and coronal views are
            // mirrored, and no rotation is set in this branch.
            if (!serie.ordered){
                mprSeries.get(0).setIsMirrored(true);
                mprSeries.get(2).setIsMirrored(true);
            }

        } else if (iop.equals(MPRIndex.CORONAL.getIop())) {
            Log.d("DEBUG", "coronal iop");

            mprSeries.get(0).setOriginalPlanIndex(MPRIndex.CORONAL.getId());
            mprSeries.get(1).setOriginalPlanIndex(MPRIndex.CORONAL.getId());
            mprSeries.get(2).setOriginalPlanIndex(MPRIndex.CORONAL.getId());

            // For a coronal original, axial cuts rows (height), sagittal cuts columns (width) and
            // coronal shows whole files.
            mprSeries.get(0).setCurrentIndex(((dimensions[2] / 2) -1));
            mprSeries.get(1).setCurrentIndex(((dimensions[1] / 2) -1));
            mprSeries.get(2).setCurrentIndex(((dimensions[0] / 2) -1));

            mprSeries.get(0).setMaxIndex(dimensions[2]);
            mprSeries.get(1).setMaxIndex(dimensions[1]);
            mprSeries.get(2).setMaxIndex(dimensions[0]);

            // Both arms rotate the axial view by 90 and mirror it; only the ordered arm also sets
            // the sagittal view's mirroring to false.
            if (serie.ordered){
                mprSeries.get(0).setRotationDegree(90.0f);

                mprSeries.get(0).setIsMirrored(true);
                mprSeries.get(1).setIsMirrored(false);
            } else {
                mprSeries.get(0).setRotationDegree(90.0f);
                mprSeries.get(0).setIsMirrored(true);
            }
        } else if(iop.equals(MPRIndex.PRONE.getIop())){
            Log.d("DEBUG", "PRONE IOP");

            // Prone is kept as its own original plane; getSliceOrientation treats it like axial,
            // so indexes and limits follow the axial layout.
            mprSeries.get(0).setOriginalPlanIndex(MPRIndex.PRONE.getId());
            mprSeries.get(1).setOriginalPlanIndex(MPRIndex.PRONE.getId());
            mprSeries.get(2).setOriginalPlanIndex(MPRIndex.PRONE.getId());

            mprSeries.get(0).setCurrentIndex(((dimensions[0] / 2) -1));
            mprSeries.get(1).setCurrentIndex(((dimensions[1] / 2) -1));
            mprSeries.get(2).setCurrentIndex(((dimensions[2] / 2) -1));

            mprSeries.get(0).setMaxIndex(dimensions[0]);
            mprSeries.get(1).setMaxIndex(dimensions[1]);
            mprSeries.get(2).setMaxIndex(dimensions[2]);

            if (serie.ordered){
                mprSeries.get(1).setRotationDegree(90.0f);
                mprSeries.get(2).setRotationDegree(90.0f);
            } else {
                // Unordered prone series rotate and mirror only the coronal view.
                mprSeries.get(2).setRotationDegree(-90.0f);
                mprSeries.get(2).setIsMirrored(true);
            }
        } else {
            Log.d("DEBUG", "ORIENTATION NOT FOUND SWITCH TO axial");

            // Unknown orientation is laid out as axial, but when unordered both cut views get +90
            // with mirroring, unlike the axial branch's -90 without it.
            mprSeries.get(0).setOriginalPlanIndex(MPRIndex.AXIAL.getId());
            mprSeries.get(1).setOriginalPlanIndex(MPRIndex.AXIAL.getId());
            mprSeries.get(2).setOriginalPlanIndex(MPRIndex.AXIAL.getId());

            mprSeries.get(0).setCurrentIndex(((dimensions[0] / 2) -1));
            mprSeries.get(1).setCurrentIndex(((dimensions[1] / 2) -1));
            mprSeries.get(2).setCurrentIndex(((dimensions[2] / 2) -1));

            mprSeries.get(0).setMaxIndex(dimensions[0]);
            mprSeries.get(1).setMaxIndex(dimensions[1]);
            mprSeries.get(2).setMaxIndex(dimensions[2]);

            if (serie.ordered){
                mprSeries.get(1).setRotationDegree(90.0f);
                mprSeries.get(2).setRotationDegree(90.0f);
            } else {
                mprSeries.get(1).setRotationDegree(90.0f);
                mprSeries.get(1).setIsMirrored(true);
                mprSeries.get(2).setRotationDegree(90.0f);
                mprSeries.get(2).setIsMirrored(true);
            }
        }
    }

    /**
     * Linear search by axis id, so MPRIndex.AXIAL returns the view at position 0; null before
     * initController or for an index none of the three views carries.
     */
    public MPRSerie getMprSerie(MPRIndex index) {
        if (mprSeries == null)
            return null;

        for (MPRSerie serie: mprSeries) {
            if (serie.getAxeIndex() == index.getId())
                return serie;
        }

        return null;
    }

    public void setSerie(ClinicalSerie serie) {
        this.serie = serie;
    }

    /**
     * Renders the view's current position into the given bitmap through the series, passing wc,
     * ww, inverse and context straight through.
     */
    public Bitmap getImage(MPRSerie mprSerie, Bitmap image, int wc, int ww, Context context, boolean inverse) throws ViewerException {
        int slice = mprSerie.getCurrentIndex();
        int maxIndex = mprSerie.getMaxIndex();

        // Clamps to [0, maxIndex - 1]: -1 becomes 0, and 512 with a limit of 512 becomes 511. With
        // a limit of 0 the two steps leave -1.
        if(slice < 0)
            slice = 0;

        if (slice >= maxIndex)
            slice = maxIndex -1;

        // A plane pair that getSliceOrientation does not match yields null, and the incoming
        // bitmap is returned untouched.
        SerieController.SliceOrientation sliceOrientation = getSliceOrientation(MPRIndex.getById(mprSerie.getOriginalPlanIndex()), MPRIndex.getById(mprSerie.getAxeIndex()));
        if (sliceOrientation == null)
            return image;

        // default shares the SLICE path.
        switch (sliceOrientation) {
            case SLICE:
            default:
                return serie.getSlice(context, slice, image, wc, ww, inverse);
            case ROW:
                return serie.getRow(context, slice, image, wc, ww, inverse);
            case COLUMN:
                return serie.getColumn(context, slice, image, wc, ww, inverse);
        }
    }

    /**
     * Spacing in mm along the view's bitmap axes: the pixel spacing for whole slices, otherwise
     * the slice spacing along x and, along y, that of the row (a pixel per column) or the column
     * (a pixel per row) that is cut.
     */
    public Vector2 getPs(MPRSerie mprSerie) {
        SliceOrientation sliceOrientation = getSliceOrientation(MPRIndex.getById(mprSerie.getOriginalPlanIndex()), MPRIndex.getById(mprSerie.getAxeIndex()));
        // With ps (0.5, 0.7) and sliceSpacing 3, a row cut gives (3, 0.5) and a column cut (3,
        // 0.7); a null ps is returned as is before any of its fields are read.
        if (serie.ps == null || sliceOrientation == null || sliceOrientation == SliceOrientation.SLICE)
            return serie.ps;
        return new Vector2(serie.sliceSpacing, sliceOrientation == SliceOrientation.ROW ? serie.ps.x : serie.ps.y);
    }

    /**
     * Which cut of the stored volume a view shows: whole stored images, one row from each, or one
     * column from each.
     */
    private enum SliceOrientation {
        SLICE, ROW, COLUMN
    }

    private SliceOrientation getSliceOrientation(MPRIndex originalPlan, MPRIndex axeIndex) {
        // prone = same axial
        if (axeIndex == MPRIndex.AXIAL && originalPlan == MPRIndex.PRONE)
            return SliceOrientation.SLICE;

        // A view whose axis is the acquisition plane shows the stored images whole.
        if (axeIndex == originalPlan)
            return SliceOrientation.SLICE;

        // Cross-plane pairs; any pair not listed drops out to the null return, which getImage and
        // getPs both treat as no cut.
        switch (originalPlan) {
            case AXIAL:
            case PRONE:
                if (axeIndex == MPRIndex.SAGITTAL)
                    return SliceOrientation.COLUMN;
                else if (axeIndex == MPRIndex.CORONAL)
                    return SliceOrientation.ROW;
                break;
            case SAGITTAL:
                if (axeIndex == MPRIndex.AXIAL || axeIndex == MPRIndex.PRONE)
                    return SliceOrientation.ROW;
                else if (axeIndex == MPRIndex.CORONAL)
                    return SliceOrientation.COLUMN;
                break;
            case CORONAL:
                if (axeIndex == MPRIndex.AXIAL || axeIndex == MPRIndex.PRONE)
                    return SliceOrientation.ROW;
                else if (axeIndex == MPRIndex.SAGITTAL)
                    return SliceOrientation.COLUMN;
                break;
        }

        return null;
    }

    /**
     * Deletes each entry directly inside the app cache directory and ignores each result;
     * listFiles gives null when the directory cannot be listed, and File.delete leaves a directory
     * that still has content.
     */
    public void deleteChunks(Context context) {
        File[] files = context.getCacheDir().listFiles();

        if (files != null)
            for (File file : files)
                file.delete();
    }
}
