/*
 * Drives the home screen's bundle cards, toolbar icons and dialog fragments through the QuizSteps
 * helpers, against the replacement server. Most tests log in and some start anonymously. Tests
 * then check the dialog texts and the downloaded files. A download leaves
 * "<id>_<version>_structure.sqlite" among the databases and a "<id>_<version>_series.zip" folder
 * among the files. Tests rename or create such files to stand for an older version or for another
 * bundle.
 */
package com.ixrivan.qevlar;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.ConnectivityManager;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.ixrivan.qevlar.Activity.MainActivity;
import com.ixrivan.qevlar.Activity.SessionActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.io.File;

/** Browse and refresh bundles, download and update, delete, refusals. */
@RunWith(RobolectricTestRunner.class)
public class BundlesTest {

    /**
     * Waits until the dialog fragment is added under the tag, then reads its message text view.
     */
    private static String message(MainActivity main, String tag) {
        QuizSteps.await(() -> main.getSupportFragmentManager().findFragmentByTag(tag) != null);
        View dialog = ((DialogFragment) main.getSupportFragmentManager().findFragmentByTag(tag)).getView();
        return ((TextView) dialog.findViewById(R.id.text_message_dialog)).getText().toString();
    }

    @Test
    public void homeListsTheAccountsBundlesAndRefreshes() throws Exception {
        MainActivity home = QuizSteps.login("alice@example.com", "alice-pass").get();
        RecyclerView list = home.findViewById(R.id.recycler_bundle);
        QuizSteps.card(list, R.id.tv_bundle_name, "Chest CT");
        QuizSteps.card(list, R.id.tv_bundle_name, "Spine CT");
        // The bundle grid is laid out in a single column here.
        assertEquals(1, ((GridLayoutManager) list.getLayoutManager()).getSpanCount());
        QuizSteps.toolbar(home, R.id.toolbar_sync).performClick();
        // The overlay is checked right after the click, before the main looper runs, because the
        // sync's end hides it again.
        assertEquals(View.VISIBLE, home.findViewById(R.id.loading_screen).getVisibility());
        // Waits until the overlay is gone and the list holds a view for each adapter item, which
        // is two after the refresh.
        QuizSteps.home(home);
        assertEquals(2, list.getAdapter().getItemCount());
    }

    @Test
    public void downloadAndUpdateStoreTheFilesAndStillUpdateCardsAfterASessionList() throws Exception {
        ActivityController<MainActivity> home = QuizSteps.login("alice@example.com", "alice-pass");
        QuizSteps.download(home.get(), "Chest CT");
        File structure = home.get().getDatabasePath("41001_1704110400_structure.sqlite");
        assertTrue(structure.exists());
        // The series archive ends up as a directory named after the zip.
        assertTrue(new File(home.get().getFilesDir(), "41001_1704110400_series.zip").isDirectory());
        // an older local version asks for the update, which downloads the bundle again
        assertTrue(structure.renameTo(home.get().getDatabasePath("41001_1700000000_structure.sqlite")));
        QuizSteps.back(home.pause());
        QuizSteps.card(home.get().findViewById(R.id.recycler_bundle), R.id.tv_bundle_name, "Chest CT").performClick();
        QuizSteps.press(home.get(), "UPDATE_DIALOG", R.id.button_ok);
        // The update downloads the bundle again, which brings back the file under the current
        // version and removes the older one.
        QuizSteps.await(() -> structure.exists());
        assertFalse(home.get().getDatabasePath("41001_1700000000_structure.sqlite").exists());
        // after a visit to a session list, a finished download still refreshes its card
        QuizSteps.await(() -> home.get().findViewById(R.id.loading_screen_progress).getVisibility() == View.GONE);
        QuizSteps.card(home.get().findViewById(R.id.recycler_bundle), R.id.tv_bundle_name, "Chest CT").performClick();
        home.pause();
        // Opens the session list that the card started, then takes it through to destroy, as
        // leaving that screen would.
        QuizSteps.open(SessionActivity.class).pause().stop().destroy();
        QuizSteps.back(home);
        QuizSteps.download(home.get(), "Spine CT");
        View spine = QuizSteps.card(home.get().findViewById(R.id.recycler_bundle), R.id.tv_bundle_name, "Spine CT");
        // The card of a downloaded bundle shows the play arrow, so this icon proves the download
        // finished after the session list was destroyed.
        assertEquals(R.drawable.ic_play_arrow_blue_24dp,
                shadowOf(((ImageView) spine.findViewById(R.id.imageDownloadButton)).getDrawable()).getCreatedFromResId());
    }

    @Test
    public void deleteModeRemovesOnlySelectedDownloadedBundles() throws Exception {
        MainActivity home = QuizSteps.login("alice@example.com", "alice-pass").get();
        QuizSteps.download(home, "Chest CT");
        // another bundle's files whose id begins with Chest CT's
        File otherStructure = home.getDatabasePath("410011_1704110400_structure.sqlite");
        File otherSeries = new File(home.getFilesDir(), "410011_1704110400_series.zip");
        assertTrue(otherStructure.createNewFile() && otherSeries.createNewFile());
        RecyclerView list = home.findViewById(R.id.recycler_bundle);
        QuizSteps.toolbar(home, R.id.toolbar_remove).performClick();
        QuizSteps.idle();
        QuizSteps.toolbar(home, R.id.toolbar_account).performClick();
        // In delete mode with nothing selected, the account icon opens no dialog.
        assertTrue(home.getSupportFragmentManager().getFragments().isEmpty());
        // Spine CT is not downloaded, so clicking it does not select it, and the toolbar counts
        // only one selection.
        QuizSteps.card(list, R.id.tv_bundle_name, "Spine CT").performClick();
        QuizSteps.card(list, R.id.tv_bundle_name, "Chest CT").performClick();
        assertEquals(home.getString(R.string.delete_number, 1), ((TextView) QuizSteps.toolbar(home, R.id.name)).getText().toString());
        QuizSteps.toolbar(home, R.id.toolbar_account).performClick();
        QuizSteps.press(home, "BUNDLE_DELETE", R.id.button_ok);
        assertFalse(home.getDatabasePath("41001_1704110400_structure.sqlite").exists());
        assertFalse(new File(home.getFilesDir(), "41001_1704110400_series.zip").exists());
        assertTrue(otherStructure.exists() && otherSeries.exists());
    }

    @Test
    public void bundleOutsideTheSubscriptionIsRefused() throws Exception {
        // The first account downloads Spine CT, then logs out, and a second account whose
        // subscription lacks that bundle logs in.
        QuizSteps.download(QuizSteps.login("alice@example.com", "alice-pass").get(), "Spine CT");
        ApplicationInstance.deleteLocalAuthToken();
        MainActivity home = QuizSteps.login("bob@example.com", "bob-pass").get();
        QuizSteps.card(home.findViewById(R.id.recycler_bundle), R.id.tv_bundle_name, "Spine CT").performClick();
        assertEquals(home.getString(R.string.subscription_invalid), message(home, "ERROR_OCCURRED"));
    }

    @Test
    public void missingBundleNeedsAnAccountAndTheNetwork() {
        MainActivity main = QuizSteps.start();
        RecyclerView list = main.findViewById(R.id.recycler_bundle);
        // Moving the demo bundle's series folder away makes the bundle count as not downloaded,
        // and notifying the adapter rebinds its card.
        assertTrue(new File(main.getFilesDir(), "230166_1597225794_series.zip").renameTo(new File(main.getFilesDir(), "moved")));
        list.getAdapter().notifyDataSetChanged();
        QuizSteps.idle();
        list.getChildAt(0).performClick();
        // Without an account, the missing bundle shows the subscription message in the dialog
        // tagged SESSION_COMPLETED.
        assertEquals(main.getString(R.string.subscription_required), message(main, "SESSION_COMPLETED"));
        // Removing the active network makes the next click show the message asking for internet
        // access.
        shadowOf((ConnectivityManager) main.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        list.getChildAt(0).performClick();
        assertEquals(main.getString(R.string.message_internet_access_for_bundle), message(main, "INTERNET_DISABLED"));
    }
}
