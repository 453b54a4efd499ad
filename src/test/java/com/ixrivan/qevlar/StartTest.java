/*
 * Starts the app without an account and checks what the first launch sets up: one demo bundle
 * card, no sync toolbar, a database for user 10, and the demo series unpacked into files. It also
 * checks that back asks for confirmation before the app finishes.
 */
package com.ixrivan.qevlar;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

import com.ixrivan.qevlar.Activity.MainActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;

/** The start without an account, and leaving the app. */
@RunWith(RobolectricTestRunner.class)
public class StartTest {

    @Test
    public void startWithoutAccountListsTheDemoBundle() {
        MainActivity main = QuizSteps.start();
        RecyclerView list = main.findViewById(R.id.recycler_bundle);
        assertEquals(1, list.getAdapter().getItemCount());
        QuizSteps.card(list, R.id.tv_bundle_name, "Demo: Chest and abdomen CT");
        assertEquals(View.GONE, QuizSteps.toolbar(main, R.id.toolbar_sync).getVisibility());
        assertTrue(main.getDatabasePath("10_user.sqlite").exists());
        // The demo's series is unpacked into a directory that keeps the zip file's name.
        assertTrue(new File(main.getFilesDir(), "230166_1597225794_series.zip").isDirectory());
    }

    @Test
    public void backAsksThenExits() {
        MainActivity main = QuizSteps.start();
        main.onBackPressed();
        // Back does not exit at once: it shows the dialog tagged KILLED_APP, and only OK finishes
        // the activity.
        QuizSteps.press(main, "KILLED_APP", R.id.button_ok);
        assertTrue(main.isFinishing());
    }
}
