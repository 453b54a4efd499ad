/*
 * Works out where the planes of other images cut the current image and builds the drawable paths
 * for those cross-reference lines. For ordinary images, getNormalCrossRefData gives each selected
 * file's crossing line as a point and direction in the current file's plane coordinates, using
 * transform, which solves a small linear system with gauss. getPathWithIntersections later turns
 * one such line into pixels and leaves gaps where the other lines cross it. For MPR views,
 * getMPRCrossReference places a constant-x and a constant-y line at slice fractions of the volume,
 * picks which to show through getIndexDisplayed and setWidthHeightVisibility, and maps the paths
 * to view coordinates with the image matrix. All methods are static and keep no state between
 * calls.
 */
package com.ixrivan.imaiosecaseviewerandroid.crossRef;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.graphics.Path;
import android.widget.ImageView;

import com.ixrivan.imaiosecaseviewerandroid.cell.CellFragment;
import com.ixrivan.imaiosecaseviewerandroid.cell.LayoutCellFragment;
import com.ixrivan.imaiosecaseviewerandroid.cell.LayoutSelection;
import com.ixrivan.imaiosecaseviewerandroid.dicom.ClinicalSerie;
import com.ixrivan.imaiosecaseviewerandroid.dicom.DICOMFile;
import com.ixrivan.imaiosecaseviewerandroid.mpr.MPRCrossRefData;
import com.ixrivan.imaiosecaseviewerandroid.mpr.MPRIndex;
import com.ixrivan.imaiosecaseviewerandroid.mpr.MPRSerie;
import com.ixrivan.imaiosecaseviewerandroid.utils.Line;
import com.ixrivan.imaiosecaseviewerandroid.utils.Point;
import com.ixrivan.imaiosecaseviewerandroid.utils.Utils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public class CrossRefDataHelper {

    /**
     * Returns one entry for each selected file whose plane crosses aFile's plane: a point on the
     * crossing line, its direction in aFile's plane coordinates, that file's border color,
     * aFile.ps and the file's serie id. It returns an empty list when aFile is null or the layout
     * shows one cell. It returns null when aFile or any selected file cannot cross-reference, when
     * selectedFiles is null or empty, or when an entry is null, and those null cases drop any
     * lines already collected.
     */
    public static List<IMNormalCrossRefData> getNormalCrossRefData(DICOMFile aFile, LayoutSelection aLayoutSelection, List<DICOMFile> selectedFiles) {

        if (aFile == null) {
            return new ArrayList<>();
        }

        List<IMNormalCrossRefData> normalCrossRefData = new ArrayList<>();

        if (aLayoutSelection == LayoutSelection.LAYOUT_ONE) {
            return normalCrossRefData;
        }

        if (!aFile.canFileCrossRef()) {
            return null;
        }

        // Calculate the representation of the file
        Vector3 a = aFile.getVoxelCoord(0, 0);
        // The plane uses the voxel at (0,0) as origin, dv from getNormVector toward voxel (0,1)
        // and dh toward voxel (1,0); transform later expresses 3D points as multiples of dh and
        // dv.
        Vector3 b = aFile.getVoxelCoord(0, 1);
        Vector3 c = aFile.getVoxelCoord(1, 0);
        Vector3 dv = aFile.getNormVector(a, b);
        Vector3 dh = aFile.getNormVector(a, c);
        IMPlaneRepresentation fileRep = new IMPlaneRepresentation(a, dh, dv);

        // This check runs after fileRep is built, so aFile's plane is computed even when there is
        // nothing to compare it with.
        if (selectedFiles == null || selectedFiles.isEmpty()) {
            return null;
        }

        for (int i = 0; i < selectedFiles.size(); i++) {
            DICOMFile selFile = selectedFiles.get(i);


            if (selFile == null) {
                return null;
            }

            if (!selFile.canFileCrossRef()) {
                return null;
            }

            // A file is never compared with itself (matched by fileName) or with a file from
            // another study; both cases skip to the next file instead of ending the call.
            if (selFile.fileName.equals(aFile.fileName)) {
                continue;
            }

            if (!selFile.studyInstanceUID.equals(aFile.studyInstanceUID)) {
                continue;
            }

            // Calculate the representation of the file
            a = selFile.getVoxelCoord(0, 0);
            b = selFile.getVoxelCoord(0, 1);
            c = selFile.getVoxelCoord(1, 0);
            dv = selFile.getNormVector(a, b);
            dh = selFile.getNormVector(a, c);
            IMPlaneRepresentation selFileRep = new IMPlaneRepresentation(a, dh, dv);

            // Direction of the intersection line of both planes
            Vector3 c_normal = fileRep.normal.cross(selFileRep.normal);


            // Normals whose cross product has a magnitude of at most 0.001 count as parallel. For
            // example, (0,0,1) and (0,0.0005,1) give (-0.0005,0,0), of length 0.0005, so no line
            // is produced.
            double threshold = 0.001;
            boolean isZeroCrossProduct = (c_normal.magnitude() <= threshold) && (c_normal.magnitude() >= -threshold);

            // Parallel planes do not intersect
            if (isZeroCrossProduct) {
                continue;
            }
            // poi is a 3D point on the crossing line, built from both normals and both plane
            // offsets.
            Vector3 poi = calcPointOfIntersection(c_normal, fileRep, selFileRep);

            // In point mode transform subtracts fileRep's origin first; the direction goes through
            // vector mode, which skips that subtraction because moving the origin does not change
            // a direction, and only its x and y are kept.
            CustomPoint customPoint = new CustomPoint(transform(fileRep, poi, false));
            CustomPoint vectorPoint = new CustomPoint(transform(fileRep, c_normal, true));
            Vector2 vector = new Vector2(vectorPoint.getX(), vectorPoint.getY());

            // Both the point and the vector are in aFile's plane, so aFile.ps rather than
            // selFile.ps is stored with the entry.
            normalCrossRefData.add(new IMNormalCrossRefData(customPoint, vector, selFile.borderColorCell, aFile.ps, selFile.serieId ));
        }

        return  normalCrossRefData;
    }

    /**
     * Returns {width, height} visibility for the two MPR lines, given the plane shown in the cell
     * (aCurrentIndex), the series' original plane (aIndex) and the planes shown across the layout.
     * Flags only ever turn on, so the incoming widthVisible and heightVisible act as defaults.
     * Example: current AXIAL, original AXIAL and displayed [AXIAL, CORONAL] set only the height
     * flag and return {false, true}.
     */
    public static boolean[] setWidthHeightVisibility(List<MPRIndex> indexDisplayed, MPRIndex aCurrentIndex,
                                                     MPRIndex aIndex, boolean widthVisible, boolean heightVisible) {
        boolean isHeightVisible = heightVisible;

        // draw line according to layout and original plane.
        if (indexDisplayed == null || indexDisplayed.isEmpty()) {
            // With no layout information both lines are shown; getIndexDisplayed returns null when
            // the cell has no layout fragment, and that case lands here.
            widthVisible = true;
            isHeightVisible = true;
        } else {
            // aCurrentIndex must be non-null because switching on a null enum throws
            // NullPointerException. Which flag a displayed plane turns on depends on both planes:
            // PRONE follows the AXIAL rules as the current plane, but as the original plane under
            // SAGITTAL it swaps the width and height results of AXIAL.
            switch (aCurrentIndex) {
                case PRONE:
                case AXIAL:
                    if (aIndex == MPRIndex.AXIAL || aIndex == MPRIndex.PRONE) {
                        if (indexDisplayed.contains(MPRIndex.CORONAL)) {
                            isHeightVisible = true;
                        }
                        if (indexDisplayed.contains(MPRIndex.SAGITTAL)) {
                            widthVisible = true;
                        }
                    }
                    if (aIndex == MPRIndex.CORONAL) {
                        if (indexDisplayed.contains(MPRIndex.CORONAL)) {
                            widthVisible = true;
                        }
                        if (indexDisplayed.contains(MPRIndex.SAGITTAL)) {
                            isHeightVisible = true;
                        }
                    }
                    if (aIndex == MPRIndex.SAGITTAL) {
                        if (indexDisplayed.contains(MPRIndex.CORONAL)) {
                            isHeightVisible = true;
                        }
                        if (indexDisplayed.contains(MPRIndex.SAGITTAL)) {
                            widthVisible = true;
                        }
                    }

                    break;
                case SAGITTAL:
                    if (aIndex == MPRIndex.AXIAL) {
                        if (indexDisplayed.contains(MPRIndex.AXIAL)) {
                            widthVisible = true;
                        }
                        if (indexDisplayed.contains(MPRIndex.CORONAL)) {
                            isHeightVisible = true;
                        }
                    }
                    if (aIndex == MPRIndex.PRONE) {
                        if (indexDisplayed.contains(MPRIndex.AXIAL)) {
                            isHeightVisible = true;
                        }
                        if (indexDisplayed.contains(MPRIndex.CORONAL)) {
                            widthVisible = true;
                        }
                    }
                    if (aIndex == MPRIndex.CORONAL) {
                        if (indexDisplayed.contains(MPRIndex.AXIAL)) {
                            isHeightVisible = true;
                        }
                        if (indexDisplayed.contains(MPRIndex.CORONAL)) {
                            widthVisible = true;
                        }
                    }
                    if (aIndex == MPRIndex.SAGITTAL) {
                        if (indexDisplayed.contains(MPRIndex.AXIAL)) {
                            isHeightVisible = true;
                        }
                        if (indexDisplayed.contains(MPRIndex.CORONAL)) {
                            widthVisible = true;
                        }
                    }

                    break;

                case CORONAL:
                    if (aIndex == MPRIndex.AXIAL || aIndex == MPRIndex.PRONE) {
                        if (indexDisplayed.contains(MPRIndex.AXIAL)) {
                            widthVisible = true;
                        }
                        if (indexDisplayed.contains(MPRIndex.SAGITTAL)) {
                            isHeightVisible = true;
                        }
                    }
                    if (aIndex == MPRIndex.CORONAL) {
                        if (indexDisplayed.contains(MPRIndex.AXIAL)) {
                            isHeightVisible = true;
                        }
                        if (indexDisplayed.contains(MPRIndex.SAGITTAL)) {
                            widthVisible = true;
                        }
                    }
                    if (aIndex == MPRIndex.SAGITTAL) {
                        if (indexDisplayed.contains(MPRIndex.AXIAL)) {
                            isHeightVisible = true;
                        }
                        if (indexDisplayed.contains(MPRIndex.SAGITTAL)) {
                            widthVisible = true;
                        }
                    }
                    break;
                // Any other current plane leaves both flags at their incoming values.
                default:
                    break;
            }
        }
        return new boolean[]{widthVisible, isHeightVisible};
    }

    /**
     * Lists the plane of each cell in layout order. LAYOUT_ONE gives the current cell's plane, the
     * two- and three-cell layouts read cellFragment1 to 2 or 1 to 3, and any other selection gives
     * an empty list. It returns null when the cell has no layout fragment.
     */
    public static List<MPRIndex> getIndexDisplayed(CellFragment aCurrentCellFragment) {
        LayoutCellFragment layoutCellFragment = aCurrentCellFragment.getLayoutCellFragment();
        if (layoutCellFragment == null) {
            return null;
        }
        List<MPRIndex> indexDisplayed = new ArrayList<>();
        LayoutSelection selection = layoutCellFragment.getLayoutSelection();
        if (selection == LayoutSelection.LAYOUT_ONE) {
            indexDisplayed.add(MPRIndex.getById(aCurrentCellFragment.getMprSerie().getAxeIndex()));
        }
        if (selection == LayoutSelection.LAYOUT_TWO_H || selection == LayoutSelection.LAYOUT_TWO_V) {
            indexDisplayed.add(MPRIndex.getById(layoutCellFragment.cellFragment1.getMprSerie().getAxeIndex()));
            indexDisplayed.add(MPRIndex.getById(layoutCellFragment.cellFragment2.getMprSerie().getAxeIndex()));
        }
        if (selection == LayoutSelection.LAYOUT_THREE_H || selection == LayoutSelection.LAYOUT_THREE_V) {
            indexDisplayed.add(MPRIndex.getById(layoutCellFragment.cellFragment1.getMprSerie().getAxeIndex()));
            indexDisplayed.add(MPRIndex.getById(layoutCellFragment.cellFragment2.getMprSerie().getAxeIndex()));
            indexDisplayed.add(MPRIndex.getById(layoutCellFragment.cellFragment3.getMprSerie().getAxeIndex()));
        }
        return indexDisplayed;
    }

    /**
     * Builds up to two MPR cross-reference paths for the current cell: a constant-x line from
     * data[0] and a constant-y line from data[1]. Each sits at its slice's fraction of the volume
     * along that slice's axis, gets a gap around the crossing, and is mapped to view coordinates
     * with the image view's matrix. Returns an empty list when a plane index, data or the bitmap
     * is missing; data must hold at least two entries.
     */
    public static List<CrossReference> getMPRCrossReference(CellFragment mCurrentCellFragment, Context context,
                                                            MPRSerie currentMPRSerie, MPRCrossRefData[] data,
                                                            ClinicalSerie clinicalSerie,
                                                            ImageView imageView, Bitmap aBitmap
    ) {
        List<CrossReference> crossReferences = new ArrayList<>();

        MPRCrossRefData dataHor;
        MPRCrossRefData dataVer;

        MPRIndex index = MPRIndex.getById(currentMPRSerie.getAxeIndex());
        MPRIndex originalPlaneIndex = MPRIndex.getById(currentMPRSerie.getOriginalPlanIndex());

        if (index == null) {
            return crossReferences;
        }

        if (originalPlaneIndex == null) {
            return crossReferences;
        }

        if (data == null) {
            return crossReferences;
        }
        // data[0] always positions the constant-x line and data[1] the constant-y line, whatever
        // their axes are.
        dataHor = data[0];
        dataVer = data[1];

        // draw line according to layout and original plane.
        boolean[] visibility = setWidthHeightVisibility(getIndexDisplayed(mCurrentCellFragment), index,
                originalPlaneIndex, false, false);
        if (visibility.length != 2) {
            return crossReferences;
        }
        boolean widthVisible = visibility[0];
        boolean heightVisible = visibility[1];

        float xFraction = 0;
        float yFraction = 0;

        float widthBitmap;
        float heigthBitmap;

        // The slice index divided by the volume size along its axis gives the line's position
        // across the bitmap. Example: slice 64 on an axis of 256 gives 0.25, so on a bitmap 512
        // pixels wide the line falls at x = 128. An axis other than X, Y or Z leaves the fraction
        // at 0, which puts the line on the left or top edge.
        switch (dataHor.axis) {
            case X:
                xFraction = (float) dataHor.slice / clinicalSerie.cubeDimension[0];
                break;
            case Y:
                xFraction = (float) dataHor.slice / clinicalSerie.cubeDimension[1];
                break;
            case Z:
                xFraction = (float) dataHor.slice / clinicalSerie.cubeDimension[2];
                break;
            default:
                break;
        }

        switch (dataVer.axis) {
            case X:
                yFraction = (float) dataVer.slice / clinicalSerie.cubeDimension[0];
                break;
            case Y:
                yFraction = (float) dataVer.slice / clinicalSerie.cubeDimension[1];
                break;
            case Z:
                yFraction = (float) dataVer.slice / clinicalSerie.cubeDimension[2];
                break;
            default:
                break;
        }

        if(aBitmap == null){
            return crossReferences;
        }
        widthBitmap = aBitmap.getWidth();
        heigthBitmap = aBitmap.getHeight();


        // l1 runs the full bitmap height at constant x and l2 the full width at constant y, both
        // in bitmap pixels before the matrix is applied.
        Point s1 = new Point(xFraction * widthBitmap, 0);
        Point e1 = new Point(xFraction * widthBitmap, 1 * heigthBitmap);
        Line l1 = new Line(s1, e1);
        Point s2 = new Point(0, yFraction * heigthBitmap);
        Point e2 = new Point(1 * widthBitmap, yFraction * heigthBitmap);
        Line l2 = new Line(s2, e2);

        // Calculate center
        Point intersection = Line.intersectAt(l1, l2);

        // The image matrix maps bitmap pixels to view pixels. Under a 90 degree rotation its scale
        // entries are 0 and the scale sits in the skew entries, so those entries are read instead.
        Matrix m = imageView.getImageMatrix();
        float[] matrixValues = new float[9];
        m.getValues(matrixValues);
        float scaleX = matrixValues[Matrix.MSCALE_X];
        if (matrixValues[Matrix.MSCALE_X] == 0) {
            scaleX = matrixValues[Matrix.MSKEW_X];
        }
        float scaleY = matrixValues[Matrix.MSCALE_Y];
        if (matrixValues[Matrix.MSCALE_Y] == 0) {
            scaleY = matrixValues[Matrix.MSKEW_Y];
        }

        // The gap half-size is 10 dp on screen, turned into bitmap units by dividing by the scale
        // and taken as an absolute value so flips and rotations give a positive size. Example: if
        // dp2px(10) is 30 and the scale is 2, the half-size is 15 bitmap pixels.
        float scaleSizeWidth = Math.abs(Utils.dp2px(10, context.getResources()) / scaleX);
        float scaleSizeHeight = Math.abs(Utils.dp2px(10, context.getResources()) / scaleY);
        // At plus or minus 90 degrees the bitmap's x axis appears vertical on screen, so the
        // scales used for the two gap sizes swap.
        if (Math.abs(currentMPRSerie.getRotationDegree()) == 90){
            scaleSizeHeight = Math.abs(Utils.dp2px(10, context.getResources()) / scaleX);
            scaleSizeWidth = Math.abs(Utils.dp2px(10, context.getResources()) / scaleY);
        }

        //draw horizontal and vertical line
        if (widthVisible) {
            Path horizontalPath = new Path();
            horizontalPath.moveTo(s1.x, s1.y);

            // When both lines are shown and they cross, this line is drawn from s1 to the crossing
            // minus the gap and resumes past the gap to e1. Example: a height of 512, a crossing
            // at y = 256 and a gap of 15 give segments from 0 to 241 and from 271 to 512. The
            // second part is left out when the gap's far edge passes e1.
            if (intersection != null && heightVisible) {
                if (s1.y > e1.y) {
                    horizontalPath.lineTo(intersection.x, intersection.y + scaleSizeHeight);
                    if (intersection.y + scaleSizeHeight <= e1.y) {
                        horizontalPath.moveTo(intersection.x, intersection.y - scaleSizeHeight);
                        horizontalPath.lineTo(e1.x, e1.y);
                    }
                } else {
                    horizontalPath.lineTo(intersection.x, intersection.y - scaleSizeHeight);
                    if (intersection.y + scaleSizeHeight <= e1.y) {
                        horizontalPath.moveTo(intersection.x, intersection.y + scaleSizeHeight);
                        horizontalPath.lineTo(e1.x, e1.y);
                    }
                }
            } else {
                horizontalPath.lineTo(e1.x, e1.y);
            }

            // Transforming the path here puts it in view coordinates, which is why
            // CrossRefLineView draws MPR paths without applying a matrix again.
            horizontalPath.transform(m);
            CrossReference crossReferenceHor = new CrossReference(dataHor.colorId, horizontalPath);
            crossReferences.add(crossReferenceHor);

        }

        if (heightVisible) {
            Path verticalPath = new Path();
            verticalPath.moveTo(s2.x, s2.y);

            // This uses the same gap logic as above, but along x with the width gap size.
            if (intersection != null && widthVisible) {
                if (s2.x < e2.x) {
                    verticalPath.lineTo(intersection.x - scaleSizeWidth, intersection.y);
                    if (intersection.x + scaleSizeWidth <= e2.x) {
                        verticalPath.moveTo(intersection.x + scaleSizeWidth, intersection.y);
                        verticalPath.lineTo(e2.x, e2.y);
                    }
                } else {
                    verticalPath.lineTo(intersection.x + scaleSizeWidth, intersection.y);
                    if (intersection.x - scaleSizeWidth <= e2.x) {
                        verticalPath.moveTo(intersection.x - scaleSizeWidth, intersection.y);
                        verticalPath.lineTo(e2.x, e2.y);
                    }
                }
            } else {
                verticalPath.lineTo(e2.x, e2.y);
            }
            verticalPath.transform(m);
            CrossReference crossReferenceVer = new CrossReference(dataVer.colorId, verticalPath);
            // Only the constant-y path from data[1] is flagged isMprHor.
            crossReferenceVer.isMprHor = true;
            crossReferences.add(crossReferenceVer);
        }

        return crossReferences;
    }

    /**
     * Corrects the slice index of a cross reference according to the planes
     * and whether the slices are ordered.
     */
    public static int correctMPRCrossRef( int aSlice,
                                          MPRIndex aOriginalPlan,
                                          boolean aSlicesOrdered,
                                          MPRIndex aPlanAxis,
                                          MPRIndex aCrossingPlan,
                                          int aSlicesTotal) {
        // Only one combination changes the index: original PRONE, unordered slices, a plan axis of
        // SAGITTAL and a crossing plane that is neither AXIAL nor SAGITTAL. That case mirrors the
        // index as aSlicesTotal - 1 - aSlice, so slice 10 of 100 becomes 89. Every other branch,
        // including the earlier ones, returns aSlice unchanged.
        int correctedSlice = aSlice;

        if ((aOriginalPlan == MPRIndex.AXIAL
                || aOriginalPlan == MPRIndex.SAGITTAL
                || aOriginalPlan == MPRIndex.CORONAL)
                && (aCrossingPlan == MPRIndex.SAGITTAL)
                && (aSlicesOrdered == true)) {
            correctedSlice = aSlice;
        }
        else if((aOriginalPlan == MPRIndex.CORONAL)
                && (aCrossingPlan == MPRIndex.CORONAL)
                && (aSlicesOrdered == false)){
            correctedSlice = aSlice;
        }
        else if ((aOriginalPlan == MPRIndex.AXIAL)
                && (aCrossingPlan == MPRIndex.AXIAL)
                && (aSlicesOrdered == false)) {
            correctedSlice = aSlice;
        }
        else if (aOriginalPlan == MPRIndex.PRONE
                && aSlicesOrdered == false
                && aCrossingPlan != MPRIndex.AXIAL
                && aCrossingPlan != MPRIndex.SAGITTAL
                && aPlanAxis == MPRIndex.SAGITTAL
        ) {
            correctedSlice = aSlicesTotal - 1 - aSlice;
        }
        else{
            correctedSlice = aSlice;
        }

        return correctedSlice;
    }

    /**
     * Expresses p in the plane's own axes by solving u*dh + v*dv = p and returns {u, v, w}. In
     * point mode the origin a.p is subtracted first; in vector mode p is treated as a direction.
     * Example: dh (1,0,0), dv (0,1,0) and an origin-relative p of (3,4,0) give {3, 4, 0}.
     */
    public static float[] transform(IMPlaneRepresentation a, Vector3 p, boolean vectorMode) {

        if (!vectorMode) {
            p = p.substract(p, a.p);
        }

        // The augmented matrix has the columns dh, dv, an all-zero third column and p, so the
        // third unknown has no coefficient; gauss returns 0 for it whenever its diagonal entry is
        // 0.
        float[][] matrix = {{a.dh.x, a.dv.x, 0, p.x},
                {a.dh.y, a.dv.y, 0, p.y},
                {a.dh.z, a.dv.z, 0, p.z}};

        // gauss reorders and overwrites the rows of matrix, which is local to this call.
        Vector3 r = gauss(matrix);
        return new float[]{r.x, r.y, r.z};
    }

    /**
     * Gaussian elimination with partial pivoting for a matrix of this sort:
     * { h1, v1, 0, p1 }
     * { h2, v2, 0, p2 }
     * { h3, v3, 0, p3 }
     *
     * @param B 2-D array
     * @return A 3 x 1 vector
     */
    private static Vector3 gauss(float[][] B) {
        // First Phase
        int n = B.length;
        // In forward elimination, for each column p the row with the largest absolute entry at or
        // below p becomes the pivot row, which keeps the division by B[p][p] away from small
        // values where possible.
        for (int p = 0; p < n; p++) {

            // Find the pivot row and swap
            int max = p;
            for (int i = p + 1; i < n; i++) {
                if (Math.abs(B[i][p]) > Math.abs(B[max][p])) {
                    max = i;
                }
            }

            float[] temp = B[p];
            B[p] = B[max];
            B[max] = temp;

            // Pivot within A and b
            for (int i = p + 1; i < n; i++) {
                // alpha is the multiple of the pivot row that cancels B[i][p]. The cancelled entry
                // is set to exactly 0 instead of computed, so no rounding residue stays below the
                // pivot, and j runs up to n inclusive so the right-hand column is updated too.
                float alpha = -B[i][p] / B[p][p];
                for (int j = p; j < n + 1; j++) {
                    if (p == j) {
                        B[i][j] = 0;
                    } else {
                        B[i][j] += alpha * B[p][j];
                    }
                }
            }
        }

        // Second phase
        float[] x = new float[n];
        for (int i = n - 1; i > -1; i--) {
            // Back substitution goes from the last row up. A zero diagonal gives 0 for that
            // unknown instead of dividing by zero, and each solved value is removed from the
            // right-hand side of the rows above. Example: rows {1,0,0,3}, {0,1,0,4} and {0,0,0,0}
            // give x = (3, 4, 0).
            x[i] = (B[i][i] == 0) ? 0 : B[i][n] / B[i][i];
            for (int k = i - 1; k > -1; k--) {
                B[k][n] -= B[k][i] * x[i];
            }
        }

        return new Vector3(x[0], x[1], x[2]);
    }

    /**
     * Finds poi on the line where the two planes meet, using each plane's normal and the offset
     * stored in cartesian[3].
     */
    private static Vector3 calcPointOfIntersection(Vector3 cNormal, IMPlaneRepresentation aFileRep, IMPlaneRepresentation selFileRep) {

        Vector3 m = aFileRep.normal;
        Vector3 l = selFileRep.normal;

        // Offsets of both planes
        float d1 = aFileRep.cartesian[3];
        float d2 = selFileRep.cartesian[3];
        // dis is the first normal weighted by d2 minus the second weighted by d1; its cross
        // product with the line direction cNormal, passed through divide with cNormal.getNorm2(),
        // becomes the returned point.
        Vector3 dis = new Vector3(m.x * d2 - l.x * d1,
                m.y * d2 - l.y * d1,
                d2 * m.z - d1 * l.z);

        Vector3 intersection = dis.cross(cNormal);

        intersection.divide(intersection, cNormal.getNorm2());
        return intersection;
    }

    /**
     * Builds the drawable path for one cross-reference line in bitmap pixels. It leaves a gap of
     * about 10 dp on screen around each point inside the bitmap where another line from
     * currentLines crosses it, and scaleX and scaleY turn that screen size into bitmap units. With
     * no crossings the path is the whole line.
     */
    public static Path getPathWithIntersections(final IMNormalCrossRefData currentLine,
                                                List<IMNormalCrossRefData> currentLines, float bitmapW,
                                                float bitmapH,
                                                Resources resources, float scaleX, float scaleY) {


        // The direction is normalized before use, so the ±100000 offsets below measure a length
        // along the line rather than multiples of an arbitrary vector.
        currentLine.line.normalize();

        //Let's calculate the start and end points for the line we want to test for intersections on
        float xS = (currentLine.line.x * 100000) + currentLine.point.getX();
        // The offsets make a segment far longer than any image. Start s lies on the positive side
        // of the direction and end e on the negative side, so the path travels against the
        // direction.
        float xE = (currentLine.line.x * -100000) + currentLine.point.getX();

        float yS = (currentLine.line.y * 100000) + currentLine.point.getY();
        float yE = (currentLine.line.y * -100000) + currentLine.point.getY();

        //Converting those to pixels using the pixel spacing
        xS = xS / currentLine.pixelSpacing.x;
        xE = xE / currentLine.pixelSpacing.x;
        yS = yS / currentLine.pixelSpacing.y;
        yE = yE / currentLine.pixelSpacing.y;

        // Example: point (10, 20), direction (1, 0) and a pixel spacing of 0.5 on both axes give a
        // start of (200020, 40) and an end of (-199980, 40).
        Point s1 = new Point(xS, yS);
        Point e1 = new Point(xE, yE);
        Line line1 = new Line(s1, e1);

        //Lines of all the other cross references
        List<Line> lineList = getAllOtherLines(currentLine, currentLines);

        // lastGapEndX and lastGapEndY hold where the previous gap ended; both stay null until the
        // first crossing has been handled.
        Float lastGapEndX = null;
        if (lineList == null) {
            return null;
        }

        //This function will find all intersections
        List<Point> intersectionPoints = new ArrayList<>();
        Point p;
        for (int m = 0; m < lineList.size(); m++) {
            p = Utils.findIntersection(line1, lineList.get(m));
            // A crossing is kept only once and only if it lies inside the bitmap, bounds included;
            // crossings outside the image leave no gap.
            if (p != null && !intersectionPoints.contains(p) && p.x >= 0 && p.x <= bitmapW && p.y >= 0 && p.y <= bitmapH) {
                intersectionPoints.add(p);
            }
        }

        //Creating the path
        Path path = new Path();
        path.moveTo(line1.s.x, line1.s.y);

        // The loop below draws gaps in list order, so this sort sets their sequence. The order
        // flips with the signs of the direction and, when both components are positive, with
        // whether y is larger than x.
        Collections.sort(intersectionPoints, new Comparator<Point>() {
            @Override
            public int compare(Point a, Point b) {
                if (currentLine.line.x > 0 && currentLine.line.y > 0) {
                    if(currentLine.line.y > currentLine.line.x){//steep
                        return b.compareTo(a);
                    }

                    return -b.compareTo(a);
                } else if(currentLine.line.x < 0 && currentLine.line.y > 0) {
                    return b.compareTo(a);
                }

                return a.compareTo(b);
            }
        });
        //half length of the gap left around each intersection, in bitmap units
        float dotsLengthX = Utils.dp2px(10, resources) * currentLine.line.x / scaleX;
        // Example: if dp2px(10) is 30, the direction is (1, 0) and scaleX is 2, then dotsLengthX
        // is 15 and dotsLengthY is 0.
        float dotsLengthY = Utils.dp2px(10, resources) * currentLine.line.y / scaleY;

        Float lastGapEndY = null;
        boolean isClose ;
        for (int n = 0; n < intersectionPoints.size(); n++) {
            Point intersection = intersectionPoints.get(n);
            // Because the path travels against the direction, each gap starts at intersection +
            // dotsLength (p2) and ends at intersection - dotsLength (p3).
            float p2X = intersection.x + dotsLengthX;
            float p2Y = intersection.y + dotsLengthY;
            float p3X = intersection.x - dotsLengthX;
            float p3Y = intersection.y - dotsLengthY;
            //check for each dot if you can add it
            isClose = false;
            // If the new gap's end lies within twice the half-size of the previous gap's end on
            // either axis, the short stroke between them is skipped and the two gaps merge.
            // Example: with a half-size of 15 along x and the previous gap ending at x = 100, a
            // crossing at 90 ends at 75, which is 25 away and under 30, so nothing is drawn; a
            // crossing at 80 ends at 65, 35 away, so 100 to 95 is drawn.
            if (lastGapEndX != null && lastGapEndY != null) {//first dot does not have previous
                //calculation of distance for close dots
                float distToLastGapX = Math.abs((lastGapEndX - p3X));
                float distToLastGapY = Math.abs((lastGapEndY - p3Y));
                if(distToLastGapX < Math.abs(dotsLengthX) * 2){
                    isClose = true;
                }
                if(distToLastGapY < Math.abs(dotsLengthY) * 2){
                    isClose = true;
                }

            }
            //if this point is part of another line close to other line point
            if(!isClose){
                path.lineTo(p2X, p2Y);
            }


            // The pen always jumps over the gap, whether or not the stroke before it was drawn.
            path.moveTo(p3X, p3Y);
            lastGapEndX = p3X;
            lastGapEndY = p3Y;
        }

        //needed to draw the end of the axis to axis line
        path.lineTo(line1.e.x, line1.e.y);
        return path;
    }


    /**
     * Builds the same long pixel-space segment as getPathWithIntersections for every entry except
     * aCurrentLine, matched with equals. It always returns a list, empty when there are no other
     * entries; aCurrentLines must be non-null because it is iterated directly.
     */
    private static List<Line> getAllOtherLines(IMNormalCrossRefData aCurrentLine,
                                               List<IMNormalCrossRefData> aCurrentLines) {

        List<Line> lines = new ArrayList<>();
        Point s;
        Point e;
        for (IMNormalCrossRefData data : aCurrentLines) {
            if (aCurrentLine.equals(data)) {
                continue;
            }
            data.line.normalize();

            // Calculate the start and the end points
            float xS = (data.line.x * 100000) + data.point.getX();
            float xE = (data.line.x * -100000) + data.point.getX();
            float yS = (data.line.y * 100000) + data.point.getY();
            float yE = (data.line.y * -100000) + data.point.getY();

            // Convert those values to pixels using the pixel spacing.
            xS = xS / data.pixelSpacing.x;
            xE = xE / data.pixelSpacing.x;
            yS = yS / data.pixelSpacing.y;
            yE = yE / data.pixelSpacing.y;

            s = new Point(xS, yS);
            e = new Point(xE, yE);
            Line line = new Line(s, e);
            lines.add(line);
        }
        return lines;
    }
}
