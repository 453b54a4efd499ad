package com.ixrivan.qevlar;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentActivity;
import androidx.recyclerview.widget.RecyclerView;

import com.ixrivan.qevlar.Activity.LoginActivity;
import com.ixrivan.qevlar.Activity.MainActivity;
import com.ixrivan.qevlar.Activity.SessionActivity;
import com.ixrivan.qevlar.SQLiteDB.DBHelper;
import com.ixrivan.qevlar.WebService.StructureManager;
import com.ixrivan.qevlar.WebService.UserManager;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.IOException;
import java.net.BindException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Duration;
import java.util.Comparator;
import java.util.function.BooleanSupplier;
import java.util.stream.Stream;

/** Shared steps of the quiz tests: the start from the launcher, login, waiting, opening the next screen. */
public final class QuizSteps {
    private QuizSteps() {
    }

    /** The app, with DBHelper's cached databases folder cleared first: every test has a new data folder. */
    public static class App extends ApplicationInstance {
        @Override
        public void onCreate() {
            ReflectionHelpers.setStaticField(DBHelper.class, "DB_PATH", null);
            super.onCreate();
        }
    }

    static void startServer() throws Exception {
        try {
            server.ReplacementServer.start();
        } catch (BindException e) {
            // already served by the copy of another Robolectric sandbox in this JVM
        }
    }

    private static ActivityController<MainActivity> start;

    static MainActivity start() {
        return launch().get();
    }

    /** Launches the manifest's launcher activity and waits for its bundle list. */
    static ActivityController<MainActivity> launch() {
        Intent launch = RuntimeEnvironment.getApplication().getPackageManager()
                .getLaunchIntentForPackage(RuntimeEnvironment.getApplication().getPackageName());
        assertEquals(MainActivity.class.getName(), launch.getComponent().getClassName());
        start = Robolectric.buildActivity(MainActivity.class, launch).setup();
        home(start.get());
        return start;
    }

    /** Waits until the home screen shows its bundle list; toolbar clicks are taken a second after a launch. */
    static MainActivity home(MainActivity main) {
        RecyclerView list = main.findViewById(R.id.recycler_bundle);
        View loading = main.findViewById(R.id.loading_screen);
        await(() -> loading.getVisibility() != View.VISIBLE && list.getAdapter() != null
                && list.getChildCount() == list.getAdapter().getItemCount());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        return main;
    }

    /** The login screen, opened from the start's account icon. */
    static ActivityController<LoginActivity> loginScreen() throws Exception {
        startServer();
        toolbar(start(), R.id.toolbar_account).performClick();
        return open(LoginActivity.class);
    }

    /**
     * Logs in from the start through the login screen and returns the home screen it opens. The screens
     * that the app has closed by then (login, and the start's home) are destroyed as Android would.
     */
    static ActivityController<MainActivity> login(String mail, String password) throws Exception {
        ActivityController<LoginActivity> screen = loginScreen();
        LoginActivity login = screen.get();
        ((TextView) login.findViewById(R.id.edit_email)).setText(mail);
        ((TextView) login.findViewById(R.id.edit_password)).setText(password);
        login.findViewById(R.id.button_login).performClick();
        await(login::isFinishing);
        screen.pause().stop().destroy();
        start.pause().stop().destroy();
        ActivityController<MainActivity> home = open(MainActivity.class);
        home(home.get());
        return home;
    }

    /** Logged in from the start as alice, Spine CT downloaded, then its card: its session list once synced. */
    public static SessionActivity spineSessions() throws Exception {
        ActivityController<MainActivity> home = login("alice@example.com", "alice-pass");
        download(home.get(), "Spine CT");
        card(home.get().findViewById(R.id.recycler_bundle), R.id.tv_bundle_name, "Spine CT").performClick();
        home.pause();
        SessionActivity sessions = next(SessionActivity.class);
        await(() -> sessions.findViewById(R.id.relative_loading).getVisibility() == View.GONE
                || sessions.findViewById(R.id.progress_session_loading).getVisibility() == View.GONE);
        return sessions;
    }

    /**
     * A fresh install on the same device: a new process (none of the database handles the app keeps in static
     * fields) and a data folder without preferences, databases or files; then the app starts.
     */
    static void reinstall() throws IOException {
        for (String field : new String[]{"USERID", "USERDB", "SQLUSER", "USERREQUEST"}) ReflectionHelpers.setStaticField(UserManager.class, field, null);
        for (String field : new String[]{"STRUCTUREDB", "SQLSTRUCTURE", "STRUCTUREREQUEST"}) ReflectionHelpers.setStaticField(StructureManager.class, field, null);
        Application app = RuntimeEnvironment.getApplication();
        File data = new File(app.getApplicationInfo().dataDir);
        for (File prefs : new File(data, "shared_prefs").listFiles()) app.deleteSharedPreferences(prefs.getName().replace(".xml", ""));
        for (String dir : new String[]{"databases", "files"}) {
            try (Stream<Path> files = Files.walk(new File(data, dir).toPath())) {
                files.sorted(Comparator.reverseOrder()).forEach(f -> f.toFile().delete());
            }
        }
        app.onCreate();
    }

    /** Comes back to the home screen: it fetches and rebuilds its bundle list. */
    static void back(ActivityController<MainActivity> home) {
        RecyclerView list = home.get().findViewById(R.id.recycler_bundle);
        RecyclerView.Adapter<?> before = list.getAdapter();
        home.resume();
        await(() -> list.getAdapter() != before);
        home(home.get());
    }

    /** Downloads the bundle of the card named {@code name} from the home screen. */
    static void download(MainActivity home, String name) {
        card(home.findViewById(R.id.recycler_bundle), R.id.tv_bundle_name, name).performClick();
        click(home, "DOWNLOAD_DIALOG", R.id.button_ok);
        View overlay = home.findViewById(R.id.loading_screen_progress);
        // checked before the main thread runs again: a fast download's end would hide it there
        assertEquals(View.VISIBLE, overlay.getVisibility());
        await(() -> overlay.getVisibility() == View.GONE);
    }

    /** The first view under {@code root} that shows {@code text}. */
    static View withText(View root, String text) {
        if (root instanceof TextView && text.equals(((TextView) root).getText().toString())) return root;
        if (root instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
                View found = withText(((ViewGroup) root).getChildAt(i), text);
                if (found != null) return found;
            }
        }
        return null;
    }

    /** Presses a button of the dialog fragment shown under {@code tag}. */
    static void press(FragmentActivity activity, String tag, int buttonId) {
        click(activity, tag, buttonId);
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The same press, without running what it posts to the main thread. */
    private static void click(FragmentActivity activity, String tag, int buttonId) {
        await(() -> activity.getSupportFragmentManager().findFragmentByTag(tag) != null);
        ((DialogFragment) activity.getSupportFragmentManager().findFragmentByTag(tag)).getView().findViewById(buttonId).performClick();
    }

    static View toolbar(MainActivity main, int id) {
        return main.getSupportActionBar().getCustomView().findViewById(id);
    }

    /** The card of the list whose name text reads {@code name}. */
    static View card(RecyclerView list, int nameId, String name) {
        for (int i = 0; i < list.getChildCount(); i++) {
            View row = list.getChildAt(i);
            if (name.equals(((TextView) row.findViewById(nameId)).getText().toString())) return row;
        }
        throw new AssertionError("no card " + name);
    }

    /** Builds the activity that the app started last, checking its class. */
    static <T extends Activity> ActivityController<T> open(Class<T> type) {
        Intent intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(type.getName(), intent.getComponent().getClassName());
        return Robolectric.buildActivity(type, intent).setup();
    }

    static <T extends Activity> T next(Class<T> type) {
        return open(type).get();
    }

    static void idle() {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
    }

    /** Runs the main looper (and lets background tasks work) until the condition holds. */
    static void await(BooleanSupplier done) {
        long end = System.currentTimeMillis() + 30000;
        while (!done.getAsBoolean()) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
        shadowOf(Looper.getMainLooper()).idle();
    }
}
