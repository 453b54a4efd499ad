/*
 * Example host activity for the viewer library. It builds a ViewerEntry from each zip path in its
 * launch intent and adds one ECaseViewerFragment under a tag. getViewer uses that tag to reach the
 * fragment from the listener callbacks. When MPR mode turns on, it prepares the data on a worker
 * thread and then displays it on the UI thread. Each presenter tool choice is written as an int id
 * to private preferences, and closing the presenter is passed back to the viewer. The remaining
 * viewer callbacks do nothing.
 */
package com.ixrivan.imaiosecaseviewerandroid.example;

import android.os.Bundle;
import android.util.Log;

import androidx.appcompat.app.AppCompatActivity;

import com.ixrivan.imaiosecaseviewerandroid.ECaseViewerFragment;
import com.ixrivan.imaiosecaseviewerandroid.R;
import com.ixrivan.imaiosecaseviewerandroid.ViewerEntry;
import com.ixrivan.imaiosecaseviewerandroid.navigation.SwitchUtilsElements;
import com.ixrivan.imaiosecaseviewerandroid.utils.ViewerException;

import java.util.ArrayList;

import fr.ixrivan.imaiospresenterandroid.PresenterFragment;
import fr.ixrivan.imaiospresenterandroid.paint.ColorPaintTool;
import fr.ixrivan.imaiospresenterandroid.paint.PaintTool;
import fr.ixrivan.imaiospresenterandroid.paint.ThicknessPaintTool;

/**
 * Example host of the viewer library: shows the series zips given in EXTRA_SERIES with the menu, and does
 * the host's part of MPR (prepareMPR off the UI thread, then displayMPR) and of presentation mode (tool
 * choices kept in the shared_presenter preferences, close through onExitPresenter).
 */
public class ViewerExampleActivity extends AppCompatActivity implements ECaseViewerFragment.ECaseViewerListener, PresenterFragment.PresenterListener {

    /**
     * Intent extra holding a String array of series zip paths. It must be present, because
     * onCreate iterates it directly.
     */
    public static final String EXTRA_SERIES = "series";
    /**
     * Tag under which the viewer fragment is added and later looked up.
     */
    private static final String VIEWER_TAG = "viewer";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        setTheme(R.style.Theme_MaterialComponents_Light_NoActionBar);
        super.onCreate(savedInstanceState);
        // The viewer is added only on first creation. On recreation the fragment manager restores
        // it, so adding it again would stack a second viewer.
        if (savedInstanceState == null) {
            ArrayList<ViewerEntry> entries = new ArrayList<>();
            for (String zip : getIntent().getStringArrayExtra(EXTRA_SERIES)) {
                entries.add(new ViewerEntry(zip));
            }
            getSupportFragmentManager().beginTransaction()
                    .add(android.R.id.content, ECaseViewerFragment.newInstance(entries), VIEWER_TAG).commit();
        }
    }

    /**
     * Returns null until the add transaction has been committed and executed.
     */
    public ECaseViewerFragment getViewer() {
        return (ECaseViewerFragment) getSupportFragmentManager().findFragmentByTag(VIEWER_TAG);
    }

    @Override
    public void onMPRModeActivated() {
        final ECaseViewerFragment viewer = getViewer();
        // prepareMPR runs off the UI thread, and displayMPR is posted back to the UI thread only
        // after it returns. This order lets display use the prepared data.
        new Thread(new Runnable() {
            @Override
            public void run() {
                viewer.prepareMPR();
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        viewer.displayMPR();
                    }
                });
            }
        }).start();
    }

    @Override
    public void onPaintToolSelected(PaintTool paintTool) {
        // The key names match the ones read back from the presenter's saved state after it
        // reopens. apply writes the ids in the background.
        savePresenterTool("selectedPaintTool", paintTool.getId());
    }

    @Override
    public void onPaintToolColorSelected(ColorPaintTool paintTool) {
        savePresenterTool("selectedColor", paintTool.getId());
    }

    @Override
    public void onPaintToolThickness(ThicknessPaintTool paintTool) {
        savePresenterTool("selectedThickness", paintTool.getId());
    }

    @Override
    public void onExit() {
        // The presenter's close button lands here, and the viewer removes its presenter.
        getViewer().onExitPresenter();
    }

    private void savePresenterTool(String key, int id) {
        getSharedPreferences(getString(R.string.shared_presenter), MODE_PRIVATE).edit().putInt(key, id).apply();
    }

    @Override
    public void onError(ViewerException viewerException) {
        // String.valueOf turns a null exception message into the text "null" before it is logged.
        Log.e("ViewerExample", String.valueOf(viewerException.getMessage()));
    }

    /**
     * The host needs nothing from these events, so they are left empty.
     */
    @Override public void onExamOpened(String sha512Name, int nbActions) {}
    @Override public void onViewerStartLoading() {}
    @Override public void onViewerEndLoading() {}
    @Override public void onToolSelected(SwitchUtilsElements e, String value) {}
    @Override public void onPresentationToolSelected(String value) {}
    @Override public void onViewerDoubleTapEvent() {}
    @Override public void onPresentationModeActivated() {}
    @Override public void onMPRLoading(int value) {}
    @Override public void onMPREndLoading() {}
    @Override public void onBackArrow() {}
    @Override public void onPreLoad() {}
}
