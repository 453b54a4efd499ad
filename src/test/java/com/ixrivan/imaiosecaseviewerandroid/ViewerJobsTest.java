/*
 * Robolectric tests that drive the case viewer the way a user would. A host activity records
 * listener callbacks as strings, a viewer fragment is added over sample zip series from the test
 * resources, and the main looper is idled before each check. Helpers reach the nested fragments
 * (viewer, navigation, layout, cells) by tag and field. They build finger events with explicit
 * timestamps and read back the image matrix, bitmap pixels and overlay labels. Native graphics
 * mode makes drawing the window produce real pixels for the cross-reference and label checks.
 */
package com.ixrivan.imaiosecaseviewerandroid;

import android.app.Dialog;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.RectF;
import android.os.Bundle;
import android.os.Looper;
import android.os.SystemClock;
import android.view.DragEvent;
import android.view.InputDevice;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.core.view.GravityCompat;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.recyclerview.widget.RecyclerView;

import com.ixrivan.imaiosecaseviewerandroid.annotation.ArrowView;
import com.ixrivan.imaiosecaseviewerandroid.annotation.ProtractorView;
import com.ixrivan.imaiosecaseviewerandroid.annotation.SegmentView;
import com.ixrivan.imaiosecaseviewerandroid.cell.CellFragment;
import com.ixrivan.imaiosecaseviewerandroid.cell.LayoutCellFragment;
import com.ixrivan.imaiosecaseviewerandroid.cell.LayoutSelection;
import com.ixrivan.imaiosecaseviewerandroid.navigation.SwitchUtilsElements;
import com.ixrivan.imaiosecaseviewerandroid.navigation.ViewerNavigationFragment;
import com.ixrivan.imaiosecaseviewerandroid.utils.Screenshot;
import com.ixrivan.imaiosecaseviewerandroid.utils.ViewerException;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;
import java.util.zip.ZipOutputStream;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The viewer's jobs through ECaseViewerFragment embedded in a host activity, menu shown. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ViewerJobsTest {

    /**
     * Tests match whole strings in calls, such as "opened CT 16" or "tool CONTRAST_LUMINOSITY", so
     * changing a format here breaks those assertions. Callbacks that no test checks are left
     * empty.
     */
    public static class Host extends AppCompatActivity implements ECaseViewerFragment.ECaseViewerListener {
        final List<String> calls = new ArrayList<>();

        @Override
        protected void onCreate(Bundle savedInstanceState) {
            // The theme has to be set before super.onCreate to apply to the views created
            // afterwards, and it has no action bar because the viewer brings its own toolbar
            // (R.id.toolbar).
            setTheme(R.style.AppTheme_NoActionBar);
            super.onCreate(savedInstanceState);
        }

        @Override public void onExamOpened(String modality, int count) { calls.add("opened " + modality + " " + count); }
        @Override public void onViewerStartLoading() { calls.add("start"); }
        @Override public void onViewerEndLoading() { calls.add("end"); }
        @Override public void onError(ViewerException e) { calls.add("error " + e.getMessage()); }
        @Override public void onToolSelected(SwitchUtilsElements e, String value) { calls.add("tool " + e); }
        @Override public void onPresentationToolSelected(String value) {}
        @Override public void onViewerDoubleTapEvent() { calls.add("doubletap"); }
        @Override public void onPresentationModeActivated() {}
        @Override public void onMPRModeActivated() {}
        @Override public void onMPRLoading(int value) {}
        @Override public void onMPREndLoading() {}
        @Override public void onBackArrow() { calls.add("back"); }
        @Override public void onPreLoad() { calls.add("preload"); }
    }

    /**
     * show() sets both of these again, so a second open in the same test replaces the earlier host
     * and viewer.
     */
    private Host host;
    private ECaseViewerFragment viewer;

    /**
     * A name is resolved against the /dicom/ test resources. A name starting with "/" is used as
     * is, which is how copies from rewritten() in the cache dir are passed. A missing resource
     * fails with an exception.
     */
    static List<ViewerEntry> entries(String... zips) throws Exception {
        List<ViewerEntry> list = new ArrayList<>();
        for (String zip : zips)
            list.add(new ViewerEntry(zip.startsWith("/") ? zip : new File(ViewerJobsTest.class.getResource("/dicom/" + zip).toURI()).getPath()));
        return list;
    }

    /** Path of a copy of sample `zip` with `from` replaced by `to` (of the same length) in each entry, named with `prefix`. */
    public static String rewritten(String zip, String prefix, String from, String to) throws Exception {
        // The copy goes to the app cache dir with an absolute path, which entries() then accepts
        // unchanged.
        File copy = new File(RuntimeEnvironment.getApplication().getCacheDir(), prefix + zip);
        try (ZipFile in = new ZipFile(new File(ViewerJobsTest.class.getResource("/dicom/" + zip).toURI()));
             ZipOutputStream out = new ZipOutputStream(new FileOutputStream(copy))) {
            for (ZipEntry e : Collections.list(in.entries())) {
                // Entry names get the same prefix as the zip file.
                out.putNextEntry(new ZipEntry(prefix + e.getName()));
                // ISO-8859-1 maps each byte to exactly one char and back, so the only bytes that
                // change are those of the replaced text. `to` must be as long as `from` so that
                // the offsets of the data after it are kept.
                out.write(new String(in.getInputStream(e).readAllBytes(), "ISO-8859-1").replace(from, to).getBytes("ISO-8859-1"));
            }
        }
        return copy.getPath();
    }

    private void open(String... zips) throws Exception {
        show(ECaseViewerFragment.newInstance(entries(zips), false));
    }

    /**
     * Each call builds a new host activity, so tests that open twice (the lossless and MONOCHROME1
     * tests) compare against a viewer that is already gone.
     */
    private void show(ECaseViewerFragment fragment) {
        host = Robolectric.buildActivity(Host.class).setup().get();
        viewer = fragment;
        // commitNow attaches the fragment synchronously, and the idle() that follows runs the work
        // posted to the main looper, which the assertions rely on having finished.
        host.getSupportFragmentManager().beginTransaction().add(android.R.id.content, viewer).commitNow();
        idle();
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * The tags are looked up in two levels of child fragment managers (viewer, then navigation).
     * If a tag changes, this returns null and the test fails with a NullPointerException.
     */
    private ViewerNavigationFragment nav() {
        return (ViewerNavigationFragment) viewer.getChildFragmentManager().findFragmentByTag("NavigationFragmentTag");
    }

    private LayoutCellFragment layout() {
        return (LayoutCellFragment) nav().getChildFragmentManager().findFragmentByTag("LayoutCellFragmentTag");
    }

    /**
     * Any n other than 1, 2 or 3 gives the fourth cell.
     */
    private CellFragment cell(int n) {
        LayoutCellFragment l = layout();
        return n == 1 ? l.cellFragment1 : n == 2 ? l.cellFragment2 : n == 3 ? l.cellFragment3 : l.cellFragment4;
    }

    private <T extends View> T find(int id) {
        return host.findViewById(id);
    }

    private String text(int cell, int id) {
        return ((TextView) cell(cell).getView().findViewById(id)).getText().toString().trim();
    }

    private void click(View v) {
        v.performClick();
        idle();
    }

    /** Clicks item `position` of a RecyclerView; `id` is the clickable view inside the item. */
    private void clickItem(int recyclerId, int position, int id) {
        // findViewHolderForAdapterPosition only finds holders that are laid out, so an off-screen
        // position gives null.
        click(((RecyclerView) find(recyclerId)).findViewHolderForAdapterPosition(position).itemView.findViewById(id));
    }

    /**
     * Each (x,y) pair in xy becomes one finger pointer with ids 0 to n-1, so four floats make two
     * pointers. `down` is the gesture's start time and `t` the event's own time, which gesture
     * detectors use to tell taps, double taps and drags apart.
     */
    private static MotionEvent event(long down, long t, int action, float... xy) {
        int n = xy.length / 2;
        MotionEvent.PointerProperties[] props = new MotionEvent.PointerProperties[n];
        MotionEvent.PointerCoords[] coords = new MotionEvent.PointerCoords[n];
        for (int i = 0; i < n; i++) {
            props[i] = new MotionEvent.PointerProperties();
            props[i].id = i;
            props[i].toolType = MotionEvent.TOOL_TYPE_FINGER;
            coords[i] = new MotionEvent.PointerCoords();
            coords[i].x = xy[2 * i];
            coords[i].y = xy[2 * i + 1];
            coords[i].pressure = 1;
        }
        return MotionEvent.obtain(down, t, action, n, props, coords, 0, 0, 1, 1, 0, 0, InputDevice.SOURCE_TOUCHSCREEN, 0);
    }

    /** One finger from (x0,y0) to (x1,y1); lift = false keeps it down. */
    private void drag(View v, float x0, float y0, float x1, float y1, boolean lift) {
        // The ten moves are 10 ms apart and step evenly. For (150,100) to (150,300), move i is at
        // y = 100 + 20i and reaches 300 at 100 ms, and the up comes at 120 ms.
        long t = SystemClock.uptimeMillis();
        v.dispatchTouchEvent(event(t, t, MotionEvent.ACTION_DOWN, x0, y0));
        for (int i = 1; i <= 10; i++)
            v.dispatchTouchEvent(event(t, t + 10 * i, MotionEvent.ACTION_MOVE, x0 + (x1 - x0) * i / 10, y0 + (y1 - y0) * i / 10));
        if (lift)
            v.dispatchTouchEvent(event(t, t + 120, MotionEvent.ACTION_UP, x1, y1));
        idle();
    }

    /**
     * The finger is held 50 ms at one point. frames() then lets 600 ms pass, more than Android's
     * default 300 ms double-tap timeout, so taps in a row stay separate.
     */
    private void tap(View v, float x, float y) {
        long t = SystemClock.uptimeMillis();
        v.dispatchTouchEvent(event(t, t, MotionEvent.ACTION_DOWN, x, y));
        v.dispatchTouchEvent(event(t, t + 50, MotionEvent.ACTION_UP, x, y));
        frames();
    }

    /** Lets time pass and draws the window, as the display would between gestures. */
    private void frames() {
        // Each step moves the main looper clock 20 ms and draws the whole decor view into a
        // scratch bitmap, which runs the views' drawing code as a real frame would.
        View root = host.getWindow().getDecorView();
        Bitmap b = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        for (int i = 0; i < 30; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
            root.draw(new android.graphics.Canvas(b));
        }
    }

    /** Two fingers at a and b; a moves by (dax, dy), b by (dbx, dy). */
    private void twoFingers(View v, float ax, float bx, float y, float dax, float dbx, float dy) {
        // The events go in this order: first finger down, then the second pointer down (index 1
        // put in with ACTION_POINTER_INDEX_SHIFT), ten shared moves, second pointer up, first
        // finger up. With ax=40, bx=240, dax=-35 and dbx=35, the fingers end 270 px apart instead
        // of 200, a pinch out. Equal dax and dbx keep the spacing and make a pan.
        long t = SystemClock.uptimeMillis();
        v.dispatchTouchEvent(event(t, t, MotionEvent.ACTION_DOWN, ax, y));
        v.dispatchTouchEvent(event(t, t + 5, MotionEvent.ACTION_POINTER_DOWN | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT), ax, y, bx, y));
        for (int i = 1; i <= 10; i++)
            v.dispatchTouchEvent(event(t, t + 5 + 10 * i, MotionEvent.ACTION_MOVE, ax + dax * i / 10, y + dy * i / 10, bx + dbx * i / 10, y + dy * i / 10));
        v.dispatchTouchEvent(event(t, t + 120, MotionEvent.ACTION_POINTER_UP | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT), ax + dax, y + dy, bx + dbx, y + dy));
        v.dispatchTouchEvent(event(t, t + 130, MotionEvent.ACTION_UP, ax + dax, y + dy));
        idle();
    }

    /**
     * Tests use MSCALE and MTRANS to map image coordinates to view coordinates: view x = MTRANS_X
     * + column × MSCALE_X, and the same with MTRANS_Y and MSCALE_Y for rows.
     */
    private float[] matrix(int cell) {
        float[] v = new float[9];
        cell(cell).getImageViewDicom().getImageMatrix().getValues(v);
        return v;
    }

    /**
     * For a grey pixel the red channel is the grey level from 0 to 255, which the inversion tests
     * compare as 255 minus the value.
     */
    private int centrePixel(int cell) {
        Bitmap b = cell(cell).getImageBitmap();
        return Color.red(b.getPixel(b.getWidth() / 2, b.getHeight() / 2));
    }

    /**
     * This gives the most recently shown dialog, so it must be called right after the click that
     * opens the one wanted.
     */
    private AlertDialog dialog() {
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    /**
     * This only fills the field. The caller then clicks the positive button to apply it.
     */
    private void confirm(AlertDialog d, int editId, String value) {
        ((EditText) d.findViewById(editId)).setText(value);
    }

    /**
     * The tool's position in the tool strip is its id minus one, so an id of 3 clicks item 2.
     */
    private void selectTool(SwitchUtilsElements tool) {
        clickItem(R.id.recyclerViewSwitchUtils, tool.getId() - 1, R.id.relativeView);
    }

    @Test
    public void displaysTwoSeriesInTwoCells() throws Exception {
        open("ax.zip", "sag.zip");
        // Passing calls.toString() as the message shows every recorded callback when the check
        // fails.
        assertTrue(host.calls.toString(), host.calls.contains("opened CT 16"));
        assertEquals(LayoutSelection.LAYOUT_TWO_H, layout().getLayoutSelection());
        assertEquals("SE 2", text(2, R.id.textViewSerieId));
        assertEquals("/8", text(2, R.id.textViewSeriesSize));
        assertEquals("Test Pair", ((Toolbar) find(R.id.toolbar)).getTitle().toString());
        assertEquals(View.VISIBLE, find(R.id.recyclerViewCells).getVisibility());
    }

    @Test
    public void jpegLosslessShowsSamePixelsAsNative() throws Exception {
        open("one.zip");
        // The pixels are copied so they stay available after the second open builds a new host and
        // cells. The lossless JPEG sample must then decode to an identical bitmap.
        Bitmap plain = cell(1).getImageBitmap().copy(Bitmap.Config.ARGB_8888, false);
        assertEquals(64, plain.getWidth());
        open("jll.zip");
        assertTrue(host.calls.contains("end"));
        assertTrue(plain.sameAs(cell(1).getImageBitmap()));
    }

    /**
     * The mpr.zip sample must be reported as a CT exam with count 32, and the centre pixel must
     * not be black, which shows its pixel data was read.
     */
    @Test
    public void implicitVrSeriesDisplays() throws Exception {
        open("mpr.zip");
        assertTrue(host.calls.toString(), host.calls.contains("opened CT 32"));
        assertEquals("16", text(1, R.id.textViewSeriesNumber));
        assertNotEquals(0, centrePixel(1));
    }

    /**
     * One image series and one DICOM series take the two cells. Exactly one of them is flagged
     * isDicom, and they hold 6 files between them.
     */
    @Test
    public void imageSeriesWithBase64NamesAndThenDicom() throws Exception {
        open("img.zip", "one.zip");
        assertEquals(2, layout().getLayoutSelection().getCellCount());
        assertNotEquals(cell(1).getSerie().isDicom, cell(2).getSerie().isDicom);
        assertEquals(6, cell(1).getSerie().fileList.size() + cell(2).getSerie().fileList.size());
    }

    @Test
    public void monochrome1IsShownInverted() throws Exception {
        open("one.zip");
        int normal = centrePixel(1);
        // Both tags are 11 characters, as rewritten() requires. The centre grey must become 255
        // minus the original, within 1: a value of 100 should read about 155.
        open(rewritten("one.zip", "m1_", "MONOCHROME2", "MONOCHROME1"));
        assertEquals(255 - normal, centrePixel(1), 1);
    }

    @Test
    public void viewerRestoredAfterTheAppWasKilledShowsItsSeriesAgain() throws Exception {
        ActivityController<Host> killed = Robolectric.buildActivity(Host.class).setup();
        killed.get().getSupportFragmentManager().beginTransaction().add(android.R.id.content, ECaseViewerFragment.newInstance(entries("one.zip"), false)).commitNow();
        idle();
        Bundle saved = new Bundle();
        // The saved state of a running host is used to build a fresh host, as Android does after
        // the process is killed. The fragment manager then recreates the viewer in
        // android.R.id.content, and it must show image 1 again.
        killed.pause().stop().saveInstanceState(saved);
        host = Robolectric.buildActivity(Host.class).setup(saved).get();
        idle();
        viewer = (ECaseViewerFragment) host.getSupportFragmentManager().findFragmentById(android.R.id.content);
        assertEquals("1", text(1, R.id.textViewSeriesNumber));
    }

    @Test
    public void dragScrollsSlices() throws Exception {
        open("one.zip");
        assertEquals("1", text(1, R.id.textViewSeriesNumber));
        // A 200 px downward drag moves from the first image to file index 2, whose label reads
        // "3": the label is the zero-based index plus one.
        drag(cell(1).getView(), 150, 100, 150, 300, true);
        assertEquals(2, cell(1).getCurrentFileId().intValue());
        assertEquals("3", text(1, R.id.textViewSeriesNumber));
    }

    /**
     * The hint shows the current image, 1. Entering 2 and confirming goes to file index 1, because
     * labels are one-based and indexes zero-based.
     */
    @Test
    public void imageNumberDialogJumps() throws Exception {
        open("one.zip");
        click(cell(1).getView().findViewById(R.id.textViewSeriesNumber));
        AlertDialog d = dialog();
        assertEquals("1", ((EditText) d.findViewById(R.id.editTextImgNumber)).getHint().toString());
        confirm(d, R.id.editTextImgNumber, "2");
        click(d.getButton(Dialog.BUTTON_POSITIVE));
        assertEquals(1, cell(1).getCurrentFileId().intValue());
    }

    /**
     * After a diagonal drag with the contrast tool, the width and centre labels must differ from
     * 400 and 40, and the centre pixel must change.
     */
    @Test
    public void contrastToolDragChangesWindow() throws Exception {
        open("one.zip");
        selectTool(SwitchUtilsElements.CONTRAST_LUMINOSITY);
        assertTrue(host.calls.contains("tool CONTRAST_LUMINOSITY"));
        int before = centrePixel(1);
        drag(cell(1).getView(), 100, 150, 200, 250, true);
        assertNotEquals("400", text(1, R.id.textViewWW));
        assertNotEquals("40", text(1, R.id.textViewWC));
        assertNotEquals(before, centrePixel(1));
    }

    /**
     * The dialog opens from the width label. The positive button applies the centre (editTextWL)
     * and the width together.
     */
    @Test
    public void windowDialogSetsWidthAndCentre() throws Exception {
        open("one.zip");
        click(cell(1).getView().findViewById(R.id.textViewWW));
        AlertDialog d = dialog();
        confirm(d, R.id.editTextWL, "-50");
        confirm(d, R.id.editTextWW, "100");
        click(d.getButton(Dialog.BUTTON_POSITIVE));
        assertEquals("100", text(1, R.id.textViewWW));
        assertEquals("-50", text(1, R.id.textViewWC));
    }

    /**
     * A long click on the centre label opens a list of six presets. Item 2 must set width 1400 and
     * centre -700.
     */
    @Test
    public void presetDialogAppliesCtPreset() throws Exception {
        open("one.zip");
        cell(1).getView().findViewById(R.id.textViewWC).performLongClick();
        idle();
        RecyclerView list = dialog().findViewById(R.id.recyclerViewDialogPreset);
        assertEquals(6, list.getAdapter().getItemCount());
        click(list.findViewHolderForAdapterPosition(2).itemView);
        assertEquals("1400", text(1, R.id.textViewWW));
        assertEquals("-700", text(1, R.id.textViewWC));
    }

    @Test
    public void presetPanelAppliesDynamicWindow() throws Exception {
        open("one.zip");
        selectTool(SwitchUtilsElements.CONTRAST_LUMINOSITY);
        assertEquals(View.VISIBLE, find(R.id.linearLayoutPreselect).getVisibility());
        clickItem(R.id.recyclerViewPreset, 1, R.id.constraintLayoutPreset);
        int[] px = cell(1).getImage16().getOriginalImageData();
        int min = Integer.MAX_VALUE, max = Integer.MIN_VALUE;
        // Preset item 1 must derive the window from the raw values: width = max − min and centre =
        // (max + min) / 2 with integer division. For example, values from -1000 to 1001 give width
        // 2001 and centre 0.
        for (int p : px) { min = Math.min(min, p); max = Math.max(max, p); }
        assertEquals(String.valueOf(max - min), text(1, R.id.textViewWW));
        assertEquals(String.valueOf((max + min) / 2), text(1, R.id.textViewWC));
    }

    /**
     * Turning the invert switch on must turn each grey g into 255 − g, within 1.
     */
    @Test
    public void invertSwitchInvertsGreys() throws Exception {
        open("one.zip");
        int before = centrePixel(1);
        click(find(R.id.switchInvert));
        assertEquals(255 - before, centrePixel(1), 1);
    }

    /**
     * Fingers 200 px apart spread to 270 px, and the horizontal scale must grow by more than 10
     * percent.
     */
    @Test
    public void pinchZooms() throws Exception {
        open("one.zip");
        float scale = matrix(1)[Matrix.MSCALE_X];
        twoFingers(cell(1).getView(), 40, 240, 200, -35, 35, 0);
        assertTrue(matrix(1)[Matrix.MSCALE_X] > scale * 1.1f);
    }

    /**
     * The pinch and double tap run twice, so the second fit starts from whatever the first round
     * left behind. The scale must end at the first fit within 0.01.
     */
    @Test
    public void doubleTapAfterASecondPinchFitsTheImageAgain() throws Exception {
        open("one.zip");
        float scale = matrix(1)[Matrix.MSCALE_X];
        for (int round = 0; round < 2; round++) {
            twoFingers(cell(1).getView(), 40, 240, 200, -35, 35, 0);
            doubleTap(cell(1).getView());
        }
        assertEquals(scale, matrix(1)[Matrix.MSCALE_X], 0.01f);
    }

    /**
     * Both fingers move 50 px right and 30 px down with their spacing unchanged. The x translation
     * must grow by more than 20, and the scale must stay the same.
     */
    @Test
    public void twoFingerDragPans() throws Exception {
        open("one.zip");
        float[] before = matrix(1);
        twoFingers(cell(1).getView(), 60, 250, 200, 50, 50, 30);
        assertTrue(matrix(1)[Matrix.MTRANS_X] > before[Matrix.MTRANS_X] + 20);
        assertEquals(before[Matrix.MSCALE_X], matrix(1)[Matrix.MSCALE_X], 0.01f);
    }

    /**
     * A double tap on cell 2 shows its series alone in cell 1 in the one-cell layout and reports
     * "doubletap". A second double tap restores two cells with a different series in cell 1.
     */
    @Test
    public void doubleTapMaximisesCellAndRestores() throws Exception {
        open("ax.zip", "sag.zip");
        Object sagittal = cell(2).getSerie();
        doubleTap(cell(2).getView());
        assertEquals(LayoutSelection.LAYOUT_ONE, layout().getLayoutSelection());
        assertSame(sagittal, cell(1).getSerie());
        assertTrue(host.calls.contains("doubletap"));
        doubleTap(cell(1).getView());
        assertEquals(LayoutSelection.LAYOUT_TWO_H, layout().getLayoutSelection());
        assertNotEquals(sagittal, cell(1).getSerie());
    }

    private void doubleTap(View v) {
        long t = SystemClock.uptimeMillis();
        v.dispatchTouchEvent(event(t, t, MotionEvent.ACTION_DOWN, 100, 100));
        v.dispatchTouchEvent(event(t, t + 50, MotionEvent.ACTION_UP, 100, 100));
        // The second tap starts 150 ms after the first, inside Android's default 300 ms double-tap
        // timeout, and each tap is held for 50 ms.
        v.dispatchTouchEvent(event(t + 150, t + 150, MotionEvent.ACTION_DOWN, 100, 100));
        v.dispatchTouchEvent(event(t + 150, t + 200, MotionEvent.ACTION_UP, 100, 100));
        idle();
    }

    /**
     * The second cell starts below the first. Layout item 2 must put it to the right, with its top
     * at 0 within 2 px.
     */
    @Test
    public void layoutSwitchPutsCellsSideBySide() throws Exception {
        open("ax.zip", "sag.zip");
        View second = layout().getView().findViewById(R.id.cellFragment2);
        assertTrue(second.getTop() > 0);
        clickItem(R.id.recyclerViewSwitchLayouts, 2, R.id.relativeView);
        assertEquals(LayoutSelection.LAYOUT_TWO_V, layout().getLayoutSelection());
        assertTrue(second.getLeft() > 0);
        assertEquals(0, second.getTop(), 2);
    }

    /**
     * A drag starts on strip item 1 and the finger stays down. Cell 1 then gets a drag start and a
     * drop, after which its series and cell 2's must be swapped.
     */
    @Test
    public void dragFromStripSwapsSeriesIntoCell() throws Exception {
        open("ax.zip", "sag.zip");
        Object axial = cell(1).getSerie();
        RecyclerView strip = find(R.id.recyclerViewCells);
        drag(strip.findViewHolderForAdapterPosition(1).itemView, 30, 50, 30, 10, false);
        for (int action : new int[]{DragEvent.ACTION_DRAG_STARTED, DragEvent.ACTION_DROP}) {
            // DragEvent has no public constructor, so each event is built by reflection and only
            // its action is set.
            DragEvent e = ReflectionHelpers.callConstructor(DragEvent.class);
            ReflectionHelpers.setField(e, "mAction", action);
            cell(1).getView().dispatchDragEvent(e);
        }
        idle();
        assertSame(axial, cell(2).getSerie());
        assertNotEquals(axial, cell(1).getSerie());
    }

    @Test
    public void crossReferenceLinesShowOtherSlices() throws Exception {
        open("ax.zip", "sag.zip");
        assertTrue(((CompoundButton) find(R.id.switchCrossRef)).isChecked());
        // the sagittal slice shown (x = -10 mm) cuts the axial image at column (-10 + 78.75) / 2.5
        float[] m = matrix(1);
        // Column 27.5 is mapped through cell 1's matrix, and the mean x of the coloured pixels
        // must be within 1.5 px of it.
        assertEquals(m[Matrix.MTRANS_X] + 27.5f * m[Matrix.MSCALE_X], linePixels(1)[0], 1.5f);
        // the axial slice shown (z = -10 mm) cuts the sagittal image at row (78.75 + 10) / 2.5, across it
        m = matrix(2);
        // The line runs across the whole sagittal image, so its mean x must be near column 32, the
        // middle of a 64-wide image. Its mean y must match row 35.5.
        assertEquals(m[Matrix.MTRANS_Y] + 35.5f * m[Matrix.MSCALE_Y], linePixels(2)[1], 1.5f);
        assertEquals(m[Matrix.MTRANS_X] + 32 * m[Matrix.MSCALE_X], linePixels(2)[0], 3);
        click(find(R.id.switchCrossRef));
        assertNull(linePixels(1));
    }

    /** Mean place, in cell n's image view, of the coloured pixels over its image in the window as drawn; null when none. */
    private float[] linePixels(int n) {
        View root = host.getWindow().getDecorView();
        ImageView image = cell(n).getImageViewDicom();
        Bitmap shot = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new android.graphics.Canvas(shot));
        int[] at = new int[2];
        image.getLocationInWindow(at);
        // This assumes a 64 × 64 image. Mapping that rect through the matrix and clipping it to
        // the view limits the scan to image pixels that are visible.
        RectF r = new RectF(0, 0, 64, 64);
        image.getImageMatrix().mapRect(r);
        r.intersect(0, 0, image.getWidth(), image.getHeight());
        float sx = 0, sy = 0;
        int k = 0;
        for (int x = (int) r.left; x < r.right; x++)
            for (int y = (int) r.top; y < r.bottom; y++) {
                int p = shot.getPixel(at[0] + x, at[1] + y);
                // The screenshot covers the whole window, so the view's window offset is added to
                // each coordinate.
                if (Math.abs(Color.red(p) - Color.blue(p)) > 30) {
                    sx += x;
                    sy += y;
                    k++;
                }
            }
        return k < 50 ? null : new float[]{sx / k, sy / k};
    }

    /**
     * With the cells linked, a downward drag in cell 1 also moves cell 2 to a later image. A
     * sideways pan must shift both translations by the same amount within 0.01, and a sideways
     * window drag must give cell 2 the same width label.
     */
    @Test
    public void linkedCellsScrollPanAndWindowTogether() throws Exception {
        open("ax.zip", "sag.zip");
        click(find(R.id.switchLinkCell));
        int second = cell(2).getCurrentFileId();
        drag(cell(1).getView(), 150, 20, 150, 120, true);
        assertTrue(cell(2).getCurrentFileId() > second);
        // a sideways pan and a sideways window drag are passed on too
        float x1 = matrix(1)[Matrix.MTRANS_X], x2 = matrix(2)[Matrix.MTRANS_X];
        twoFingers(cell(1).getView(), 60, 250, 100, 50, 50, 0);
        assertTrue(matrix(1)[Matrix.MTRANS_X] > x1 + 20);
        assertEquals(matrix(1)[Matrix.MTRANS_X] - x1, matrix(2)[Matrix.MTRANS_X] - x2, 0.01f);
        selectTool(SwitchUtilsElements.CONTRAST_LUMINOSITY);
        drag(cell(1).getView(), 100, 150, 200, 150, true);
        assertNotEquals("400", text(1, R.id.textViewWW));
        assertEquals(text(1, R.id.textViewWW), text(2, R.id.textViewWW));
    }

    /** Ruler over image columns 10 to 40 of row 32 in cell 1; leaves the second finger down when !lift. */
    private void ruler(boolean lift) {
        ruler(10, 32, 40, 32, lift);
    }

    /** Ruler in cell 1 from image column c0, row r0 to column c1, row r1. */
    private void ruler(float c0, float r0, float c1, float r1, boolean lift) {
        // The start is placed with a tap. The end is a drag that stays at one point, so the second
        // end lands exactly there.
        float[] m = matrix(1);
        tap(cell(1).getView(), m[Matrix.MTRANS_X] + c0 * m[Matrix.MSCALE_X], m[Matrix.MTRANS_Y] + r0 * m[Matrix.MSCALE_Y]);
        float x = m[Matrix.MTRANS_X] + c1 * m[Matrix.MSCALE_X], y = m[Matrix.MTRANS_Y] + r1 * m[Matrix.MSCALE_Y];
        drag(cell(1).getView(), x, y, x, y, lift);
    }

    /** Sample ax.zip or mpr.zip with rows 1.25 mm apart (PixelSpacing's first value) and columns 2.5 mm apart. */
    public static String flatPixels(String zip) throws Exception {
        return rewritten(zip, "flat_", "2.5\\2.5 ", "1.25\\2.5");
    }

    /**
     * A horizontal ruler over 30 columns must read 30 × 2.5 = 75 mm, and a vertical one over 30
     * rows 30 × 1.25 = 37.5 mm. This shows that rows and columns use their own spacing. Each
     * segment must also show its label.
     */
    @Test
    public void levelAndVerticalRulersMeasureInMillimetres() throws Exception {
        open(flatPixels("ax.zip"));
        selectTool(SwitchUtilsElements.RULER);
        ruler(true);
        ruler(55, 50, 55, 20, true);
        List<SegmentView> segments = cell(1).getCurrentFile().segmentViews;
        assertEquals(2, segments.size());
        assertEquals(30 * 2.5, segments.get(0).getDistance(), 0.5);
        assertEquals(30 * 1.25, segments.get(1).getDistance(), 0.5);
        for (SegmentView s : segments)
            assertTrue(showsLabel(s));
    }

    /** The label is white text outlined in black, the only black the segment draws. */
    private static boolean showsLabel(View segment) {
        Bitmap b = Screenshot.takescreenshot(segment);
        int[] px = new int[b.getWidth() * b.getHeight()];
        b.getPixels(px, 0, b.getWidth(), 0, 0, b.getWidth(), b.getHeight());
        for (int p : px)
            if (Color.alpha(p) > 200 && Color.red(p) + Color.green(p) + Color.blue(p) < 60)
                return true;
        return false;
    }

    @Test
    public void magnifierFollowsTheDrawingFinger() throws Exception {
        open("ax.zip");
        selectTool(SwitchUtilsElements.RULER);
        ruler(false);
        assertSame(find(R.id.relativeRootLayout), layout().getMagnifyView().getParent());
        // While the finger is still down, the magnifier is attached to the root layout. An up
        // event must remove it and clear the layout's reference.
        cell(1).getView().dispatchTouchEvent(event(0, 200, MotionEvent.ACTION_UP, 100, 100));
        assertNull(layout().getMagnifyView());
    }

    /**
     * Four separate taps build one protractor, and its second segment must have an end.
     */
    @Test
    public void protractorIsDrawnSelectedByLabelAndDeleted() throws Exception {
        open("one.zip");
        selectTool(SwitchUtilsElements.PROTRACTOR);
        View v = cell(1).getView();
        tap(v, 100, 100);
        tap(v, 200, 100);
        tap(v, 100, 200);
        tap(v, 100, 300);
        List<ProtractorView> protractors = cell(1).getCurrentFile().protractorViews;
        assertEquals(1, protractors.size());
        ProtractorView p = protractors.get(0);
        assertNotNull(p.segmentView2.endX);
        // The touch goes 8 px right of and 8 px above the point halfway between the two segments'
        // start points. Held for a second, it must select this one annotation.
        float x = (p.segmentView1.startXMod + p.segmentView2.startXMod) / 2, y = (p.segmentView1.startYMod + p.segmentView2.startYMod) / 2;
        p.dispatchTouchEvent(event(0, 0, MotionEvent.ACTION_DOWN, x + 8, y - 8));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertTrue(layout().isSelectAnnotMode());
        assertEquals("1 annotation", ((TextView) find(R.id.textViewAnnotSelect)).getText().toString());
        click(find(R.id.buttonDelAnnot));
        assertTrue(protractors.isEmpty());
        assertFalse(layout().isSelectAnnotMode());
    }

    /**
     * With annotations switched off, the ruler segment must leave its parent, the ruler must
     * deactivate and the list tool must be selected. Switching back must reattach the segment.
     */
    @Test
    public void annotationSwitchHidesMeasurementsAndTools() throws Exception {
        open("one.zip");
        selectTool(SwitchUtilsElements.RULER);
        ruler(true);
        SegmentView segment = cell(1).getCurrentFile().segmentViews.get(0);
        click(find(R.id.switchAnnotation));
        assertNull(segment.getParent());
        assertFalse(SwitchUtilsElements.RULER.isActive());
        assertEquals(SwitchUtilsElements.LIST.getId(), layout().getSelectedUtil());
        click(find(R.id.switchAnnotation));
        assertNotNull(segment.getParent());
    }

    /**
     * The JSON gives an arrow for positions "0" and "1". The first image must show one ArrowView,
     * and after dragging to file index 2 none may show.
     */
    @Test
    public void predefinedArrowShownOnItsSlices() throws Exception {
        String json = "[{\"type\":\"arrow\",\"color\":\"#FF0000\",\"instance\":{\"start\":[{\"x\":10,\"y\":10},{\"x\":20,\"y\":20}],"
                + "\"end\":[{\"x\":30,\"y\":30},{\"x\":40,\"y\":40}],\"pos\":[\"0\",\"1\"]}}]";
        List<ViewerEntry> list = entries("one.zip");
        list.set(0, new ViewerEntry(list.get(0).zipFile, null, json));
        show(ECaseViewerFragment.newInstance(list, false));
        assertEquals(1, arrows());
        drag(cell(1).getView(), 150, 100, 150, 300, true);
        assertEquals(0, arrows());
    }

    /**
     * Only direct children of the cell layout are counted.
     */
    private int arrows() {
        ViewGroup g = cell(1).getConstraintLayoutCell();
        int n = 0;
        for (int i = 0; i < g.getChildCount(); i++)
            if (g.getChildAt(i) instanceof ArrowView) n++;
        return n;
    }

    /**
     * Reset must clear invert, return to the list tool and bring back the two-cell horizontal
     * layout with cell 2 visible, even after another layout was picked.
     */
    @Test
    public void resetRestoresToolInvertAndLayout() throws Exception {
        open("ax.zip", "sag.zip");
        selectTool(SwitchUtilsElements.CONTRAST_LUMINOSITY);
        click(find(R.id.switchInvert));
        clickItem(R.id.recyclerViewSwitchLayouts, 0, R.id.relativeView);
        click(find(R.id.buttonReset));
        assertFalse(((CompoundButton) find(R.id.switchInvert)).isChecked());
        assertEquals(SwitchUtilsElements.LIST.getId(), layout().getSelectedUtil());
        assertEquals(LayoutSelection.LAYOUT_TWO_H, layout().getLayoutSelection());
        assertEquals(View.VISIBLE, cell(2).getView().getVisibility());
    }

    private ImageButton toolbarButton(boolean drawerToggle) {
        Toolbar toolbar = find(R.id.toolbar);
        String open = host.getString(R.string.navigation_drawer_open);
        for (int i = 0; i < toolbar.getChildCount(); i++) {
            View c = toolbar.getChildAt(i);
            // The first image button whose content description matches navigation_drawer_open is
            // the drawer toggle. With false, the first image button without that description is
            // returned as the back arrow. If nothing matches, the result is null.
            if (c instanceof ImageButton && drawerToggle == open.equals(c.getContentDescription()))
                return (ImageButton) c;
        }
        return null;
    }

    @Test
    public void backArrowTellsTheHost() throws Exception {
        open("one.zip");
        click(toolbarButton(false));
        assertTrue(host.calls.contains("back"));
    }

    @Test
    public void endToggleOpensSettingsDrawer() throws Exception {
        open("one.zip");
        DrawerLayout drawer = find(R.id.drawer_layout);
        toolbarButton(true).performClick();
        // Frames let the drawer's opening animation run before isDrawerOpen is checked.
        frames();
        assertTrue(drawer.isDrawerOpen(GravityCompat.END));
    }

    /**
     * A preloaded viewer with no data must report "preload". The files are then prepared into
     * ViewerData with two previews and handed over, and after an idle the viewer must report the
     * exam and label cell 2's series as it does after an ordinary open.
     */
    @Test
    public void preloadThenViewerData() throws Exception {
        show(ECaseViewerFragment.preLoadViewer(false, false, null));
        assertTrue(host.calls.contains("preload"));
        ViewerData data = viewer.prepareFiles(entries("ax.zip", "sag.zip"));
        assertEquals(2, data.previews.size());
        viewer.setViewerData(data);
        idle();
        assertTrue(host.calls.toString(), host.calls.contains("opened CT 16"));
        assertEquals("SE 2", text(2, R.id.textViewSerieId));
    }
}
