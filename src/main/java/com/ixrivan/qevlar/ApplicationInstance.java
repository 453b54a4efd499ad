/*
 * Acts as the Android Application singleton and as a static facade through which the rest of the
 * app reaches the user and structure databases, web sync, notifications and error helpers. On
 * creation it stores itself in a static field and registers the download notification channel. It
 * then converts the integer user id columns in each file ending _user.sqlite, and opens the
 * database of the stored auth token's user. Most static methods forward to UserManager,
 * StructureManager or DBHelper, and the ones that pick a bundle also record it in a shared static
 * bundle id. Five static LiveData holders carry results to observers and can be swapped for fresh
 * instances, while the remaining helpers copy demo assets into app storage, decrypt and inflate
 * encoded values, format error text and build device identification strings.
 */
package com.ixrivan.qevlar;

import android.app.Application;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.pm.PackageManager;
import android.database.sqlite.SQLiteDatabase;
import android.os.Build;
import android.provider.Settings;
import android.util.Base64;
import android.util.Log;
import android.util.Pair;

import androidx.fragment.app.FragmentManager;
import androidx.lifecycle.MutableLiveData;

import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.ixrivan.qevlar.DialogFragment.OptionDialogFragment;
import com.ixrivan.qevlar.Model.User.AbstractObserverStatusError;
import com.ixrivan.qevlar.Model.User.AuthToken;
import com.ixrivan.qevlar.Model.User.Bundle;
import com.ixrivan.qevlar.SQLiteDB.DBHelper;
import com.ixrivan.qevlar.SQLiteDB.StructureRequest;
import com.ixrivan.qevlar.SQLiteDB.UserRequest;
import com.ixrivan.qevlar.Utilities.Utilities;
import com.ixrivan.qevlar.WebService.QuizReturnResponse;
import com.ixrivan.qevlar.WebService.StructureManager;
import com.ixrivan.qevlar.WebService.UserManager;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Objects;
import java.util.UUID;
import java.util.zip.InflaterInputStream;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

public class ApplicationInstance extends Application {

    public static final String HOST_ADDRESS = BuildConfig.HOST_ADDRESS;
    /**
     * The host value ends with a slash and the path parts in BuildConfig start without one, so
     * plain concatenation puts exactly one separator between them; keep that when changing either
     * value.
     */
    public static final String SERVER_URL = HOST_ADDRESS + BuildConfig.SERVER_URL;
    public static final String PASSWORD_URI = HOST_ADDRESS + BuildConfig.PASSWORD_URI;
    public static final int QUESTIONARY_ID = BuildConfig.QEVLAR_ID;
    public static final int USER_ANONYMOUS_ID = 10;

    protected static final String TAG = "ApplicationInstance";

    /**
     * Set by both the constructor and onCreate; it stays null until the Application object is
     * built, so any static helper calling getContext before then gets null.
     */
    private static ApplicationInstance CONTEXT;

    /**
     * Each holder is replaced, not cleared, by its reset method below; observers attached to the
     * old instance receive nothing more, so callers must fetch the holder again through its getter
     * after a reset.
     */
    private static MutableLiveData<Pair<String, String>> lastDbUserOpen = new MutableLiveData<>();
    private static MutableLiveData<QuizReturnResponse> bundleWS = new MutableLiveData<>();
    private static MutableLiveData<Pair<String, String>> lastDbStructureOpen = new MutableLiveData<>();
    private static MutableLiveData<Pair<String, String>> lastSynchroDone = new MutableLiveData<>();
    private static MutableLiveData<Pair<String, String>> lastLoginDone = new MutableLiveData<>();

    /**
     * Last bundle selected through getAllWebSessionsFromBundleId, openOrCreateStructureDB or
     * openStructureDB; -1 means none has been chosen since the process started.
     */
    private static int BUNDLEID = -1;

    public static int getBundleId() {
        return BUNDLEID;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        CONTEXT = this;

        // Channel name and description both come from string resources, the description being the
        // download label and the notification label joined by a space.
        createNotificationChannel(getString(R.string.download), getString(R.string.download) + " " + getString(R.string.notification));

        // The loop inside opens each user file through UserManager in turn, so calling
        // createUserDB afterwards makes the current user's id the last one handed to UserManager.
        alterUserDbsIfUserIdisInt();
        // Without a stored token no user database is opened here; in DXP mode the token's new id
        // names the database, otherwise its user id.
        if (getLocalAuthToken() != null) createUserDB(isDxpMode() ? getLocalAuthToken().getNewId() : getLocalAuthToken().getUserId());
    }

    /**
     * Scans the database folder for files named <id>_user.sqlite, takes the text before that
     * suffix as the user id, and converts the answer and session user id columns from integer to
     * string wherever the check reports integer. Each column is tested separately, so a file
     * already converted in one table is only altered in the other. A null listing, such as a
     * missing folder, skips the scan.
     */
    private void alterUserDbsIfUserIdisInt() {
        File folder = new File(DBHelper.getDbPath());
        File[] listOfFiles = folder.listFiles();

        if (listOfFiles == null) return;
        for (File listOfFile : listOfFiles) {

            if (listOfFile.getName().endsWith("_user.sqlite")) {
                // Example: 42_user.sqlite gives the user id 42.
                String userId = listOfFile.getName().replace("_user.sqlite", "");
                UserManager.openOrCreateUserDBForProgramHandle(userId);

                if (UserManager.getUserRequest().checkIfAnswerUserIdIsInt()) {
                    UserManager.getUserRequest().alterAnswerUserIdFromIntToString();
                }
                if (UserManager.getUserRequest().checkIfSessionUserIdIsInt()) {
                    UserManager.getUserRequest().alterSessionUserIdFromIntToString();
                }
            }
        }
    }

    public static boolean isDxpMode() {
        return UserManager.isDxpMode();
    }

    public static void insertIsDxpMode() {
        UserManager.insertIsDxpMode();
    }

    private void createNotificationChannel(String channelName, String channelDescription) {
        // Notification channels exist only from API 26; on older releases nothing is created.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // Registering the same id again updates the existing channel's name and description
            // instead of adding a second channel.
            String CHANNEL_ID = "0";
            NotificationChannel channel = new NotificationChannel(CHANNEL_ID,
                    channelName,
                    NotificationManager.IMPORTANCE_DEFAULT);
            channel.setDescription(channelDescription);

            NotificationManager notificationManager = getSystemService(NotificationManager.class);
            notificationManager.createNotificationChannel(channel);
        }
    }

    /**
     * Records the bundle as current before starting the sync, so getBundleId already returns it
     * when syncSessions runs.
     */
    public static void getAllWebSessionsFromBundleId(int bundleId, int bundleObjectId) {
        BUNDLEID = bundleId;
        UserManager.syncSessions(bundleId, bundleObjectId);
    }

    public static void loginUser(String login, String password) {
        UserManager.loginUser(login, password);
    }

    // Keep a static reference to the application instance
    public ApplicationInstance() {
        CONTEXT = this;
    }

    // Get the current application instance
    public static ApplicationInstance getContext() {
        return CONTEXT;
    }

    public static void createUserDB(String userId) {
        UserManager.createUserDB(userId);
    }

    /**
     * Get bundles for update from the user web structure
     */
    public static void getWSBundlesForUpdate() {
        UserManager.getWSBundlesForUpdate();
    }

    public static void getBundlesForAnonymous() {
        // Load bundles for update from the anonymous user web structure
        UserManager.getBundlesForAnonymous();
    }

    /**
     * Copies every file in the two demo series asset folders into directories under the app files
     * folder. Their names follow the <bundleId>_<segment>_series.zip pattern that deleteBundle
     * matches, with the ids of DEMO_BUNDLE_ID and NEW_DEMO_BUNDLE_ID. Existing files of the same
     * name are overwritten. An IOException stops the whole copy at that point, leaving later files
     * uncopied; it is logged and reported to Crashlytics, and the finally block closes whatever
     * streams remain.
     */
    public static void copyDemoBundleFilesAssetToData() {
        InputStream in = null;
        OutputStream out = null;
        try {
            // Copy imported demo image files from /assets to the app files series folder
            String[] arrImgFileName = getContext().getAssets().list("230166_series");
            assert arrImgFileName != null;
            for (String fileName : arrImgFileName) {
                in = getContext().getAssets().open("230166_series/" + fileName);
                // Despite the .zip suffix this path is a directory; mkdirs creates it when the
                // first file is copied.
                File outFile = new File(getContext().getFilesDir() + "/230166_1597225794_series.zip/" + fileName);
                if (!outFile.getParentFile().exists()) {
                    outFile.getParentFile().mkdirs();
                }
                out = new FileOutputStream(getContext().getFilesDir() + "/230166_1597225794_series.zip/" + fileName);
                byte[] buffer = new byte[1024];
                int read;
                // Copies in chunks of up to 1024 bytes until the stream reports end (-1).
                while ((read = in.read(buffer)) > 0) {
                    out.write(buffer, 0, read);
                }
                out.flush();
                out.close();
                in.close();
            }

            // Copy imported demo image files from /assets to the app files series folder
            arrImgFileName = getContext().getAssets().list("20718_series");
            assert arrImgFileName != null;
            for (String fileName : arrImgFileName) {
                in = getContext().getAssets().open("20718_series/" + fileName);
                File outFile = new File(getContext().getFilesDir() + "/20718_1669590000_series.zip/" + fileName);
                if (!outFile.getParentFile().exists()) {
                    outFile.getParentFile().mkdirs();
                }
                out = new FileOutputStream(getContext().getFilesDir() + "/20718_1669590000_series.zip/" + fileName);
                byte[] buffer = new byte[1024];
                int read;
                while ((read = in.read(buffer)) > 0) {
                    out.write(buffer, 0, read);
                }
                out.flush();
                out.close();
                in.close();
            }
        } catch (IOException ex) {
            Log.e(TAG, "Copy demo asset error", ex);
            reportCrashlyticsEvent(ex);
        } finally {
            Utilities.closeQuietly(in);
            Utilities.closeQuietly(out);
        }
    }

    /**
     * Copies the two demo structure databases from assets into the app database folder under
     * <bundleId>_<segment>_structure.sqlite names, the pattern getDatabaseStructureTimestamp
     * parses, overwriting any existing copy. An IOException during the first copy skips the
     * second; the error is logged and reported.
     */
    public static void copyDemoStructureDBToAppDatabase() {
        InputStream in = null;
        OutputStream out = null;
        try {
            // Copy imported demo structure DB in /databases folder
            in = getContext().getAssets().open("230166_structure.sqlite");
            File outFile = new File(getContext().getDatabasePath("230166_1597225794_structure.sqlite").toString());
            if (!outFile.getParentFile().exists()) {
                outFile.getParentFile().mkdirs();
            }
            out = new FileOutputStream(getContext().getDatabasePath("230166_1597225794_structure.sqlite").toString());
            byte[] buffer = new byte[1024];
            int read;
            while ((read = in.read(buffer)) > 0) {
                out.write(buffer, 0, read);
            }
            out.flush();
            out.close();
            in.close();

            in = getContext().getAssets().open("20718_structure.sqlite");
            outFile = new File(getContext().getDatabasePath("20718_1669590000_structure.sqlite").toString());
            if (!outFile.getParentFile().exists()) {
                outFile.getParentFile().mkdirs();
            }
            out = new FileOutputStream(getContext().getDatabasePath("20718_1669590000_structure.sqlite").toString());
            buffer = new byte[1024];
            while ((read = in.read(buffer)) > 0) {
                out.write(buffer, 0, read);
            }
            out.flush();
            out.close();
            in.close();
        } catch (IOException ex) {
            Log.e(TAG, "Copy demo structure error", ex);
            reportCrashlyticsEvent(ex);
        } finally {
            Utilities.closeQuietly(in);
            Utilities.closeQuietly(out);
        }
    }

    public static SQLiteDatabase getSqlUser() {
        return UserManager.getSqlUser();
    }

    public static MutableLiveData<Pair<String, String>> getLastDbUserOpen() {
        return lastDbUserOpen;
    }

    /**
     * A fresh holder has no value, so new observers get nothing until something is posted again,
     * instead of the last result being replayed.
     */
    public static void resetMutableUserOpen(){
        lastDbUserOpen = new MutableLiveData<>();
    }

    public static void resetMutableStructureOpen(){
        lastDbStructureOpen = new MutableLiveData<>();
    }

    public static void resetBundleWS(){
        bundleWS = new MutableLiveData<>();
    }

    public static void resetLastSynchroDone() {
        lastSynchroDone = new MutableLiveData<>();
    }

    public static void resetLastLoginDone() {
        lastLoginDone = new MutableLiveData<>();
    }

    /**
     * Replaces the same field as resetLastLoginDone.
     */
    public static void resetMutableLastLoginDone() {lastLoginDone = new MutableLiveData<>();}

    public static MutableLiveData<QuizReturnResponse> getBundleWS() {
        return bundleWS;
    }

    public static MutableLiveData<Pair<String, String>> getLastDbStructureOpen() {
        return lastDbStructureOpen;
    }

    public static MutableLiveData<Pair<String, String>> getLastSynchroDone() {
        return lastSynchroDone;
    }

    public static MutableLiveData<Pair<String, String>> getLastLoginDone() {
        return lastLoginDone;
    }

    public static void insertAuthToken(AuthToken authToken) {
        UserManager.insertAuthToken(authToken);
    }

    public static ArrayList<Bundle> getSharedBundles() {
        return UserManager.getSharedBundles();
    }

    /**
     * Returns whatever UserManager holds; onCreate treats null as no logged-in user.
     */
    public static AuthToken getLocalAuthToken() {
        return UserManager.getLocalAuthToken();
    }

    public static boolean deleteLocalAuthToken() {
        return UserManager.deleteLocalAuthToken();
    }

    public static boolean deleteSharedBundle() {
        return UserManager.deleteSharedBundle();
    }

    public static SQLiteDatabase getSqlStructure() {
        return StructureManager.getSqlStructure();
    }

    public static StructureRequest getStructureRequest() {
        return StructureManager.getStructureRequest();
    }

    public static UserRequest getUserRequest() {
        return UserManager.getUserRequest();
    }

    /**
     * Records the bundle id first, as getAllWebSessionsFromBundleId does, then delegates opening
     * or creation by name and ids.
     */
    public static void openOrCreateStructureDB(String bundleName, int bundleId, int bundleObjectId) {
        BUNDLEID = bundleId;
        StructureManager.openOrCreateStructureDB(bundleName, bundleId, bundleObjectId);
    }

    /**
     * Also removes the download notification, so callers cancelling a download need not remove it
     * themselves.
     */
    public static void cancelStructureWS() {
        StructureManager.cancelStructureWS();

        destroyBundleDownloadNotification();
    }

    public static void openStructureDB(int bundleId, int bundleObjectId) {
        BUNDLEID = bundleId;
        StructureManager.openStructureDB(bundleId, bundleObjectId);
    }

    public static void showBundleDownloadNotification(String name, int progress, int goal, String text) {
        StructureManager.showBundleDownloadNotification(name, progress, goal, text);
    }

    public static void destroyBundleDownloadNotification() {
        StructureManager.destroyBundleNotification();
    }

    /**
     * Deletes the bundles' database entries through DBHelper, then removes each item in the files
     * folder named <bundleId>_..._series.zip, or its _series.zip_temp variant, for every checked
     * id. The underscore after the id keeps bundle 207 from matching 20718_ files. If the files
     * folder can't be listed, requireNonNull throws NullPointerException after the database
     * deletion has already run.
     */
    public static void deleteBundle(ArrayList<Integer> arrBundleIdChecked) {
        DBHelper.deleteBundles(arrBundleIdChecked);

        File folderDxpMode = new File(ApplicationInstance.getContext().getFilesDir() + "/");
        for (File file : Objects.requireNonNull(folderDxpMode.listFiles())) {
            for (int bundleId : arrBundleIdChecked) {
                if (file.getName().startsWith(bundleId + "_") && file.getName().endsWith("_series.zip_temp")) {
                    Utilities.deleteDirectory(file);
                } else if (file.getName().startsWith(bundleId + "_") && file.getName().endsWith("_series.zip")) {
                    Utilities.deleteDirectory(file);
                }
            }
        }
    }

    /**
     * Shows one dialog tagged ERROR_OCCURRED with the platform OK label; while a dialog with that
     * tag is attached, further errors are dropped rather than stacked. The pair's values are
     * passed first then second, matching the title-then-message pair built by
     * generateErrorMessageFromResponseCodeAndMessage.
     */
    public static void handleErrorFragment(Pair<String, String> errorMessage, FragmentManager fragmentManager) {

        if (fragmentManager.findFragmentByTag("ERROR_OCCURRED") == null) {
            OptionDialogFragment.newInstance(errorMessage.first, errorMessage.second, ApplicationInstance.getContext().getString(android.R.string.ok),
                    "", 0, "ERROR_OCCURRED").show(fragmentManager, "ERROR_OCCURRED");
        }
    }

    /**
     * Decodes a value in three steps: Base64, then AES in CBC mode with PKCS5 padding using the
     * key and IV bytes below, then zlib inflation. The text is read line by line and joined
     * without separators, so line breaks in the result are dropped. Cipher errors are rethrown as
     * IllegalStateException, while Base64 and inflation errors propagate as thrown.
     */
    public static String decrypt(String value) throws Exception {
        BufferedReader br = null;
        try {

            byte[] key = "YOUR_AES_KEY_16B".getBytes();
            byte[] ivmacair = "YOUR_AES_IV_16B_".getBytes();
            byte[] data = Base64.decode(value, Base64.DEFAULT);

            byte[] decrypted;

            try {
                SecretKeySpec keySpec = new SecretKeySpec(key, "AES");

                Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
                cipher.init(Cipher.DECRYPT_MODE, keySpec, new IvParameterSpec(ivmacair));

                decrypted = cipher.doFinal(data);

            } catch (Exception e) {
                throw new IllegalStateException(e);
            }

            ByteArrayInputStream bais = new ByteArrayInputStream(decrypted);
            // With its default Inflater this stream expects zlib-wrapped data, not raw deflate or
            // gzip.
            InflaterInputStream iis = new InflaterInputStream(bais);
            // InputStreamReader uses the platform default charset, which is UTF-8 on Android.
            br = new BufferedReader(new InputStreamReader(iis));

            StringBuilder answer = new StringBuilder();
            String line;
            while ((line = br.readLine()) != null) {
                answer.append(line);
            }

            br.close();
            return answer.toString();

        } finally {
            if (br != null) {
                try {
                    br.close();
                } catch (Exception e) {
                    ;
                }
            }
        }
    }

    public static void reportCrashlyticsEvent(Throwable t) {
        FirebaseCrashlytics.getInstance().recordException(t);
    }

    public static void reportCrashlyticsMessage(String s) {
        FirebaseCrashlytics.getInstance().log(s);
    }

    /**
     * Example: 404 with "Not Found" gives "Error 404: Not Found"; with null it gives "Error 404".
     */
    public static String generateErrorTitleFromResponseCodeAndMessage(int responseCode, String responseMessage) {
        return "Error " + responseCode + ((responseMessage != null) ? ": " + responseMessage : "");
    }

    /**
     * Picks the message by code alone: STATUS_NO_INTERNET gives the no-internet resource text, 401
     * a fixed login failure text, and any other code the generic error resource.
     */
    public static String generateErrorMessageOnlyFromResponseCodeAndMessage(int responseCode, String responseMessage) {
        return (responseCode == AbstractObserverStatusError.STATUS_NO_INTERNET) ?
                ApplicationInstance.getContext().getString(R.string.no_internet_access) :
                (responseCode == HttpURLConnection.HTTP_UNAUTHORIZED) ?
                        "Invalid login or password" :
                        ApplicationInstance.getContext().getString(R.string.error_occurred);
    }

    /**
     * Builds the same title and message as the two methods above and returns them as one pair; the
     * rules are repeated here, so a change to either must be made in both places.
     */
    public static Pair<String, String> generateErrorMessageFromResponseCodeAndMessage(int responseCode, String responseMessage) {

        String title = "Error " + responseCode + ((responseMessage != null) ? ": " + responseMessage : "");
        String message = (responseCode == AbstractObserverStatusError.STATUS_NO_INTERNET) ?
                ApplicationInstance.getContext().getString(R.string.no_internet_access) :
                (responseCode == HttpURLConnection.HTTP_UNAUTHORIZED) ?
                        "Invalid login or password" :
                        ApplicationInstance.getContext().getString(R.string.error_occurred);

        return new Pair<>(title, message);
    }

    /**
     * Returns the text between "<bundleId>_" and "_structure.sqlite" in the first matching file
     * name in the database folder; for bundle 7 and file 7_123_structure.sqlite it returns 123.
     * The underscore keeps bundle 7 from matching 70_ files. If several files match, the winner
     * depends on listFiles order, which is unspecified; with no match it returns null.
     */
    public static String getDatabaseStructureTimestamp(int bundleId){

        File folder = new File(DBHelper.getDbPath());
        File[] listOfFiles = folder.listFiles();

        assert listOfFiles != null;
        for (File listOfFile : listOfFiles) {

            if (listOfFile.getName().startsWith(bundleId + "_") && listOfFile.getName().endsWith("_structure.sqlite")) {

                return listOfFile.getName().substring((bundleId + "_").length())
                        .replace("_structure.sqlite", "");

            }
        }

        return null;
    }


    /**
     * Looks up the Play Store package by name; a NameNotFoundException counts as not installed.
     */
    public static boolean isPlayStoreInstalled() {
        try {
            getContext().getPackageManager().getPackageInfo("com.android.vending", 0);
            return true;
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }

    /**
     * Example result: qevlar-Android/3.0.1 (Android 13/Playstore), where the Android part is the
     * device's release string.
     */
    public static String getUserAgent() {

        return new StringBuilder()
                .append("qevlar-Android/")
                .append(BuildConfig.VERSION_NAME)
                .append(" (Android ")
                .append(Build.VERSION.RELEASE)
                .append("/")
                .append(isPlayStoreInstalled() ? "Playstore" : "No Playstore")
                .append(")")
                .toString();
    }

    /**
     * Joins the package name, URL-encoded version name and device/model with | separators, e.g.
     * air.com.ixrivan.qevlarradiology|3.0.1|device/model. If the package lookup or encoding fails,
     * the version part stays UNKNOWN. URL encoding turns spaces into + and escapes any | inside
     * the version, so the separators stay unambiguous.
     */
    public static String getMi() {
        String packageName = getContext().getPackageName();
        String versionName = "UNKNOWN";
        try {
            versionName = URLEncoder.encode(getContext().getPackageManager().getPackageInfo(packageName, 0).versionName, "UTF-8");
        } catch (PackageManager.NameNotFoundException | UnsupportedEncodingException e) {
        }

        return new StringBuilder()
                .append(packageName)
                .append("|")
                .append(versionName)
                .append("|")
                .append(Build.DEVICE)
                .append("/")
                .append(Build.MODEL)
                .toString();
    }

    /**
     * Returns the device's ANDROID_ID; when that is null a new random UUID is made on every call,
     * so the value then differs between calls and is not stored anywhere.
     */
    public static String getMUID() {
        String androidId = Settings.Secure.getString(getContext().getContentResolver(), Settings.Secure.ANDROID_ID);

        if (androidId == null) {
            return UUID.randomUUID().toString();
        }
        return androidId;
    }
}
