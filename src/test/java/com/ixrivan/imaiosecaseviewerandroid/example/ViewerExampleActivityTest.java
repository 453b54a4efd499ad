/*
 * Robolectric tests that drive ViewerExampleActivity through real clicks and touch events. They
 * cover presentation mode (bar swap, pencil, colour and thickness cards, eraser, target, pinch,
 * close and reopen, rotation) and MPR with its cross lines, image aspect and ruler. Each test
 * starts the activity with start, which resolves the zip paths, runs it to resumed and drains the
 * paused main looper. Every later click or gesture is followed by idle, so posted work runs before
 * the assertions. Drawing is checked by snapshotting views into bitmaps and matching pixels
 * against colour resources.
 */
package com.ixrivan.imaiosecaseviewerandroid.example;

import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.os.Bundle;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import com.ixrivan.imaiosecaseviewerandroid.R;
import com.ixrivan.imaiosecaseviewerandroid.ViewerJobsTest;
import com.ixrivan.imaiosecaseviewerandroid.annotation.SegmentView;
import com.ixrivan.imaiosecaseviewerandroid.cell.CellFragment;
import com.ixrivan.imaiosecaseviewerandroid.cell.LayoutCellFragment;
import com.ixrivan.imaiosecaseviewerandroid.crossRef.CrossRefLineView;
import com.ixrivan.imaiosecaseviewerandroid.navigation.SwitchUtilsElements;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.time.Duration;

import fr.ixrivan.imaiospresenterandroid.PresenterFragment;
import fr.ixrivan.imaiospresenterandroid.paint.ColorPaintTool;
import fr.ixrivan.imaiospresenterandroid.paint.PaintTool;
import fr.ixrivan.imaiospresenterandroid.paint.ThicknessPaintTool;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** MPR, presentation mode and the drawing tools through the example host. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ViewerExampleActivityTest {

    /**
     * Kept so a test can send a configuration change to the same activity.
     */
    private ActivityController<ViewerExampleActivity> controller;
    private ViewerExampleActivity activity;

    /**
     * Bare names resolve to files under /dicom/ on the test classpath. Paths that start with "/"
     * are used as they are, such as files written by ViewerJobsTest.
     */
    private void start(String... zips) throws Exception {
        String[] paths = new String[zips.length];
        for (int i = 0; i < zips.length; i++) {
            paths[i] = zips[i].startsWith("/") ? zips[i] : new File(getClass().getResource("/dicom/" + zips[i]).toURI()).getPath();
        }
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), ViewerExampleActivity.class)
                .putExtra(ViewerExampleActivity.EXTRA_SERIES, paths);
        // setup runs the activity from creation through to visible, so its views are laid out
        // before any snapshot.
        controller = Robolectric.buildActivity(ViewerExampleActivity.class, intent).setup();
        activity = controller.get();
        idle();
    }

    private void idle() {
        // The main looper is paused under Robolectric, so posted and delayed-free work only runs
        // when it is idled here.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private View find(int id) {
        return activity.findViewById(id);
    }

    private void click(int id) {
        find(id).performClick();
        idle();
    }

    /**
     * Two series are loaded, so the viewer has more than one image to present.
     */
    private PresenterFragment openPresenter() throws Exception {
        start("ax.zip", "sag.zip");
        click(R.id.linearLayoutPresentation);
        return presenter();
    }

    /**
     * Scans the viewer's child fragments. It returns null once the presenter is closed.
     */
    private PresenterFragment presenter() {
        for (Fragment f : activity.getViewer().getChildFragmentManager().getFragments()) {
            if (f instanceof PresenterFragment) return (PresenterFragment) f;
        }
        return null;
    }

    /**
     * Looks for the cell layout inside the navigation fragment. This throws if that fragment is
     * not found by its tag.
     */
    private LayoutCellFragment cells() {
        Fragment nav = activity.getViewer().getChildFragmentManager().findFragmentByTag("NavigationFragmentTag");
        for (Fragment f : nav.getChildFragmentManager().getFragments()) {
            if (f instanceof LayoutCellFragment) return (LayoutCellFragment) f;
        }
        return null;
    }

    /** Picks row `position` of a card's list (colour or thickness). */
    private void pick(int recyclerId, int position) {
        ((RecyclerView) find(recyclerId)).findViewHolderForAdapterPosition(position).itemView.findViewById(
                recyclerId == R.id.recyclerViewColor ? R.id.colorRectView : R.id.thicknessRectView).performClick();
        // Lets the click's follow-up work run, so the card is hidden and the new choice is in
        // effect before the next stroke.
        idle();
    }

    /** One-finger gesture on the paint view through the given x,y points. */
    private void drag(float... xy) {
        View v = find(R.id.paintView);
        // Needs at least one x,y pair. The first pair is the down point, each later pair is a
        // move, and the last pair is also the up point.
        int n = xy.length;
        v.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, xy[0], xy[1], 0));
        for (int i = 2; i < n; i += 2) {
            v.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_MOVE, xy[i], xy[i + 1], 0));
        }
        v.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, xy[n - 2], xy[n - 1], 0));
    }

    /** Horizontal stroke along y = 60 from x = 40 (the path ends at x = 140). */
    private void stroke() {
        // The stroke runs horizontally through (100, 60), the point the pencil tests sample.
        drag(40, 60, 80, 60, 120, 60, 160, 60);
    }

    private Bitmap snapshot(View v) {
        // The view must already be laid out, since a zero width or height makes createBitmap
        // throw.
        Bitmap b = Bitmap.createBitmap(v.getWidth(), v.getHeight(), Bitmap.Config.ARGB_8888);
        v.draw(new Canvas(b));
        return b;
    }

    private boolean is(Bitmap b, int x, int y, int colorRes) {
        // The pixel must be non-transparent, and each of its RGB channels must be within 11 of the
        // resource colour, which allows for antialiasing and alpha blending.
        int p = b.getPixel(x, y), c = activity.getResources().getColor(colorRes);
        return Color.alpha(p) > 0 && Math.abs(Color.red(p) - Color.red(c)) < 12
                && Math.abs(Color.green(p) - Color.green(c)) < 12 && Math.abs(Color.blue(p) - Color.blue(c)) < 12;
    }

    /**
     * Scans every pixel and stops at the first match.
     */
    private boolean has(Bitmap b, int colorRes) {
        for (int x = 0; x < b.getWidth(); x++) {
            for (int y = 0; y < b.getHeight(); y++) {
                if (is(b, x, y, colorRes)) return true;
            }
        }
        return false;
    }

    private boolean clear(Bitmap b, int x, int y) {
        // Counts only fully transparent pixels as empty.
        return Color.alpha(b.getPixel(x, y)) == 0;
    }

    /**
     * The paint view holds the presenter's drawing, so its snapshot shows only strokes and the
     * target.
     */
    private Bitmap paint() {
        return snapshot(find(R.id.paintView));
    }

    @Test
    public void presentationModeReplacesAppBarWithToolBar() throws Exception {
        // The app bar is hidden but keeps its height, and the presenter's bar takes exactly that
        // height.
        assertNotNull(openPresenter());
        View appBar = find(R.id.appBarView);
        assertEquals(View.INVISIBLE, appBar.getVisibility());
        assertTrue(appBar.getHeight() > 0);
        assertEquals(appBar.getHeight(), find(R.id.relativeLayoutBar).getHeight());
        int primary = activity.getResources().getColor(R.color.colorPrimary);
        // The selected tool is tinted with the primary colour and the other tools dark grey. The
        // pencil starts selected.
        assertEquals(new PorterDuffColorFilter(primary, PorterDuff.Mode.SRC_IN), ((ImageView) find(R.id.buttonPencil)).getColorFilter());
        assertEquals(new PorterDuffColorFilter(Color.DKGRAY, PorterDuff.Mode.SRC_IN), ((ImageView) find(R.id.buttonTarget)).getColorFilter());
    }

    @Test
    public void pencilDrawsRedStroke() throws Exception {
        openPresenter();
        stroke();
        Bitmap b = paint();
        // Red is the default colour. The pixel 6 px below the centre line is clear, so the default
        // width reaches less than 6 px to each side.
        assertTrue(is(b, 100, 60, R.color.drawRed));
        assertTrue(clear(b, 100, 66));
    }

    @Test
    public void colourCardSetsStrokeColour() throws Exception {
        openPresenter();
        click(R.id.colorWheelView);
        assertEquals(View.VISIBLE, find(R.id.cardViewColor).getVisibility());
        // Row 0 of the colour list is blue. Picking a row also closes the card.
        pick(R.id.recyclerViewColor, 0);
        assertEquals(View.GONE, find(R.id.cardViewColor).getVisibility());
        stroke();
        assertTrue(is(paint(), 100, 60, R.color.drawBlue));
    }

    @Test
    public void thicknessCardSetsStrokeWidth() throws Exception {
        openPresenter();
        click(R.id.imageViewThickness);
        assertEquals(View.VISIBLE, find(R.id.cardViewThickness).getVisibility());
        // Row 4 widens the stroke, so 4 px below the line is now red.
        pick(R.id.recyclerViewThickness, 4);
        assertEquals(View.GONE, find(R.id.cardViewThickness).getVisibility());
        stroke();
        assertTrue(is(paint(), 100, 64, R.color.drawRed));
    }

    @Test
    public void eraserClearsStrokeUnderIt() throws Exception {
        openPresenter();
        stroke();
        click(R.id.buttonEraser);
        // The eraser drags down the column x = 100 and cuts the stroke there, while the stroke at
        // x = 60 stays red.
        drag(100, 20, 100, 60, 100, 100, 100, 140);
        Bitmap b = paint();
        assertTrue(clear(b, 100, 60));
        assertTrue(is(b, 60, 60, R.color.drawRed));
    }

    @Test
    public void targetShowsAtCellCentreAndFollowsDrag() throws Exception {
        openPresenter();
        click(R.id.buttonTarget);
        int cx = cells().getWidth() / 2, cy = cells().getHeight() / 2;
        // left tick of the target: 40 px long, ending 60 px left of the centre
        assertTrue(is(paint(), cx - 80, cy, R.color.drawRed));
        // The drag starts away from the target and moves 30 px right, and the target follows by
        // the same offset. Its left tick moves from cx-100..cx-60 to cx-70..cx-30, so cx-80 turns
        // clear and cx-50 turns red.
        drag(10, 10, 25, 10, 40, 10);
        Bitmap b = paint();
        assertTrue(clear(b, cx - 80, cy));
        assertTrue(is(b, cx - 50, cy, R.color.drawRed));
    }

    @Test
    public void pinchScalesTarget() throws Exception {
        openPresenter();
        click(R.id.buttonTarget);
        // The width of the target as drawn, before pinching.
        int before = coloredWidth(paint());
        View v = find(R.id.paintView);
        int cy = v.getHeight() / 2;
        v.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 60, cy, 0));
        // The second pointer goes down 200 px from the first, with pointer index 1 packed into the
        // action bits. The moves then widen the span to 240 and 300 px, which is 1.5 times the
        // start.
        pinch(v, MotionEvent.ACTION_POINTER_DOWN | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT), 60, 260, cy);
        pinch(v, MotionEvent.ACTION_MOVE, 40, 280, cy);
        pinch(v, MotionEvent.ACTION_MOVE, 10, 310, cy);
        v.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 10, cy, 0));
        // The drawn target must grow by more than 15%.
        assertTrue(coloredWidth(paint()) > before * 1.15);
    }

    /**
     * Builds a two-pointer event with ids 0 and 1 on a single row y, with x and y precision set to
     * 1.
     */
    private void pinch(View v, int action, float x0, float x1, float y) {
        MotionEvent.PointerProperties[] props = {new MotionEvent.PointerProperties(), new MotionEvent.PointerProperties()};
        props[1].id = 1;
        MotionEvent.PointerCoords[] coords = {new MotionEvent.PointerCoords(), new MotionEvent.PointerCoords()};
        coords[0].x = x0;
        coords[1].x = x1;
        coords[0].y = coords[1].y = y;
        v.dispatchTouchEvent(MotionEvent.obtain(0, 0, action, 2, props, coords, 0, 0, 1, 1, 0, 0, 0, 0));
    }

    private int coloredWidth(Bitmap b) {
        // For a fully transparent bitmap the result is -1 - width.
        int min = b.getWidth(), max = -1;
        for (int x = 0; x < b.getWidth(); x++) {
            for (int y = 0; y < b.getHeight(); y++) {
                if (Color.alpha(b.getPixel(x, y)) > 0) {
                    min = Math.min(min, x);
                    max = Math.max(max, x);
                }
            }
        }
        return max - min;
    }

    @Test
    public void toolsOnlyOpenTheCardsTheyUse() throws Exception {
        openPresenter();
        // The eraser uses neither colour nor thickness, so both cards stay closed.
        click(R.id.buttonEraser);
        click(R.id.colorWheelView);
        click(R.id.imageViewThickness);
        assertEquals(View.GONE, find(R.id.cardViewColor).getVisibility());
        assertEquals(View.GONE, find(R.id.cardViewThickness).getVisibility());
        // The target uses no thickness, so its card stays closed.
        click(R.id.buttonTarget);
        click(R.id.imageViewThickness);
        assertEquals(View.GONE, find(R.id.cardViewThickness).getVisibility());
        // Going back to the pencil removes the target, leaving no red on the empty drawing.
        click(R.id.buttonPencil);
        assertTrue(!has(paint(), R.color.drawRed));
    }

    @Test
    public void closeGivesBackAppBar() throws Exception {
        openPresenter();
        click(R.id.buttonClose);
        assertNull(presenter());
        assertEquals(View.VISIBLE, find(R.id.appBarView).getVisibility());
    }

    @Test
    public void reopeningStartsWithLastTools() throws Exception {
        // Thickness row 3 (T4), colour row 0 (blue) and the target are chosen before closing.
        PresenterFragment first = openPresenter();
        click(R.id.imageViewThickness);
        pick(R.id.recyclerViewThickness, 3);
        click(R.id.colorWheelView);
        pick(R.id.recyclerViewColor, 0);
        click(R.id.buttonTarget);
        click(R.id.buttonClose);
        click(R.id.linearLayoutPresentation);
        // Reopening creates a new presenter, yet its saved state reports the last tools under the
        // keys the host writes to its preferences.
        assertNotSame(first, presenter());
        Bundle state = new Bundle();
        presenter().onSaveInstanceState(state);
        assertEquals(PaintTool.TARGET.getId(), state.getInt("selectedPaintTool"));
        assertEquals(ColorPaintTool.BLUE.getId(), state.getInt("selectedColor"));
        assertEquals(ThicknessPaintTool.T4.getId(), state.getInt("selectedThickness"));
    }

    @Test
    public void presenterKeepsDrawingThroughRotationHandledByHost() throws Exception {
        ActivityInfo info = new ActivityInfo();
        info.name = ViewerExampleActivity.class.getName();
        info.packageName = RuntimeEnvironment.getApplication().getPackageName();
        // Declaring that the activity handles orientation and screen-size changes makes
        // configurationChange call onConfigurationChanged instead of recreating the activity. The
        // presenter and its drawing therefore survive.
        info.configChanges = ActivityInfo.CONFIG_ORIENTATION | ActivityInfo.CONFIG_SCREEN_SIZE
                | ActivityInfo.CONFIG_SCREEN_LAYOUT | ActivityInfo.CONFIG_SMALLEST_SCREEN_SIZE;
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addOrUpdateActivity(info);
        PresenterFragment shown = openPresenter();
        stroke();
        // Switching to landscape qualifiers gives a real configuration change to deliver.
        RuntimeEnvironment.setQualifiers("+land");
        controller.configurationChange();
        idle();
        // The same presenter is still shown, its bar still matches the app bar height, and the
        // earlier stroke is still drawn.
        assertSame(shown, presenter());
        assertEquals(find(R.id.appBarView).getHeight(), find(R.id.relativeLayoutBar).getHeight());
        assertTrue(is(paint(), 100, 60, R.color.drawRed));
    }

    @Test
    public void mprShowsThreePlanesWithCrossLinesOfTheOthersAndMeasuresInThem() throws Exception {
        // 32 slices 5 mm apart, rows 1.25 mm apart, columns 2.5 mm apart
        start(ViewerJobsTest.flatPixels("mpr.zip"));
        Button mpr = (Button) find(R.id.buttonMPR);
        mpr.performClick();
        String twoD = activity.getString(R.string.navigation_2d);
        // Preparing MPR runs on a worker thread. The test polls for up to 200 × 50 ms, idling each
        // time, until the button reads 2D, which shows that displayMPR has run.
        for (int i = 0; i < 200 && !twoD.contentEquals(mpr.getText()); i++) {
            Thread.sleep(50);
            idle();
        }
        assertEquals(twoD, mpr.getText().toString());
        LayoutCellFragment cells = cells();
        CellFragment[] planes = {cells.cellFragment1, cells.cellFragment2, cells.cellFragment3};
        int[] colors = {R.color.colorAxial, R.color.colorSagittal, R.color.colorCoronal};
        for (int i = 0; i < 3; i++) {
            // The three cells hold axis 0, 1 and 2, in axial, sagittal and coronal order.
            assertEquals(i, planes[i].getMprSerie().getAxeIndex());
            Bitmap lines = null;
            ViewGroup cell = planes[i].getConstraintLayoutCell();
            for (int c = 0; c < cell.getChildCount(); c++) {
                if (cell.getChildAt(c) instanceof CrossRefLineView) lines = snapshot(cell.getChildAt(c));
            }
            assertNotNull(lines);
            // Each plane's line view shows the colours of the other two planes. For sagittal (i =
            // 1) these are coronal and axial.
            assertTrue(has(lines, colors[(i + 1) % 3]) && has(lines, colors[(i + 2) % 3]));
        }
        // a reformatted plane has the slices across (bitmap x) and a column (sagittal) or a row (coronal) down
        float[] down = {0, 1.25f, 2.5f};
        for (int i = 1; i < 3; i++) {
            // The unit vectors across and down a bitmap pixel are mapped to screen. Their length
            // ratio must equal the mm ratio: 5 / 1.25 = 4 for sagittal and 5 / 2.5 = 2 for
            // coronal.
            float[] v = {1, 0, 0, 1};
            planes[i].getImageViewDicom().getImageMatrix().mapVectors(v);
            assertEquals(5 / down[i], Math.hypot(v[0], v[1]) / Math.hypot(v[2], v[3]), 0.01);
        }
        ((RecyclerView) find(R.id.recyclerViewSwitchUtils)).findViewHolderForAdapterPosition(SwitchUtilsElements.RULER.getId() - 1)
                .itemView.findViewById(R.id.relativeView).performClick();
        idle();
        // A ruler from (10, 20) to (22, 60) spans 12 slices of 5 mm across and 40 rows of 1.25 mm
        // down. That gives hypot(60, 50) ≈ 78.1 mm, within 0.5 mm.
        assertEquals(Math.hypot(12 * 5, 40 * 1.25), ruler(planes[1], 10, 20, 22, 60).getDistance(), 0.5);
    }

    /** Ruler in a cell from bitmap point (x0, y0) to (x1, y1): a tap at each end, then a frame drawn. */
    private SegmentView ruler(CellFragment cell, float... xy) {
        // Converts the bitmap points to view coordinates in place, so the taps land on those
        // pixels.
        cell.getImageViewDicom().getImageMatrix().mapPoints(xy);
        View v = cell.getView();
        for (int i = 0; i < 4; i += 2) {
            long t = SystemClock.uptimeMillis();
            v.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, xy[i], xy[i + 1], 0));
            v.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, xy[i], xy[i + 1], 0));
            // Advances the main looper clock a second between taps, so each tap's delayed handling
            // runs and the two taps stay separate.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        }
        // Drawing the whole window lets the ruler lay itself out before its segment is read.
        snapshot(activity.getWindow().getDecorView());
        return cell.getMprSerie().getSegmentViews().get(0);
    }
}
