/*
 * Robolectric tests for the account flows, driven by QuizSteps helpers against a test server. They
 * cover logging in with a valid user, a migrated user, an empty field or a wrong password, the
 * forgotten-password link online and offline, and the account screen with log out. They also cover
 * two forced logouts: one when the stored token is older than fourteen days without a quiz update,
 * and one when the server refuses the stored token during a download or while the bundle list
 * loads. Results are checked through ApplicationInstance's stored token, per-user database files,
 * started intents, dialogs by tag, toasts and notifications.
 */
package com.ixrivan.qevlar;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.view.View;
import android.widget.TextView;

import com.ixrivan.qevlar.Activity.AccountActivity;
import com.ixrivan.qevlar.Activity.LoginActivity;
import com.ixrivan.qevlar.Activity.MainActivity;
import com.ixrivan.qevlar.Model.User.AuthToken;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

/** Log in, migrated account, forgotten password, account, log out, forced logout. */
@RunWith(RobolectricTestRunner.class)
public class AccountTest {

    @Test
    public void loginStoresTokenAndUserDbAndOpensOneHome() throws Exception {
        MainActivity home = QuizSteps.login("alice@example.com", "alice-pass").get();
        // The stored token carries the server's user id, and the user database is named after it.
        assertEquals("7001", ApplicationInstance.getLocalAuthToken().getUserId());
        assertTrue(home.getDatabasePath("7001_user.sqlite").exists());
        // the home replaces the anonymous one under the login screen instead of stacking on it
        assertTrue((home.getIntent().getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TOP) != 0);
    }

    @Test
    public void emptyFieldOrWrongPasswordIsRefused() throws Exception {
        LoginActivity login = QuizSteps.loginScreen().get();
        TextView email = login.findViewById(R.id.edit_email), password = login.findViewById(R.id.edit_password);
        // Fields are checked in order: email first, then password. Only when both are filled does
        // the request go out.
        login.findViewById(R.id.button_login).performClick();
        assertEquals(login.getString(R.string.email_invalid), email.getError().toString());
        email.setText("alice@example.com");
        login.findViewById(R.id.button_login).performClick();
        assertEquals(login.getString(R.string.password_invalid), password.getError().toString());
        password.setText("wrong");
        login.findViewById(R.id.button_login).performClick();
        // The refusal arrives asynchronously as a dialog tagged ERROR_OCCURRED. No token is
        // stored, and the login screen stays open.
        QuizSteps.await(() -> login.getSupportFragmentManager().findFragmentByTag("ERROR_OCCURRED") != null);
        assertNull(ApplicationInstance.getLocalAuthToken());
        assertFalse(login.isFinishing());
    }

    @Test
    public void migratedAccountTurnsOnDxpModeAndItsDemo() throws Exception {
        MainActivity home = QuizSteps.login("carol@example.com", "carol-pass").get();
        // A migrated account switches the app into DXP mode.
        assertTrue(ApplicationInstance.isDxpMode());
        assertTrue(home.getDatabasePath("8003_user.sqlite").exists());
        // After the token is removed, the anonymous home lists the demo bundle, and tapping it
        // starts a screen with bundleId 20718.
        ApplicationInstance.deleteLocalAuthToken();
        androidx.recyclerview.widget.RecyclerView list = QuizSteps.start().findViewById(R.id.recycler_bundle);
        QuizSteps.card(list, R.id.tv_bundle_name, "Demo: Chest and abdomen CT").performClick();
        assertEquals(20718, shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity().getIntExtra("bundleId", 0));
    }

    @Test
    public void forgotPasswordOpensTheResetPageOrToastsOffline() throws Exception {
        LoginActivity login = QuizSteps.loginScreen().get();
        login.findViewById(R.id.text_forgot_password).performClick();
        // While online, the link opens the reset page in a browser view intent.
        Intent web = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, web.getAction());
        assertEquals("https://www.app-vendor.example/forgotpwd/user", web.getDataString());
        // With no active network the link only shows a toast and starts nothing.
        shadowOf((ConnectivityManager) login.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        login.findViewById(R.id.text_forgot_password).performClick();
        assertEquals(login.getString(R.string.no_internet_access), ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());
    }

    @Test
    public void accountShowsTheMailAndLogsOut() throws Exception {
        MainActivity home = QuizSteps.login("bob@example.com", "bob-pass").get();
        QuizSteps.toolbar(home, R.id.toolbar_account).performClick();
        AccountActivity account = QuizSteps.next(AccountActivity.class);
        // The screen shows the email through the email_user format string.
        assertEquals(account.getString(R.string.email_user, "bob@example.com"),
                ((TextView) account.findViewById(R.id.text_email)).getText().toString());
        account.findViewById(R.id.button_logout).performClick();
        assertNull(ApplicationInstance.getLocalAuthToken());
        Intent login = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(LoginActivity.class.getName(), login.getComponent().getClassName());
        // Logging out drops the token and opens login with CLEAR_TASK, so no logged-in screen
        // stays behind it.
        assertTrue((login.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TASK) != 0);
    }

    @Test
    public void tokenExpiresAfterFourteenDaysWithoutQuizUpdate() throws Exception {
        QuizSteps.login("alice@example.com", "alice-pass");
        AuthToken token = ApplicationInstance.getLocalAuthToken();
        // The token's quiz-update time is in seconds. Fourteen days is 1,209,600 s.
        long now = System.currentTimeMillis() / 1000;
        // 60 s short of fourteen days: opening home keeps the token.
        token.setLastQuizUpdated(now - 14 * 24 * 3600 + 60);
        ApplicationInstance.insertAuthToken(token);
        QuizSteps.home(Robolectric.buildActivity(MainActivity.class).setup().get());
        assertNotNull(ApplicationInstance.getLocalAuthToken());
        // 60 s past fourteen days: opening home drops the token and sends the user to login,
        // flagged as disconnected, which shows the DISCONNECTED dialog.
        token.setLastQuizUpdated(now - 14 * 24 * 3600 - 60);
        ApplicationInstance.insertAuthToken(token);
        Robolectric.buildActivity(MainActivity.class).setup();
        assertNull(ApplicationInstance.getLocalAuthToken());
        LoginActivity login = QuizSteps.next(LoginActivity.class);
        assertTrue(login.getIntent().getBooleanExtra("isDisconnected", false));
        QuizSteps.await(() -> login.getSupportFragmentManager().findFragmentByTag("DISCONNECTED") != null);
    }

    @Test
    public void serverRefusingTheTokenLogsOut() throws Exception {
        // during a download: logged out, and nothing told or shown as installed
        MainActivity home = QuizSteps.login("alice@example.com", "alice-pass").get();
        refuseToken();
        QuizSteps.card(home.findViewById(R.id.recycler_bundle), R.id.tv_bundle_name, "Chest CT").performClick();
        QuizSteps.press(home, "DOWNLOAD_DIALOG", R.id.button_ok);
        // The download ends when the loading screen hides. By then the refusal has cleared the
        // token without raising any notification.
        QuizSteps.await(() -> home.findViewById(R.id.loading_screen_progress).getVisibility() == View.GONE);
        assertNull(ApplicationInstance.getLocalAuthToken());
        assertTrue(QuizSteps.next(LoginActivity.class).getIntent().getBooleanExtra("isDisconnected", false));
        assertTrue(shadowOf((NotificationManager) home.getSystemService(Context.NOTIFICATION_SERVICE)).getAllNotifications().isEmpty());
        // when the home screen asks for the bundle list
        QuizSteps.login("alice@example.com", "alice-pass");
        refuseToken();
        Robolectric.buildActivity(MainActivity.class).setup();
        // The bundle list request is asynchronous, so the test waits for the token to be dropped.
        QuizSteps.await(() -> ApplicationInstance.getLocalAuthToken() == null);
        assertTrue(QuizSteps.next(LoginActivity.class).getIntent().getBooleanExtra("isDisconnected", false));
    }

    private static void refuseToken() {
        // Stores the token again with a changed value, so later requests carry a token the server
        // refuses.
        AuthToken token = ApplicationInstance.getLocalAuthToken();
        token.setToken("not-the-csrf-token");
        ApplicationInstance.insertAuthToken(token);
    }
}
