/*
 * Robolectric tests with native graphics that check three rules against bundled test zips. Raw
 * values must map to grey pixels through a window. Files with the same series but two patient IDs
 * must load as separate series. A sagittal slice must show on an axial image as a vertical
 * cross-reference line at the column its position gives. DICOMHelper.prepareFiles loads the zips,
 * and CrossRefDataHelper turns a shown slice plus the slices in the layout into lines and then
 * into a drawable path.
 */
package com.ixrivan.imaiosecaseviewerandroid;

import android.content.res.Resources;
import android.graphics.Path;
import android.graphics.RectF;

import com.ixrivan.imaiosecaseviewerandroid.cell.LayoutSelection;
import com.ixrivan.imaiosecaseviewerandroid.crossRef.CrossRefDataHelper;
import com.ixrivan.imaiosecaseviewerandroid.crossRef.IMNormalCrossRefData;
import com.ixrivan.imaiosecaseviewerandroid.dicom.ClinicalSerie;
import com.ixrivan.imaiosecaseviewerandroid.dicom.DICOMFile;
import com.ixrivan.imaiosecaseviewerandroid.dicom.DICOMHelper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import java.util.Arrays;
import java.util.List;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/** The window/level, geometry and cross-reference rules the viewer jobs rest on. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ViewerRulesTest {

    @Test
    public void windowMapsLinearlyAndInverts() {
        // Centre 40 and width 400 give a window from -160 to 240. Values at or below -160 go black
        // and values at or above 240 go white. 40 maps to (40 + 160) / 400 * 255 = 127.5, which is
        // truncated to 0x7F.
        int[] grey = DICOMHelper.setBrightnessAndContrast(new int[]{-500, -160, 40, 240, 900}, 40, 400, false);
        // Inverting mirrors each grey level: -500 becomes white, 900 becomes black, and 40 becomes
        // 255 - 127 = 0x80.
        int[] inverted = DICOMHelper.setBrightnessAndContrast(new int[]{-500, 40, 900}, 40, 400, true);
        assertArrayEquals(new int[]{0xFF000000, 0xFF000000, 0xFF7F7F7F, 0xFFFFFFFF, 0xFFFFFFFF}, grey);
        assertArrayEquals(new int[]{0xFFFFFFFF, 0xFF808080, 0xFF000000}, inverted);
    }

    @Test
    public void theSameSeriesOfTwoPatientsIsKeptApart() throws Exception {
        // patient IDs are text (LO), here "PH654700" and "PH654701", under the same patient name
        List<ClinicalSerie> exam = DICOMHelper.prepareFiles(RuntimeEnvironment.getApplication(), ViewerJobsTest.entries("ax.zip", ViewerJobsTest.rewritten("ax.zip", "other_", "PH654700", "PH654701")));
        // Two series come back rather than one merged series, because the only change is the
        // patient ID. The second series holds the rewritten copy's 8 files.
        assertEquals(2, exam.size());
        assertEquals(8, exam.get(1).fileList.size());
    }

    @Test
    public void sagittalSlicesCutTheAxialImageAtTheirColumn() throws Exception {
        Resources res = RuntimeEnvironment.getApplication().getResources();
        // axial rows 1.25 mm apart, columns 2.5 mm apart
        List<ClinicalSerie> exam = DICOMHelper.prepareFiles(RuntimeEnvironment.getApplication(), ViewerJobsTest.entries(ViewerJobsTest.flatPixels("ax.zip"), "sag.zip"));
        DICOMFile axial = exam.get(0).fileList.get(0);
        // The axial origin is (-78.75, -78.75, -70). The column index steps x by 2.5 mm, so column
        // 10 gives x = -53.75. The row index steps y by 1.25 mm.
        assertEquals(-70, axial.getVoxelCoord(0, 0).z, 1e-3);
        assertEquals(-78.75 + 2.5 * 10, axial.getVoxelCoord(10, 0).x, 1e-3);
        assertEquals(-78.75 + 1.25 * 10, axial.getVoxelCoord(0, 10).y, 1e-3);
        for (int slice : new int[]{0, 7}) {
            DICOMFile sagittal = exam.get(1).fileList.get(slice);
            // Only the sagittal slice, which crosses the axial plane, yields a line; the axial
            // slice itself does not.
            List<IMNormalCrossRefData> lines = CrossRefDataHelper.getNormalCrossRefData(axial, LayoutSelection.LAYOUT_TWO_H, Arrays.asList(axial, sagittal));
            assertEquals(1, lines.size());
            Path path = CrossRefDataHelper.getPathWithIntersections(lines.get(0), lines, 64, 64, res, 1, 1);
            RectF bounds = new RectF();
            path.computeBounds(bounds, true);
            // Sagittal slice s sits at x = -70 + 20s mm, which maps to an axial column through (x
            // + 78.75) / 2.5. Slice 0 gives column 3.5 and slice 7 gives column 59.5, and equal
            // left and right bounds mean the line is vertical.
            float column = (-70 + 20 * slice + 78.75f) / 2.5f;
            assertEquals(column, bounds.left, 0.01f);
            assertEquals(column, bounds.right, 0.01f);
        }
        DICOMFile otherAxial = exam.get(0).fileList.get(5);
        // A second axial slice is parallel to the shown one, so it draws no line.
        assertTrue(CrossRefDataHelper.getNormalCrossRefData(axial, LayoutSelection.LAYOUT_TWO_H, Arrays.asList(axial, otherAxial)).isEmpty());
        // With a single-cell layout, no lines are produced even for a crossing sagittal slice.
        assertTrue(CrossRefDataHelper.getNormalCrossRefData(axial, LayoutSelection.LAYOUT_ONE, Arrays.asList(axial, exam.get(1).fileList.get(0))).isEmpty());
    }
}
