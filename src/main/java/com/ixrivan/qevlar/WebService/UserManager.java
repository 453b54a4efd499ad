/*
 * Keeps one signed-in user's quiz data in a per-user SQLite file. It downloads the questionary and
 * its bundles and reconciles them with local copies, keeps the auth token, mode flag and bundle
 * summaries in SharedPreferences, signs in with a proof-of-work header and synchronizes sessions
 * and answers both ways. The static fields USERDB, SQLUSER, USERREQUEST and USERID hold the single
 * active user database, and getSqlUser and getUserRequest rebuild it on demand. Network work runs
 * in anonymous WebServiceManager subclasses whose doInBackground does the HTTP exchange and
 * reports by postValue on holders reached through ApplicationInstance, where null means success
 * and a title/message Pair means an error. Session sync is two requests: syncSessions fetches
 * server versions and builds a diff through sendDataToWeb and exportForSync, then doMerge posts
 * that diff and streams the reply into the handle methods.
 */
package com.ixrivan.qevlar.WebService;

import android.content.ContentValues;
import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Build;
import android.util.JsonReader;
import android.util.Log;
import android.util.Pair;

import com.ixrivan.qevlar.ApplicationInstance;
import com.ixrivan.qevlar.BuildConfig;
import com.ixrivan.qevlar.Model.User.AbstractObserverStatusError;
import com.ixrivan.qevlar.Model.User.Answer;
import com.ixrivan.qevlar.Model.User.AuthToken;
import com.ixrivan.qevlar.Model.User.Bundle;
import com.ixrivan.qevlar.Model.User.Questionary;
import com.ixrivan.qevlar.Model.User.Session;
import com.ixrivan.qevlar.SQLiteDB.DBHelper;
import com.ixrivan.qevlar.SQLiteDB.UserRequest;
import com.ixrivan.qevlar.Utilities.HashUtil;
import com.ixrivan.qevlar.Utilities.Utilities;

import java.io.BufferedOutputStream;
import java.io.BufferedWriter;
import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.StringReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Random;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class UserManager {
    protected static final String TAG = "UserManager";
    /**
     * Static state shared by every method: the helper for the current user's database file, the
     * open database, the request wrapper built on that database, and the id whose file is open.
     * The open methods replace them together when another id is opened, and getSqlUser and
     * getUserRequest refill whichever is null.
     */
    private static DBHelper USERDB;
    private static SQLiteDatabase SQLUSER;
    private static UserRequest USERREQUEST;
    /**
     * Remembered so that getSqlUser can reopen the same user's database through openOrCreateUserDB
     * when both SQLUSER and USERDB are null.
     */
    private static String USERID;

    /**
     * Holds the isDxp flag written by insertIsDxpMode and read by isDxpMode.
     */
    private final static String QEVLAR_PREFS_FILE_NAME = "qevlar_prefs";

    /**
     * AUTH_TOKEN_FILE_NAME stores the token fields written by insertAuthToken, and
     * BUNDLES_FILE_NAME stores one JSON array string under the key bundles, maintained by
     * insertBundleLocal and read by getSharedBundles.
     */
    private final static String AUTH_TOKEN_FILE_NAME = "auth_token";
    private final static String USER_SUBSCRIPTIONS = "user_subscriptions";
    private final static String BUNDLES_FILE_NAME = "bundles";

    /**
     * Thirty-six symbols, ten digits and twenty-six lowercase letters, from which getRandomString
     * draws the login nonce.
     */
    private final static String ALLOWED_CHARACTERS = "0123456789qwertyuiopasdfghjklzxcvbnm";

    /**
     * Opens userID's database, creating the file first if needed, then posts null to
     * getLastDbUserOpen to report that the database is ready. No network call is made. A null or
     * empty id opens nothing and posts nothing.
     */
    public static void createUserDB(String userID) {
        // When another user's database is open, its readable handle is closed before the helper
        // and wrappers below are replaced.
        if (USERID != null && !USERID.equals(userID)) {
            if (USERDB != null) {
                USERDB.getReadableDatabase().close();
                USERID = userID;
            }
        }
        if (userID != null && !userID.equals("")) {
            USERID = userID;
            // The file name is the id followed by _user.sqlite, so user 42 gets 42_user.sqlite;
            // every open method in this class uses the same pattern.
            USERDB = new DBHelper(userID + "_user.sqlite", false);
            // createDataBase runs before getReadableDatabase so the file exists when it is opened.
            USERDB.createDataBase();
            SQLUSER = USERDB.getReadableDatabase();
            USERREQUEST = new UserRequest(SQLUSER);
            // Null on this holder is the success signal; the error paths elsewhere post a
            // title/message Pair instead.
            ApplicationInstance.getLastDbUserOpen().postValue(null);
        }
    }

    /**
     * Switches the static state to userID synchronously, without creating the file, without a
     * network call and without posting anything, so the caller can use USERREQUEST as soon as it
     * returns.
     */
    public static void openOrCreateUserDBForProgramHandle(String userID){
        if (USERID != null && !USERID.equals(userID)) {
            if (USERDB != null) {
                USERDB.getReadableDatabase().close();
                USERID = userID;
            }
        }
        USERID = userID;
        USERDB = new DBHelper(userID + "_user.sqlite", false);
        SQLUSER = USERDB.getReadableDatabase();
        USERREQUEST = new UserRequest(SQLUSER);
    }

    /**
     * Opens userID's database and refreshes its content. When the network is available the file is
     * created and opened at once, and then a background task downloads the questionary and
     * bundles. When it is not, an existing file is opened and a missing file is reported as a
     * no-internet error. Each outcome posts to getLastDbUserOpen: null for success and a Pair for
     * failure. A null or empty id does nothing beyond closing a different open database.
     */
    public static void openOrCreateUserDB(String userID) {
        if (USERID != null && !USERID.equals(userID)) {
            if (USERDB != null) {
                USERDB.getReadableDatabase().close();
                USERID = userID;
            }
        }
        if (userID != null && !userID.equals("")) {
            USERID = userID;
            USERDB = new DBHelper(userID + "_user.sqlite", false);
            // In the online branch, SQLUSER and USERREQUEST are set before the task starts. The
            // task reaches the database through ApplicationInstance.getUserRequest().
            if (Utilities.isNetworkAvailable()) {
                USERDB.createDataBase();
                SQLUSER = USERDB.getReadableDatabase();
                USERREQUEST = new UserRequest(SQLUSER);
                // The progress callback is empty, so the caller learns the outcome only through
                // getLastDbUserOpen.
                new WebServiceManager(new WebServiceManager.AsyncResponse() {
                    @Override
                    public void publishProgress(int progress) {

                    }
                }) {
                    private String serverResponse;

                    // Adds nothing to the base behaviour; doInBackground returns null and reports
                    // its outcome only by posting.
                    @Override
                    protected void onPostExecute(String s) {
                        super.onPostExecute(s);
                    }

                    @Override
                    protected String doInBackground(String... params) {
                        int responseCode = 0;
                        HttpURLConnection connection = null;

                        try {
                            // params[0] is the quiz URL given to execute. The CSRF token and the
                            // cookie come from the stored auth token, so a user must have signed
                            // in before this runs.
                            connection = (HttpURLConnection) new URL(params[0]).openConnection();
                            connection.setRequestProperty("X-CSRF-Token", ApplicationInstance.getLocalAuthToken().getToken());
                            connection.setRequestMethod("POST");
                            connection.setRequestProperty("Cookie", ApplicationInstance.getLocalAuthToken().getCookie());
                            connection.setRequestProperty("Accept", "application/json");
                            connection.setRequestProperty("Content-Type", "application/json");
                            connection.setRequestProperty("mi", ApplicationInstance.getMi());
                            connection.setRequestProperty("X-IM-MUID", ApplicationInstance.getMUID());
                            connection.setRequestProperty("User-Agent", ApplicationInstance.getUserAgent());

                            JSONObject json = new JSONObject();
                            try {
                                // The body is a JSON object holding a single fixed
                                // questionary_node_id.
                                json.put("questionary_node_id", 210256);
                            } catch (JSONException e) {
                                ApplicationInstance.reportCrashlyticsEvent(e);
                            }

                            // With HttpURLConnection, getOutputStream already starts the request,
                            // so the body is written and its streams closed before connect and
                            // getResponseCode are called.
                            connection.setDoOutput(true);
                            OutputStream out = new BufferedOutputStream(connection.getOutputStream());
                            BufferedWriter writer = new BufferedWriter(new OutputStreamWriter(out, StandardCharsets.UTF_8));
                            writer.write(String.valueOf(json));

                            writer.flush();
                            writer.close();
                            out.close();

                            connection.connect();
                            responseCode = connection.getResponseCode();
                            if (responseCode == 200) {
                                AuthToken authToken = ApplicationInstance.getLocalAuthToken();
                                // Records the refresh time in whole seconds: 1700000000123 ms
                                // becomes 1700000000. The token is stored again right away, before
                                // the body is read, so the timestamp is saved even if parsing
                                // fails later.
                                authToken.setLastQuizUpdated(new Date().getTime()/1000);
                                ApplicationInstance.insertAuthToken(authToken);
                                // The body is passed through ApplicationInstance.decrypt before
                                // JSON parsing, and the same parsed object feeds both the
                                // Questionary and the bundles array.
                                serverResponse = ApplicationInstance.decrypt(Utilities.readStream(connection.getInputStream()));
                                JSONObject jsonDATA = new JSONObject(serverResponse);
                                Questionary questionary = new Questionary(jsonDATA);
                                // The questionary is inserted only if its id is missing locally;
                                // an existing row is left as it is.
                                if (ApplicationInstance.getUserRequest().getQuestionaryFromId(questionary.getId()) == null) {
                                    ApplicationInstance.getUserRequest().insertQuestionary(questionary);
                                }
                                JSONArray bundlesJSON = jsonDATA.getJSONArray("bundles");
                                // bundlesID holds every bundle id that is stored locally, and
                                // bundlesIDWeb collects the ids the server lists, for the clean-up
                                // after the loop.
                                ArrayList<Integer> bundlesID = ApplicationInstance.getUserRequest().getListBundlesIds();//Get all bundle local
                                ArrayList<Integer> bundlesIDWeb = new ArrayList<>();
                                for (int i = 0; i < bundlesJSON.length(); i++) {
                                    Bundle bundle = new Bundle(bundlesJSON.getJSONObject(i), false);
                                    bundlesIDWeb.add(bundle.getId());
                                    // New ids are inserted. A known id is replaced only when the
                                    // server's version date is later: with a local date of 100 and
                                    // a server date of 120, the row is deleted, the files
                                    // directory named after the bundle id is removed and the
                                    // bundle is inserted again. With equal dates nothing changes.
                                    if (!bundlesID.contains(bundle.getId())) {
                                        insertBundleLocal(bundle);
                                    } else if (ApplicationInstance.getUserRequest().getBundleFromId(bundle.getId()).getVersionDate() < bundle.getVersionDate()) {
                                        ApplicationInstance.getUserRequest().deleteBundleFromId(bundle.getId());
                                        Utilities.deleteDirectory(new File(ApplicationInstance.getContext().getFilesDir() + "/" + bundle.getId()));
                                        insertBundleLocal(bundle);
                                    }
                                }
                                // After removeAll, bundlesID keeps only the local ids the server
                                // no longer lists. With local [1,2,3] and server [2,3,4], only 1
                                // remains. Such a bundle is deleted only when filesExist reports
                                // that its files are missing, so a withdrawn bundle whose files
                                // are on disk is kept.
                                bundlesID.removeAll(bundlesIDWeb);
                                for (Integer id : bundlesID) {
                                    if (!ApplicationInstance.getUserRequest().getBundleFromId(id).filesExist(ApplicationInstance.getContext())) {
                                        ApplicationInstance.getUserRequest().deleteBundleFromId(id);
                                    }
                                }
                                // Null is posted only after the questionary and every bundle have
                                // been written.
                                ApplicationInstance.getLastDbUserOpen().postValue(null);
                            } else {
                                // A 401 is posted as the Pair ("DISCONNECT", "") rather than as an
                                // error text, so observers can tell an expired session apart from
                                // other failures.
                                if (responseCode == 401) {
                                    Pair<String, String> errorDetail = new Pair<>("DISCONNECT", "");
                                    ApplicationInstance.getLastDbUserOpen().postValue(errorDetail);
                                    return null;
                                } else {
                                    // The error title and message come from the server's
                                    // ixrivan_error_title and ixrivan_error_message fields when
                                    // present, each falling back to text generated from the code
                                    // and status message. When the error body is not JSON, the
                                    // whole Pair is generated and the parse failure is reported.
                                    Pair<String, String> errorDetail;
                                    try{
                                        JSONObject jsonErrorResponse = new JSONObject(Utilities.readStream(connection.getErrorStream()));
                                        String errorTitle = jsonErrorResponse.optString("ixrivan_error_title",ApplicationInstance.generateErrorTitleFromResponseCodeAndMessage(responseCode,connection.getResponseMessage()));
                                        String errorMessage = jsonErrorResponse.optString("ixrivan_error_message",ApplicationInstance.generateErrorMessageOnlyFromResponseCodeAndMessage(responseCode,connection.getResponseMessage()));
                                        errorDetail = new Pair<>(errorTitle, errorMessage);
                                    }catch (JSONException jsonException){
                                        errorDetail = ApplicationInstance.generateErrorMessageFromResponseCodeAndMessage(responseCode, connection.getResponseMessage());
                                        ApplicationInstance.reportCrashlyticsEvent(jsonException);
                                    }
                                    ApplicationInstance.getLastDbUserOpen().postValue(errorDetail);
                                }
                            }
                        } catch (IOException e) {
                            ApplicationInstance.reportCrashlyticsEvent(e);
                            ApplicationInstance.getLastDbUserOpen().postValue(ApplicationInstance.generateErrorMessageFromResponseCodeAndMessage(-2, null));
                        } catch (JSONException e) {
                            ApplicationInstance.reportCrashlyticsEvent(e);
                            ApplicationInstance.getLastDbUserOpen().postValue(ApplicationInstance.generateErrorMessageFromResponseCodeAndMessage(-2, null));
                        } catch (Exception e) {
                            ApplicationInstance.reportCrashlyticsEvent(e);
                            ApplicationInstance.getLastDbUserOpen().postValue(ApplicationInstance.generateErrorMessageFromResponseCodeAndMessage(-1, null));
                        } finally {
                            // The connection is released on every exit, including the early return
                            // after a 401.
                            if (connection != null) {
                                connection.disconnect();
                            }
                        }
                        return null;
                    }
                }.execute("https://www.service.example/api/ezp/v2/mobile/quiz/");
            } else {
                // Offline, an existing file is opened without any refresh. A missing file posts
                // the no-internet error and leaves SQLUSER and USERREQUEST as they were.
                if (!USERDB.checkDataBase()) {
                    ApplicationInstance.getLastDbUserOpen().postValue(ApplicationInstance.generateErrorMessageFromResponseCodeAndMessage(AbstractObserverStatusError.STATUS_NO_INTERNET, null));
                } else {
                    SQLUSER = USERDB.getReadableDatabase();
                    USERREQUEST = new UserRequest(SQLUSER);
                    ApplicationInstance.getLastDbUserOpen().postValue(null);
                }
            }
        }
    }

    /**
     * Refreshes the current user's bundles from the server and posts a QuizReturnResponse to
     * getBundleWS: the full server list on success, or an error Pair. The database name follows
     * the mode, but reads and writes go through ApplicationInstance.getUserRequest, so that user's
     * database must already be open. Unlike openOrCreateUserDB, it removes no local bundle that is
     * missing from the server.
     */
    public static void getWSBundlesForUpdate(){
        final ArrayList<Bundle> bundlesWeb = new ArrayList<>();
        String userId;
        // In DXP mode the database is named after newId, otherwise after the numeric userId,
        // matching the choice that getUserRequest makes.
        if(ApplicationInstance.isDxpMode()){
            userId = ApplicationInstance.getLocalAuthToken().getNewId();
        }else{
            userId = String.valueOf(ApplicationInstance.getLocalAuthToken().getUserId());
        }
        // Only USERDB is replaced; SQLUSER and USERREQUEST keep pointing at whatever database is
        // already open.
        USERDB = new DBHelper(userId + "_user.sqlite", false);
        if (Utilities.isNetworkAvailable()) {
            new WebServiceManager(new WebServiceManager.AsyncResponse() {
                @Override
                public void publishProgress(int progress) {

                }
            }) {
                private String serverResponse;

                @Override
                protected void onPostExecute(String s) {
                    super.onPostExecute(s);
                }

                @Override
                protected String doInBackground(String... params) {
                    int responseCode = 0;
                    HttpURLConnection connection = null;

                    try {
                        connection = (HttpURLConnection) new URL(params[0]).openConnection();
                        connection.setRequestProperty("X-CSRF-Token", ApplicationInstance.getLocalAuthToken().getToken());
                        connection.setRequestMethod("POST");
                        connection.setRequestProperty("Cookie", ApplicationInstance.getLocalAuthToken().getCookie());
                        connection.setRequestProperty("Content-Type", "application/json");
                        connection.setRequestProperty("Accept", "application/json");
                        connection.setRequestProperty("mi", ApplicationInstance.getMi());
                        connection.setRequestProperty("X-IM-MUID", ApplicationInstance.getMUID());
                        connection.setRequestProperty("User-Agent", ApplicationInstance.getUserAgent());

                        JSONObject json = new JSONObject();
                        try {
                            json.put("questionary_node_id", 210256);
                        } catch (JSONException e) {
                            ApplicationInstance.reportCrashlyticsEvent(e);
                            ApplicationInstance.getBundleWS().postValue(new QuizReturnResponse(null,ApplicationInstance.generateErrorMessageFromResponseCodeAndMessage(-2, null)));
                        }

                        connection.setDoOutput(true);
                        OutputStream out = new BufferedOutputStream(connection.getOutputStream());
                        BufferedWriter writer = new BufferedWriter(new OutputStreamWriter(out, StandardCharsets.UTF_8));
                        writer.write(String.valueOf(json));

                        writer.flush();
                        writer.close();
                        out.close();

                        connection.connect();
                        responseCode = connection.getResponseCode();

                        if (responseCode == 200) {
                            AuthToken authToken = ApplicationInstance.getLocalAuthToken();
                            authToken.setLastQuizUpdated(new Date().getTime()/1000);
                            ApplicationInstance.insertAuthToken(authToken);
                            serverResponse = ApplicationInstance.decrypt(Utilities.readStream(connection.getInputStream()));
                            JSONObject jsonDATA = new JSONObject(serverResponse);
                            JSONArray bundlesArray = jsonDATA.getJSONArray("bundles");
                            // The local ids are read once before the loop, so bundles inserted
                            // during the loop are not checked again.
                            ArrayList<Integer> bundlesIDLocal = ApplicationInstance.getUserRequest().getListBundlesIds();
                            Questionary questionary = new Questionary(jsonDATA);
                            if (ApplicationInstance.getUserRequest().getQuestionaryFromId(questionary.getId()) == null) {
                                ApplicationInstance.getUserRequest().insertQuestionary(questionary);
                            }
                            // Same rule as in openOrCreateUserDB: insert unknown ids, and replace
                            // a known id only when the server's version date is later, deleting
                            // its files directory first.
                            for (int i = 0; i < bundlesArray.length(); i++) {
                                Bundle bundle = new Bundle(bundlesArray.getJSONObject(i), false);
                                // Every server bundle is collected, changed or not, so the list
                                // posted below matches the server's list exactly.
                                bundlesWeb.add(bundle);
                                if (!bundlesIDLocal.contains(bundle.getId())) {
                                    insertBundleLocal(bundle);
                                } else if (ApplicationInstance.getUserRequest().getBundleFromId(bundle.getId()).getVersionDate() < bundle.getVersionDate()) {
                                    ApplicationInstance.getUserRequest().deleteBundleFromId(bundle.getId());
                                    Utilities.deleteDirectory(new File(ApplicationInstance.getContext().getFilesDir() + "/" + bundle.getId()));
                                    insertBundleLocal(bundle);
                                }
                            }
                            ApplicationInstance.getBundleWS().postValue(new QuizReturnResponse(bundlesWeb,null));
                        } else {
                            if (responseCode == 401) {
                                Pair<String, String> errorDetail = new Pair<>("DISCONNECT", "");
                                // A 401 is posted to getLastSynchroDone as well as to getBundleWS,
                                // so sync observers also see the disconnect.
                                ApplicationInstance.getLastSynchroDone().postValue(errorDetail);
                                ApplicationInstance.getBundleWS().postValue(new QuizReturnResponse(null,errorDetail));
                            } else {
                                Pair<String, String> errorDetail;
                                try{
                                    JSONObject jsonErrorResponse = new JSONObject(Utilities.readStream(connection.getErrorStream()));
                                    String errorTitle = jsonErrorResponse.optString("ixrivan_error_title",ApplicationInstance.generateErrorTitleFromResponseCodeAndMessage(responseCode,connection.getResponseMessage()));
                                    String errorMessage = jsonErrorResponse.optString("ixrivan_error_message",ApplicationInstance.generateErrorMessageOnlyFromResponseCodeAndMessage(responseCode,connection.getResponseMessage()));
                                    errorDetail = new Pair<>(errorTitle, errorMessage);
                                }catch (JSONException jsonException){
                                    errorDetail = ApplicationInstance.generateErrorMessageFromResponseCodeAndMessage(responseCode, connection.getResponseMessage());
                                    ApplicationInstance.reportCrashlyticsEvent(jsonException);
                                }
                                ApplicationInstance.getBundleWS().postValue(new QuizReturnResponse(null,errorDetail));
                            }
                        }
                    } catch (IOException e) {
                        // Every exception type here posts code -1, unlike the -2 used for read
                        // failures and bad JSON in openOrCreateUserDB.
                        ApplicationInstance.reportCrashlyticsEvent(e);
                        ApplicationInstance.getBundleWS().postValue(new QuizReturnResponse(null,ApplicationInstance.generateErrorMessageFromResponseCodeAndMessage(-1, null)));
                    } catch (JSONException e) {
                        ApplicationInstance.reportCrashlyticsEvent(e);
                        ApplicationInstance.getBundleWS().postValue(new QuizReturnResponse(null,ApplicationInstance.generateErrorMessageFromResponseCodeAndMessage(-1, null)));
                    } catch (Exception e) {
                        ApplicationInstance.reportCrashlyticsEvent(e);
                        ApplicationInstance.getBundleWS().postValue(new QuizReturnResponse(null,ApplicationInstance.generateErrorMessageFromResponseCodeAndMessage(-1, null)));
                    } finally {
                        if (connection != null) {
                            connection.disconnect();
                        }
                    }
                    return null;
                }
            }.execute("https://www.service.example/api/ezp/v2/mobile/quiz/");
        } else {
            // Offline, null itself is posted rather than a QuizReturnResponse, so observers of
            // getBundleWS must accept a null value.
            ApplicationInstance.getBundleWS().postValue(null);
        }
    }

    /**
     * Supplies the demo bundle without any network call. The id comes from BuildConfig according
     * to the mode, the bundle is read from the database reached through
     * ApplicationInstance.getUserRequest, and a one-element list is posted to getBundleWS.
     */
    public static void getBundlesForAnonymous(){
        ArrayList<Bundle> bundleArrayList = new ArrayList<>();
        // USERDB points at the fixed file 10_user.sqlite, while the lookups below still go through
        // ApplicationInstance.getUserRequest.
        USERDB = new DBHelper("10_user.sqlite", false);
        Bundle bundle;
        if(ApplicationInstance.isDxpMode()){
            bundle = ApplicationInstance.getUserRequest().getBundleFromId(BuildConfig.NEW_DEMO_BUNDLE_ID);
        }else{
            bundle = ApplicationInstance.getUserRequest().getBundleFromId(BuildConfig.DEMO_BUNDLE_ID);
        }
        bundleArrayList.add(bundle);
        // Same insert-or-replace rule as the server refresh, here applied to the single demo
        // bundle.
        if (!ApplicationInstance.getUserRequest().getListBundlesIds().contains(bundle.getId())) {
            insertBundleLocal(bundle);
        } else if (ApplicationInstance.getUserRequest().getBundleFromId(bundle.getId()).getVersionDate() < bundle.getVersionDate()) {
            ApplicationInstance.getUserRequest().deleteBundleFromId(bundle.getId());
            Utilities.deleteDirectory(new File(ApplicationInstance.getContext().getFilesDir() + "/" + bundle.getId()));
            insertBundleLocal(bundle);
        }

        ApplicationInstance.getBundleWS().postValue(new QuizReturnResponse(bundleArrayList,null));
        return;
    }

    /**
     * Persists every token field under its own key. getLocalAuthToken reads the same keys and
     * returns null when any of the five string fields is missing.
     */
    public static void insertAuthToken(AuthToken authToken) {
        SharedPreferences.Editor authTokenEditor = ApplicationInstance.getContext().getSharedPreferences(AUTH_TOKEN_FILE_NAME, Context.MODE_PRIVATE).edit();
        authTokenEditor.putString("token", authToken.getToken());
        authTokenEditor.putString("cookieName", authToken.getCookieName());
        authTokenEditor.putString("cookie", authToken.getCookie());
        authTokenEditor.putString("sessionId", authToken.getSessionId());
        authTokenEditor.putString("userId", authToken.getUserId());
        authTokenEditor.putString("mail", authToken.getMail());
        // Seconds since the epoch; 0 means the quiz has never been refreshed, which is the value
        // loginUser stores on a new sign-in.
        authTokenEditor.putLong("lastQuizUpdated",authToken.getLastQuizUpdated());
        // newId is written only when it is non-empty, so a token without one leaves any newId
        // stored earlier in place.
        if(authToken.getNewId() != null && !authToken.getNewId().equals("")){
            authTokenEditor.putString("newId",authToken.getNewId());
        }
        // commit writes synchronously before returning, unlike the apply used for the mode flag
        // and the bundle list.
        authTokenEditor.commit();
        return;
    }

    /**
     * Sets the DXP flag to true; apply stores it asynchronously. loginUser calls it through
     * ApplicationInstance when the server returns an oldUserId.
     */
    public static void insertIsDxpMode(){
        SharedPreferences.Editor qevlarPrefsEditor = ApplicationInstance.getContext().getSharedPreferences(QEVLAR_PREFS_FILE_NAME,Context.MODE_PRIVATE).edit();
        qevlarPrefsEditor.putBoolean("isDxp",true).apply();
        return;
    }

    public static boolean isDxpMode(){
        SharedPreferences share = ApplicationInstance.getContext().getSharedPreferences(QEVLAR_PREFS_FILE_NAME,Context.MODE_PRIVATE);
        // The flag reads false when it has never been written.
        return share.getBoolean("isDxp",false);
    }

    /**
     * Inserts the bundle into the user database, then keeps a summary in the bundles preference
     * array. An entry with the same id is removed and the new summary is appended, so each id
     * appears once and the latest insert sits last. For example, with [{id:5},{id:7}], inserting
     * id 5 gives [{id:7},{id:5}].
     */
    public static void insertBundleLocal(Bundle bundle) {
        ApplicationInstance.getUserRequest().insertBundle(bundle);
        SharedPreferences sharedPreferences = ApplicationInstance.getContext().getSharedPreferences(BUNDLES_FILE_NAME, Context.MODE_PRIVATE);
        JSONArray jsonArray;
        int existingIndex = -1;
        // A missing key starts an empty array. An unreadable stored string is reported and also
        // replaced by an empty array, so the earlier entries are dropped when the array is saved.
        if (sharedPreferences.getString("bundles", null) == null) {
            jsonArray = new JSONArray();
        } else {
            try {
                jsonArray = new JSONArray(sharedPreferences.getString("bundles", null));
            } catch (JSONException e) {
                ApplicationInstance.reportCrashlyticsEvent(e);
                jsonArray = new JSONArray();
            }
        }

        // These eight fields are what getSharedBundles later passes to the Bundle JSON constructor
        // with its flag set to true.
        JSONObject json = new JSONObject();
        try {
            json.put("id", bundle.getId());
            json.put("name", bundle.getName());
            json.put("nbQuestions", bundle.getNbQuestions());
            json.put("size", bundle.getSize());
            json.put("description", bundle.getDescription());
            json.put("questionaryId", bundle.getQuestionaryId());
            json.put("objectId", bundle.getObjectId());
            json.put("versionDate", bundle.getVersionDate());
        } catch (JSONException e) {
            ApplicationInstance.reportCrashlyticsEvent(e);
        }

        // The whole array is scanned, so existingIndex ends at the last match. An entry without a
        // readable id is reported and skipped.
        int i = 0;
        while (i < jsonArray.length()) {
            try {
                if (bundle.getId() == jsonArray.getJSONObject(i).getInt("id")) {
                    existingIndex = i;
                }
            } catch (JSONException e) {
                ApplicationInstance.reportCrashlyticsEvent(e);
            }
            i++;
        }

        if (existingIndex > -1)
            jsonArray.remove(existingIndex);

        jsonArray.put(json);
        // apply updates the in-memory preferences at once and writes to disk asynchronously.
        sharedPreferences.edit().putString("bundles", jsonArray.toString()).apply();
    }

    /**
     * Rebuilds the stored token. It returns null unless token, cookieName, sessionId, cookie and
     * mail are all present; a missing userId alone still yields a token with a null userId.
     * lastQuizUpdated defaults to 0.
     */
    public static AuthToken getLocalAuthToken() {
        AuthToken authToken = new AuthToken();
        SharedPreferences share = ApplicationInstance.getContext().getSharedPreferences(AUTH_TOKEN_FILE_NAME, Context.MODE_PRIVATE);
        String userId = null;
        // newId is copied onto the object before the completeness check, so it is lost when the
        // method returns null.
        if(share.getString("newId",null) != null){
            authToken.setNewId(share.getString("newId",null));
        }
        // userId may have been stored as an int rather than a String; getString then throws
        // ClassCastException and the int is read instead, so a stored 42 becomes "42".
        try {
            userId = share.getString("userId", null);
        } catch (ClassCastException e) {
            userId = String.valueOf(share.getInt("userId", 0));
        }
        if (share.getString("token", null) != null && share.getString("cookieName", null) != null &&
                share.getString("sessionId", null) != null && share.getString("cookie", null) != null &&
                share.getString("mail", null) != null) {
            authToken.setToken(share.getString("token", null));
            authToken.setCookieName(share.getString("cookieName", null));
            authToken.setCookie(share.getString("cookie", null));
            authToken.setSessionId(share.getString("sessionId", null));
            authToken.setUserId(userId);
            authToken.setMail(share.getString("mail", null));
            authToken.setLastQuizUpdated(share.getLong("lastQuizUpdated",0));
            return authToken;
        } else {
            ApplicationInstance.reportCrashlyticsMessage("getLocalAuthToken return null");
            return null;
        }
    }

    /**
     * Rebuilds Bundle objects from the summaries kept by insertBundleLocal. A missing key gives an
     * empty list. A parse error stops the loop, so the bundles read before the bad element are
     * still returned.
     */
    public static ArrayList<Bundle> getSharedBundles() {
        ArrayList<Bundle> sharedBundles = new ArrayList<>();
        SharedPreferences share = ApplicationInstance.getContext().getSharedPreferences(BUNDLES_FILE_NAME, Context.MODE_PRIVATE);
        if (share.getString("bundles", null) != null) {
            try {
                JSONArray jsonArrayBundles = new JSONArray(share.getString("bundles", null));
                for (int i = 0; i < jsonArrayBundles.length(); i++) {
                    Bundle bundle = new Bundle(jsonArrayBundles.getJSONObject(i), true);
                    sharedBundles.add(bundle);
                }
            } catch (JSONException e) {
                ApplicationInstance.reportCrashlyticsEvent(e);
            }
        }
        return sharedBundles;
    }

    /**
     * Posts null to getLastLoginDone before deleting the token file, and returns whether the
     * deletion or the clear succeeded.
     */
    public static boolean deleteLocalAuthToken() {
        ApplicationInstance.getLastLoginDone().postValue(null);
        // deleteSharedPreferences exists from API 24 (N). Older versions clear the file with a
        // synchronous commit instead.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            return ApplicationInstance.getContext().deleteSharedPreferences(AUTH_TOKEN_FILE_NAME);
        } else {
            return ApplicationInstance.getContext().getSharedPreferences(AUTH_TOKEN_FILE_NAME, Context.MODE_PRIVATE).edit().clear().commit();
        }
    }

    /**
     * Removes the bundle summaries with the same API 24 split as deleteLocalAuthToken and returns
     * the result of the removal.
     */
    public static boolean deleteSharedBundle() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            return ApplicationInstance.getContext().deleteSharedPreferences(BUNDLES_FILE_NAME);
        } else {
            return ApplicationInstance.getContext().getSharedPreferences(BUNDLES_FILE_NAME, Context.MODE_PRIVATE).edit().clear().commit();
        }
    }

    /**
     * Reopens the database lazily. When USERDB is also null it calls openOrCreateUserDB, which
     * can leave SQLUSER unset, so this can still return null.
     */
    public static SQLiteDatabase getSqlUser() {
        if (SQLUSER == null) {
            ApplicationInstance.reportCrashlyticsMessage("getSqlUser SQLUSER is null");
            if(USERDB == null){
                ApplicationInstance.reportCrashlyticsMessage("getSqlUser SQLUSER and USERDB is null");
                // openOrCreateUserDB with a null USERID opens nothing, so SQLUSER is still null on
                // return. When online with a valid id, SQLUSER is set before the background fetch
                // starts.
                openOrCreateUserDB(USERID);
            }else {
                // USERDB exists, so the database is only reopened; USERREQUEST is not rebuilt
                // here.
                SQLUSER = USERDB.getReadableDatabase();
            }
        }
        return SQLUSER;
    }

    /**
     * Builds USERREQUEST on demand, preferring newId over userId for the database name. Returns
     * null when no auth token is stored. It can also return null after openOrCreateUserDB, which
     * leaves USERREQUEST unset when offline without a database file.
     */
    public static UserRequest getUserRequest() {
        if (USERREQUEST == null) {
            if (SQLUSER == null) {
                if(USERDB == null){
                    ApplicationInstance.reportCrashlyticsMessage("getUserRequest USERDB is null");
                    if(ApplicationInstance.getLocalAuthToken() == null){
                        ApplicationInstance.reportCrashlyticsMessage("getUserRequest is NULL because getLocalAuthToken is NULL");
                        return null;
                    }else{
                        // A non-empty newId is preferred, so DXP accounts open <newId>_user.sqlite
                        // and others open <userId>_user.sqlite.
                        if(ApplicationInstance.getLocalAuthToken().getNewId() != null && !ApplicationInstance.getLocalAuthToken().getNewId().equals("") ){
                            openOrCreateUserDB(ApplicationInstance.getLocalAuthToken().getNewId());
                        }else{
                            openOrCreateUserDB(String.valueOf(ApplicationInstance.getLocalAuthToken().getUserId()));
                        }

                    }
                }else {
                    // The helper exists but no database is open, so both the database and its
                    // wrapper are created here.
                    SQLUSER = USERDB.getReadableDatabase();
                    USERREQUEST = new UserRequest(SQLUSER);
                }
            } else
                USERREQUEST = new UserRequest(SQLUSER);
        }
        return USERREQUEST;
    }

    /**
     * First step of session sync for one bundle. It posts the bundle ids to the version URL and
     * reads the server's list of sessions. It deletes local sessions the server no longer has,
     * builds the upload diff and, when the diff has content, calls doMerge on the same background
     * thread. The execute arguments are, in order: version URL, HTTP method, node id, object id
     * and merge URL. Outcomes are posted to getLastSynchroDone.
     */
    public static void syncSessions(final int bundleNodeId,final int bundleObjectId) {
        if (Utilities.isNetworkAvailable()) {
            new WebServiceManager(new WebServiceManager.AsyncResponse() {
                @Override
                public void publishProgress(int progress) {

                }
            }) {
                private String serverResponse;
                private int responseCode;

                @Override
                protected void onPostExecute(String s) {
                    super.onPostExecute(s);
                }

                @Override
                protected String doInBackground(String... params) {
                    HttpURLConnection connection = null;

                    try {
                        connection = (HttpURLConnection) new URL(params[0]).openConnection();
                        connection.setRequestProperty("X-CSRF-Token", ApplicationInstance.getLocalAuthToken().getToken());
                        connection.setRequestProperty("Content-Type", "application/json");
                        connection.setRequestProperty("Accept", "application/json");
                        connection.setRequestProperty("Cookie", ApplicationInstance.getLocalAuthToken().getCookie());
                        connection.setRequestProperty("mi", ApplicationInstance.getMi());
                        connection.setRequestProperty("X-IM-MUID", ApplicationInstance.getMUID());
                        connection.setRequestProperty("User-Agent", ApplicationInstance.getUserAgent());
                        // The method comes from params[1] and is set after the headers.
                        connection.setRequestMethod(params[1]);

                        JSONObject json = new JSONObject();
                        try {
                            // The ids travel as strings in params and are parsed back to integers
                            // for the body; the same values are added to the merge payload later.
                            json.put("bundle_node_id", Integer.valueOf(params[2]));
                            json.put("bundle_object_id", Integer.valueOf(params[3]));
                        } catch (JSONException e) {
                            ApplicationInstance.reportCrashlyticsEvent(e);
                        }

                        connection.setDoOutput(true);
                        OutputStream out = new BufferedOutputStream(connection.getOutputStream());
                        BufferedWriter writer = new BufferedWriter(new OutputStreamWriter(out, StandardCharsets.UTF_8));
                        writer.write(String.valueOf(json));

                        writer.flush();
                        writer.close();
                        out.close();

                        connection.connect();
                        responseCode = connection.getResponseCode();
                        if (responseCode == HttpURLConnection.HTTP_OK) {
                            // Unlike the quiz reply, this body is parsed without being decrypted.
                            serverResponse = Utilities.readStream(connection.getInputStream());
                            try {
                                // The reply is a JSON array whose element at index 1 is the list
                                // of server sessions, each a row beginning [id, start, end]; for
                                // example [x, [[12, 1000, 1500]]].
                                JSONArray jsonArray = new JSONArray(serverResponse);
                                JSONArray data = jsonArray.getJSONArray(1);
                                // Deletion runs before the diff, so local sessions the server
                                // dropped are neither uploaded nor compared.
                                deleteNotReturnedSession(data, Integer.valueOf(params[2]));
                                JSONObject jsonSend = sendDataToWeb(data);
                                // An object with no keys means there is nothing to upload, and
                                // success is posted at once. Otherwise doMerge does the posting
                                // after the merge.
                                if (jsonSend.length() != 0) {
                                    jsonSend.put("bundle_node_id", Integer.valueOf(params[2]));
                                    jsonSend.put("bundle_object_id", Integer.valueOf(params[3]));
                                    doMerge(params[4], jsonSend);
                                } else {
                                    ApplicationInstance.getLastSynchroDone().postValue(null);
                                }
                            } catch (JSONException e) {
                                ApplicationInstance.reportCrashlyticsEvent(e);
                            }
                        } else {
                            if (responseCode == HttpURLConnection.HTTP_UNAUTHORIZED) {
                                Pair<String, String> errorDetail = new Pair<>("DISCONNECT", "");
                                ApplicationInstance.getLastSynchroDone().postValue(errorDetail);
                                return null;
                            } else {
                                Pair<String, String> errorDetail;
                                try{
                                    JSONObject jsonErrorResponse = new JSONObject(Utilities.readStream(connection.getErrorStream()));
                                    String errorTitle = jsonErrorResponse.optString("ixrivan_error_title",ApplicationInstance.generateErrorTitleFromResponseCodeAndMessage(responseCode,connection.getResponseMessage()));
                                    String errorMessage = jsonErrorResponse.optString("ixrivan_error_message",ApplicationInstance.generateErrorMessageOnlyFromResponseCodeAndMessage(responseCode,connection.getResponseMessage()));
                                    errorDetail = new Pair<>(errorTitle, errorMessage);
                                }catch (JSONException jsonException){
                                    errorDetail = ApplicationInstance.generateErrorMessageFromResponseCodeAndMessage(responseCode, connection.getResponseMessage());
                                    ApplicationInstance.reportCrashlyticsEvent(jsonException);
                                }
                                ApplicationInstance.getLastSynchroDone().postValue(errorDetail);
                            }
                        }
                    } catch (IOException e) {
                        // A network failure on the version request posts code -1.
                        ApplicationInstance.getLastSynchroDone().postValue(ApplicationInstance.generateErrorMessageFromResponseCodeAndMessage(-1, null));
                        ApplicationInstance.reportCrashlyticsEvent(e);
                    } finally {
                        if (connection != null) {
                            connection.disconnect();
                        }
                    }
                    return null;
                }
            }.execute("https://www.service.example/api/ezp/v2/mobile/sync/session/version", "POST", String.valueOf(bundleNodeId), String.valueOf(bundleObjectId), "https://www.service.example/api/ezp/v2/mobile/sync/session/merge");
        } else {
            // Offline, the no-internet status is posted without any request being made.
            ApplicationInstance.getLastSynchroDone().postValue(ApplicationInstance.generateErrorMessageFromResponseCodeAndMessage(AbstractObserverStatusError.STATUS_NO_INTERNET, null));
        }
    }

    /**
     * Do the merge with the server
     */
    private static void doMerge(final String urlMerge, final JSONObject json) {
        // Sends the diff to the merge URL synchronously on the caller's background thread and
        // applies the streamed reply. Null is posted to getLastSynchroDone only after the whole
        // reply object has been consumed. An IOException is reported to the crash reporter, and
        // the -1 error is posted.
        HttpURLConnection connection = null;
        try {
            connection = (HttpURLConnection) new URL(urlMerge).openConnection();
            connection.setRequestProperty("X-CSRF-Token", ApplicationInstance.getLocalAuthToken().getToken());
            connection.setRequestProperty("Content-Type", "application/json");
            connection.setRequestProperty("Accept", "application/json");
            connection.setRequestProperty("Cookie", ApplicationInstance.getLocalAuthToken().getCookie());
            connection.setRequestMethod("POST");
            connection.setRequestProperty("mi", ApplicationInstance.getMi());
            connection.setRequestProperty("X-IM-MUID", ApplicationInstance.getMUID());
            connection.setRequestProperty("User-Agent", ApplicationInstance.getUserAgent());

            connection.setDoOutput(true);
            OutputStream out = new BufferedOutputStream(connection.getOutputStream());
            BufferedWriter writer = new BufferedWriter(new OutputStreamWriter(out, StandardCharsets.UTF_8));
            writer.write(String.valueOf(json));

            writer.flush();
            writer.close();
            out.close();

            connection.connect();
            int responseCode = connection.getResponseCode();
            if (responseCode == HttpURLConnection.HTTP_OK) {
                String serverResponse = Utilities.readStream(connection.getInputStream());
                JsonReader jsonReader = new JsonReader(new StringReader(serverResponse));

                // The reply is one object whose keys are handled in whatever order they arrive.
                // Unknown keys are skipped so that the reader stays aligned on the next name.
                jsonReader.beginObject();
                while (jsonReader.hasNext()) {
                    String name = jsonReader.nextName();
                    Log.d(TAG, name);
                    switch (name) {
                        case "sessions_to_return":
                            handleSessionToReturn(jsonReader);
                            break;
                        case "add":
                            handleSessionInsertedInServer(jsonReader);
                            break;
                        case "edit":
                            handleEditCase(jsonReader);
                            break;
                        default:
                            jsonReader.skipValue();
                            break;
                    }
                }
                jsonReader.endObject();
                jsonReader.close();
                ApplicationInstance.getLastSynchroDone().postValue(null);
            } else if (responseCode == HttpURLConnection.HTTP_UNAUTHORIZED) {
                Pair<String, String> errorDetail = new Pair<>("DISCONNECT", "");
                ApplicationInstance.getLastSynchroDone().postValue(errorDetail);
            } else {
                Pair<String, String> errorDetail;
                try{
                    JSONObject jsonErrorResponse = new JSONObject(Utilities.readStream(connection.getErrorStream()));
                    String errorTitle = jsonErrorResponse.optString("ixrivan_error_title",ApplicationInstance.generateErrorTitleFromResponseCodeAndMessage(responseCode,connection.getResponseMessage()));
                    String errorMessage = jsonErrorResponse.optString("ixrivan_error_message",ApplicationInstance.generateErrorMessageOnlyFromResponseCodeAndMessage(responseCode,connection.getResponseMessage()));
                    errorDetail = new Pair<>(errorTitle, errorMessage);
                }catch (JSONException jsonException){
                    errorDetail = ApplicationInstance.generateErrorMessageFromResponseCodeAndMessage(responseCode, connection.getResponseMessage());
                    ApplicationInstance.reportCrashlyticsEvent(jsonException);
                }
                ApplicationInstance.getLastSynchroDone().postValue(errorDetail);
            }
        } catch (IOException e) {
            ApplicationInstance.reportCrashlyticsEvent(e);
            ApplicationInstance.getLastSynchroDone().postValue(ApplicationInstance.generateErrorMessageFromResponseCodeAndMessage(-1, null));
        }
    }

    /**
     * Compare all sessions server and local, and delete local session not returned by server
     */
    private static void deleteNotReturnedSession(JSONArray data, int idBundle) {
        ArrayList<Integer> idToDel = new ArrayList<>();
        ArrayList<Integer> idWeb = new ArrayList<>();
        // Only the sessions of bundle idBundle are compared; sessions of other bundles are
        // untouched.
        ArrayList<Integer> idLocal = ApplicationInstance.getUserRequest().getListSessionsIdsFromBundleId(idBundle);
        try {
            for (int i = 0; i < data.length(); i++) {
                // The first element of each server row is the session id.
                idWeb.add(data.getJSONArray(i).getInt(0));
            }
        } catch (JSONException e) {
            ApplicationInstance.reportCrashlyticsEvent(e);
        }
        for (Integer id : idLocal) {
            // Ids of zero or below are kept whatever the server says. Negative ids are the locally
            // created sessions that exportForSync uploads under add. With local [-3, 5, 8] and
            // server [5], only 8 is deleted.
            if (!idWeb.contains(id) && id > 0) {
                idToDel.add(id);
            }
        }
        // Called with the list even when it is empty.
        ApplicationInstance.getUserRequest().deleteSessionsFromSessionIds(idToDel);
    }

    /**
     * Handle session to return
     */
    private static void handleSessionToReturn(JsonReader jsonReader) throws IOException {
        jsonReader.beginObject();
        while (jsonReader.hasNext()) {
            String key = jsonReader.nextName();
            Log.d(TAG, "Legends : " + key);
            switch (key) {
                // Only the yes member carries data; every other member is skipped whole.
                case "yes":
                    handleLegendsDataForSession(jsonReader);
                    break;
                default:
                    jsonReader.skipValue();
                    break;
            }
        }
        jsonReader.endObject();
    }

    /**
     * Handle legends data for session
     */
    private static void handleLegendsDataForSession(JsonReader jsonReader) throws IOException {
        // Expects an object whose first member holds the column legends and whose second member is
        // an array of objects holding value rows. The members are identified by position: their
        // names are only logged, so their order matters.
        jsonReader.beginObject();

        // The legends are ordered column names. The i-th value in a row is stored under the i-th
        // name of the matching legend.
        ArrayList<String> listLegendSession = new ArrayList<>();
        ArrayList<String> listLegendSessionQuestion = new ArrayList<>();
        ArrayList<String> listLegendAnswer = new ArrayList<>();

        Log.d(TAG, jsonReader.nextName());

        jsonReader.beginObject();
        while (jsonReader.hasNext()) {
            String name = jsonReader.nextName();
            Log.d(TAG, name);
            switch (name) {
                case "session":
                    jsonReader.beginArray();
                    while (jsonReader.hasNext()) {
                        listLegendSession.add(jsonReader.nextString());
                    }
                    jsonReader.endArray();
                    break;
                case "session_question":
                    jsonReader.beginArray();
                    while (jsonReader.hasNext()) {
                        listLegendSessionQuestion.add(jsonReader.nextString());
                    }
                    jsonReader.endArray();
                    break;
                case "answer":
                    jsonReader.beginArray();
                    while (jsonReader.hasNext()) {
                        listLegendAnswer.add(jsonReader.nextString());
                    }
                    jsonReader.endArray();
                    break;
                default:
                    jsonReader.skipValue();
                    break;
            }
        }
        jsonReader.endObject();

        Log.d(TAG, jsonReader.nextName());
        jsonReader.beginArray();

        // The middle loop runs once per object, because the inner loop consumes all of that
        // object's members. Each object's writes share one transaction, which is marked successful
        // and closed after its last member.
        while (jsonReader.hasNext()) {
            jsonReader.beginObject();
            while (jsonReader.hasNext()) {
                ApplicationInstance.getUserRequest().openTransaction();
                while (jsonReader.hasNext()) {
                    String key = jsonReader.nextName();
                    if (key.equals("session")) {
                        handleSessions(jsonReader, listLegendSession);
                    } else if (key.equals("session_question")) {
                        handleSessionsQuestions(jsonReader, listLegendSessionQuestion);
                    } else if (key.equals("answer")) {
                        handleAnswers(jsonReader, listLegendAnswer);
                    } else {
                        jsonReader.skipValue();
                    }
                }
                ApplicationInstance.getUserRequest().setSuccessTransaction();
                ApplicationInstance.getUserRequest().closeTransaction();
            }
            jsonReader.endObject();
        }
        jsonReader.endArray();
        jsonReader.endObject();
    }

    /**
     * Handle Session json form server
     */
    private static void handleSessions(JsonReader jsonReader, ArrayList<String> keys) throws IOException {
        // Reads one session row and maps each position to its legend name: legend ["id","start"]
        // with values [12, 1000] gives id=12 and start=1000. JSON null is stored as an empty
        // string, numbers are read as int, and nested objects or arrays are skipped while still
        // using up their position.
        ContentValues contentValues = new ContentValues();
        jsonReader.beginArray();
        int i = 0;
        while (jsonReader.hasNext()) {
            switch (jsonReader.peek()) {
                case STRING:
                    String value = jsonReader.nextString();
                    contentValues.put(keys.get(i), value);
                    break;
                case NUMBER:
                    int intValue = jsonReader.nextInt();
                    contentValues.put(keys.get(i), intValue);
                    break;
                case BOOLEAN:
                    boolean boolValue = jsonReader.nextBoolean();
                    contentValues.put(keys.get(i), boolValue);
                    break;
                case NULL:
                    contentValues.put(keys.get(i), "");
                    jsonReader.nextNull();
                    break;
                case BEGIN_OBJECT:
                    jsonReader.skipValue();
                    break;
                case NAME:
                    jsonReader.skipValue();
                case BEGIN_ARRAY:
                    jsonReader.skipValue();
                    break;
                case END_OBJECT:
                    jsonReader.endObject();
                case END_ARRAY:
                    jsonReader.endArray();
                    break;
            }
            // i advances for every value, skipped ones included, so later values stay matched to
            // their legend names.
            i++;
        }
        jsonReader.endArray();
        // The existing session row and all of its ANSWER rows are deleted before the insert, so
        // the session is replaced outright. Answers for this session must come after the session
        // member in the same object, or this delete removes them.
        ApplicationInstance.getUserRequest().deleteTableValues("SESSION", "ID", contentValues.getAsString("id"));
        ApplicationInstance.getUserRequest().deleteTableValues("ANSWER", "SESSION_ID", contentValues.getAsString("id"));
        ApplicationInstance.getUserRequest().insertTableValues("SESSION", contentValues);
    }

    /**
     * Handle Session question json from server
     */
    private static void handleSessionsQuestions(JsonReader jsonReader, ArrayList<String> keys) throws IOException{
        // Reads an array of session-question rows, each mapped by position onto the legend names
        // as in handleSessions. An array value must be empty: it is consumed as [] and its
        // position is left out.
        jsonReader.beginArray();
        while (jsonReader.hasNext()) {
            ContentValues contentValues = new ContentValues();
            jsonReader.beginArray();
            int i = 0;
            while (jsonReader.hasNext()) {
                switch (jsonReader.peek()) {
                    case STRING:
                        String value = jsonReader.nextString();
                        contentValues.put(keys.get(i), value);
                        break;
                    case NUMBER:
                        int intValue = jsonReader.nextInt();
                        contentValues.put(keys.get(i), intValue);
                        break;
                    case BOOLEAN:
                        boolean boolValue = jsonReader.nextBoolean();
                        contentValues.put(keys.get(i), boolValue);
                        break;
                    case NULL:
                        contentValues.put(keys.get(i), "");
                        jsonReader.nextNull();
                        break;
                    case BEGIN_ARRAY:
                        jsonReader.beginArray();
                        jsonReader.endArray();
                        break;
                }
                i++;
            }
            jsonReader.endArray();
            // The old row with the same session_id and question_id is deleted before the insert,
            // so a repeated pair replaces the old row rather than adding a second one. A key
            // missing from the row becomes the text "null" in the arguments and matches no row.
            // The delete uses getSqlUser, while the insert goes through
            // ApplicationInstance.getUserRequest.
            getSqlUser().delete("SESSION_QUESTION", "SESSION_ID = ? AND QUESTION_ID = ?", new String[]{String.valueOf(contentValues.get("session_id")), String.valueOf(contentValues.get("question_id"))});
            ApplicationInstance.getUserRequest().insertTableValues("SESSION_QUESTION", contentValues);
        }
        jsonReader.endArray();
    }

    /**
     * Handle session answer json from server
     */
    private static void handleAnswers(JsonReader jsonReader, ArrayList<String> keys) throws IOException {
        // Same positional mapping as handleSessionsQuestions, applied to answer rows.
        jsonReader.beginArray();
        while (jsonReader.hasNext()) {
            ContentValues contentValues = new ContentValues();
            jsonReader.beginArray();
            int i = 0;
            while (jsonReader.hasNext()) {
                switch (jsonReader.peek()) {
                    case STRING:
                        String value = jsonReader.nextString();
                        contentValues.put(keys.get(i), value);
                        break;
                    case NUMBER:
                        int intValue = jsonReader.nextInt();
                        contentValues.put(keys.get(i), intValue);
                        break;
                    case BOOLEAN:
                        boolean boolValue = jsonReader.nextBoolean();
                        contentValues.put(keys.get(i), boolValue);
                        break;
                    case NULL:
                        contentValues.put(keys.get(i), "");
                        jsonReader.nextNull();
                        break;
                    case BEGIN_ARRAY:
                        jsonReader.beginArray();
                        jsonReader.endArray();
                        break;
                }
                i++;
            }
            jsonReader.endArray();
            // Each answer replaces any stored answer for the same session_id and question_id.
            getSqlUser().delete("ANSWER", "SESSION_ID = ? AND QUESTION_ID = ?", new String[]{String.valueOf(contentValues.get("session_id")), String.valueOf(contentValues.get("question_id"))});
            ApplicationInstance.getUserRequest().insertTableValues("ANSWER",contentValues);
        }
        jsonReader.endArray();
        return;
    }

    /**
     * Handle session Delete for bad format or inexistant session json from server
     */
    private static void handleSessionDeletedBadFormatOrInexistant(JsonReader jsonReader) throws IOException{
        // Reads an object whose members must all be empty arrays; their names are logged and
        // nothing is written.
        jsonReader.beginObject();
        while(jsonReader.hasNext()){
            Log.d(TAG, "sessionDeleteFormatInexistant " + jsonReader.nextName());
            jsonReader.beginArray();
            jsonReader.endArray();
        }
        jsonReader.endObject();
    }

    /**
     * Handle the sessions inserted in server, updating the local ids with the server ids
     */
    private static void handleSessionInsertedInServer(JsonReader jsonReader) throws IOException {
        // Applies the server's answer to uploaded sessions. session_insert maps each local id,
        // given as a name, to the id the server assigned. session_ignore entries are read and
        // discarded.
        jsonReader.beginObject();
        while (jsonReader.hasNext()) {
            String key = jsonReader.nextName();
            switch (key) {
                case "session_insert":
                    jsonReader.beginObject();
                    while (jsonReader.hasNext()) {
                        // The local id arrives as the member name, so it is parsed from text. For
                        // example "-3": 57 turns local session -3 into 57.
                        int localSessionId = Integer.valueOf(jsonReader.nextName());
                        int serverSessionId = jsonReader.nextInt();
                        Log.d(TAG, localSessionId + "");
                        Log.d(TAG, serverSessionId + "");
                        // The session row, its answers and its session questions are all moved to
                        // the server id, so the three tables stay linked. These calls use the
                        // USERREQUEST field directly, not getUserRequest.
                        USERREQUEST.updateSessionId(serverSessionId, localSessionId);
                        USERREQUEST.updateAnswerSessionId(serverSessionId, localSessionId);
                        USERREQUEST.updateSessionQuestionSessionId(serverSessionId, localSessionId);
                    }
                    jsonReader.endObject();
                    break;
                case "session_ignore":
                    jsonReader.beginArray();
                    while (jsonReader.hasNext()) {
                        jsonReader.skipValue();
                    }
                    jsonReader.endArray();
                    break;
                default:
                    jsonReader.skipValue();
                    break;
            }
        }
        jsonReader.endObject();
        return;
    }

    /**
     * Handle edit case in json from server
     */
    private static void handleEditCase(JsonReader jsonReader) throws IOException {
        // Deletes the sessions that the server lists under deleted, inside either session_valid or
        // ignore_session. ignore_answers and every other key are skipped.
        jsonReader.beginObject();
        while (jsonReader.hasNext()) {
            String key = jsonReader.nextName();
            switch (key) {
                case "session_valid":
                    jsonReader.beginObject();
                    while (jsonReader.hasNext()) {
                        String value = jsonReader.nextName();
                        Log.d(TAG, "Session valid : " + value);
                        switch (value) {
                            case "deleted":
                                jsonReader.beginArray();
                                while (jsonReader.hasNext()) {
                                    // Android's JsonReader nextString also accepts a number token,
                                    // so an entry of "57" or 57 deletes session 57.
                                    ApplicationInstance.getUserRequest().deleteSessionFromSessionId(Integer.valueOf(jsonReader.nextString()));
                                }
                                jsonReader.endArray();
                                break;
                            default:
                                jsonReader.skipValue();
                                break;
                        }
                    }
                    jsonReader.endObject();
                    break;
                case "ignore_answers":
                    jsonReader.skipValue();
                    break;
                case "ignore_session":
                    jsonReader.beginObject();
                    while (jsonReader.hasNext()) {
                        String value = jsonReader.nextName();
                        switch (value) {
                            case "deleted":
                                jsonReader.beginArray();
                                while (jsonReader.hasNext()) {
                                    ApplicationInstance.getUserRequest().deleteSessionFromSessionId(Integer.valueOf(jsonReader.nextString()));
                                }
                                jsonReader.endArray();
                                break;
                            default:
                                jsonReader.skipValue();
                                break;
                        }
                    }
                    jsonReader.endObject();
                    break;
                default:
                    jsonReader.skipValue();
                    break;
            }
        }
        jsonReader.endObject();
        return;
    }

    /**
     * Create a json for post in a json web
     */
    private static JSONObject sendDataToWeb(JSONArray sessionWeb) {
        // This wrapper is built straight on SQLUSER and is used only for the answer lookups; the
        // session lookups go through ApplicationInstance.getUserRequest.
        UserRequest userRequest = new UserRequest(SQLUSER);
        ArrayList<Integer> askedId = new ArrayList<>();
        ArrayList<Integer> editedId = new ArrayList<>();
        try {
            // Sorts each server row [id, start, end] into editedId, local changes to push, or
            // askedId, the server copy to request. A session that is not stored locally is always
            // asked for.
            for (int j = 0; j < sessionWeb.length(); j++) {
                JSONArray tempArray = sessionWeb.getJSONArray(j);
                int idWeb = tempArray.getInt(0);
                int start = tempArray.getInt(1);
                int end = tempArray.getInt(2);
                Session session = ApplicationInstance.getUserRequest().getSessionFromId(String.valueOf(idWeb));
                if (session != null) {
                    // A local restart or end equal to the server's start means the two copies
                    // match, and the session goes into neither list. For server [12, 1000, 1500],
                    // a local restart of 1000 skips it.
                    if (session.getRestart() != start && session.getEnd() != start) {
                        // A local start, restart or end later than the server's start marks the
                        // session as edited, provided the local start is not 0. A local start of
                        // 900 with a restart of 1200 is edited, because 1200 > 1000.
                        if (session.getStart() != 0 && (session.getStart() > start || session.getRestart() > start || session.getEnd() > start)) {
                            editedId.add(idWeb);
                        } else {
                            boolean edited = false;
                            ArrayList<Answer> answers = userRequest.getAnswersForSessionId(session.getId());
                            // Otherwise any non-zero answer start, restart or end later than the
                            // server's end, for example an answer ending at 1600 against 1500,
                            // marks the session as edited. If none is later, the session is asked
                            // for.
                            for (Answer answer : answers) {
                                if (answer.getStart() != 0 && answer.getStart() > end) {
                                    editedId.add(idWeb);
                                    edited = true;
                                    break;
                                }
                                if (answer.getRestart() != 0 && answer.getRestart() > end) {
                                    editedId.add(idWeb);
                                    edited = true;
                                    break;
                                }
                                if (answer.getEnd() != 0 && answer.getEnd() > end) {
                                    editedId.add(idWeb);
                                    edited = true;
                                    break;
                                }
                            }
                            if (!edited) askedId.add(idWeb);
                        }
                    }
                } else {
                    askedId.add(idWeb);
                }
            }
        } catch (JSONException e) {
            ApplicationInstance.reportCrashlyticsEvent(e);
        }
        Log.d(TAG, "Asked : " + askedId.toString());
        Log.d(TAG, "Edit : " + editedId.toString());
        JSONObject result = exportForSync(editedId, askedId);
        Log.d("Result : ", result.toString());
        return result;
    }

    /**
     * Export the data from the user database
     * @return a JSON  Object
     */
    private static JSONObject exportForSync(ArrayList<Integer> editedId, ArrayList<Integer> sessionsToReturn) {

        // Builds the upload payload {"add": {...}, "edit": {...}, "sessions_to_return": [...]}.
        // Each table section is a two-element array [column names, rows], and empty sections and
        // keys are left out.
        JSONObject jsonFinal = new JSONObject();

        JSONObject jsonAdd = new JSONObject();

        JSONArray jsonAddSessions = new JSONArray();
        JSONArray jsonEditSessions = new JSONArray();

        JSONArray jsonAddSessionQuestions = new JSONArray();
        JSONArray jsonArrayAnswerAdd = new JSONArray();
        JSONArray jsonArrayAnswerEdit = new JSONArray();

        StringBuilder editedIdList = new StringBuilder();
        // Joins the ids with commas and drops the trailing comma, so [12, 15] becomes "12,15". An
        // empty list leaves the string empty, and SQLite accepts the empty IN () that results,
        // which matches no row.
        if (editedId.size() != 0) {
            for (Integer tempId : editedId) {
                editedIdList.append(tempId).append(",");
            }
            editedIdList = new StringBuilder(editedIdList.substring(0, editedIdList.length() - 1));
        }

        // Picks the sessions flagged as edited, every local-only session (negative id) and every
        // session with STATUS 101.
        try (Cursor cursor = SQLUSER.rawQuery("SELECT * FROM SESSION WHERE (ID IN (" + editedIdList + ") OR ID < 0 OR STATUS = 101)", null)) {
            cursor.moveToFirst();

            int columnCount = cursor.getColumnCount();
            JSONArray jsonArrayKeysAdd = new JSONArray();
            JSONArray jsonArrayValuesAdd = new JSONArray();
            JSONArray jsonArrayKeysEdit = new JSONArray();
            JSONArray jsonArrayValuesEdit = new JSONArray();

            for (int i = 0; i < columnCount; i++) {
                // Columns for new sessions: all except user_id, score, total_score and
                // scoring_time, followed by questionnaire_id, which is appended below.
                if (!cursor.getColumnName(i).equals("user_id") && !cursor.getColumnName(i).equals("score") && !cursor.getColumnName(i).equals("total_score") && !cursor.getColumnName(i).equals("scoring_time")) {
                    jsonArrayKeysAdd.put(cursor.getColumnName(i));
                }
            }

            for (int i = 0; i < columnCount; i++) {
                // Columns for edited sessions: only id, start, restart, end, elapsed, try and
                // status.
                if (cursor.getColumnName(i).equals("id") || cursor.getColumnName(i).equals("start") || cursor.getColumnName(i).equals("restart") || cursor.getColumnName(i).equals("end") || cursor.getColumnName(i).equals("elapsed") || cursor.getColumnName(i).equals("try") || cursor.getColumnName(i).equals("status")) {
                    jsonArrayKeysEdit.put(cursor.getColumnName(i));
                }
            }

            jsonArrayKeysAdd.put("questionnaire_id");

            while (!cursor.isAfterLast()) {
                JSONArray jsonArrayValuesAddTemp = new JSONArray();
                JSONArray jsonArrayValuesEditTemp = new JSONArray();
                for (int i = 0; i < columnCount; i++) {
                    // The sign of the row's id decides its section: a negative id is a new session
                    // and fills the add row, and any other id fills the edit row, including STATUS
                    // 101 rows with a positive id.
                    int localSessionId = cursor.getInt(cursor.getColumnIndex("id"));
                    if (localSessionId < 0) {
                        if (!cursor.getColumnName(i).equals("user_id") && !cursor.getColumnName(i).equals("score") && !cursor.getColumnName(i).equals("total_score") && !cursor.getColumnName(i).equals("scoring_time")) {
                            // Only integer and string cells are written; a cell of any other type
                            // adds nothing to the row.
                            switch (cursor.getType(i)) {
                                case Cursor.FIELD_TYPE_INTEGER:
                                    jsonArrayValuesAddTemp.put(cursor.getInt(i));
                                    break;
                                case Cursor.FIELD_TYPE_STRING:
                                    jsonArrayValuesAddTemp.put(cursor.getString(i));
                                    break;
                            }
                        }
                    } else {
                        if (cursor.getColumnName(i).equals("id") || cursor.getColumnName(i).equals("start") || cursor.getColumnName(i).equals("restart") || cursor.getColumnName(i).equals("end") || cursor.getColumnName(i).equals("elapsed") || cursor.getColumnName(i).equals("try") || cursor.getColumnName(i).equals("status")) {
                            switch (cursor.getType(i)) {
                                case Cursor.FIELD_TYPE_INTEGER:
                                    jsonArrayValuesEditTemp.put(cursor.getInt(i));
                                    break;
                                case Cursor.FIELD_TYPE_STRING:
                                    jsonArrayValuesEditTemp.put(cursor.getString(i));
                                    break;
                            }
                        }
                    }
                }
                int idSession = Integer.valueOf(cursor.getString(cursor.getColumnIndex("id")));
                // The session's bundle leads to its questionary, whose id is appended to add rows
                // to fill the questionnaire_id column.
                int bundleId = ApplicationInstance.getUserRequest().getSessionFromId(String.valueOf(idSession)).getBundleId();
                Bundle bundle = ApplicationInstance.getUserRequest().getBundleFromId(bundleId);
                Questionary questionary = ApplicationInstance.getUserRequest().getQuestionaryFromId(bundle.getQuestionaryId());
                if (cursor.getInt(cursor.getColumnIndex("id")) < 0) {
                    jsonArrayValuesAddTemp.put(questionary.getId());
                    jsonArrayValuesAdd.put(jsonArrayValuesAddTemp);
                } else {
                    jsonArrayValuesEdit.put(jsonArrayValuesEditTemp);
                }
                cursor.moveToNext();
            }
            // A section is added only when it has rows, so the column list is never sent alone.
            if (jsonArrayValuesAdd.length() != 0) {
                jsonAddSessions.put(jsonArrayKeysAdd);
                jsonAddSessions.put(jsonArrayValuesAdd);
            }
            if (jsonArrayValuesEdit.length() != 0) {
                jsonEditSessions.put(jsonArrayKeysEdit);
                jsonEditSessions.put(jsonArrayValuesEdit);
            }
        }

        // Session questions are sent only as additions. Column 0 is the joined SESSION.ID, so both
        // the key and value loops start at index 1, and only rows of sessions with a negative id
        // are kept.
        try (Cursor cursor = SQLUSER.rawQuery("SELECT SESSION.ID, SESSION_QUESTION.* FROM SESSION_QUESTION INNER JOIN SESSION ON SESSION.ID = SESSION_QUESTION.SESSION_ID WHERE SESSION.ID < 0 OR SESSION.STATUS = 101", null)) {
            cursor.moveToFirst();

            int columnCount = cursor.getColumnCount();
            JSONArray jsonArrayKeysAdd = new JSONArray();
            JSONArray jsonArrayValuesAdd = new JSONArray();

            for (int i = 1; i < columnCount; i++) {
                jsonArrayKeysAdd.put(cursor.getColumnName(i));
            }

            while (!cursor.isAfterLast()) {
                JSONArray jsonArrayValuesAddTemp = new JSONArray();
                for (int i = 1; i < columnCount; i++) {
                    int localSessionId = cursor.getInt(cursor.getColumnIndex("id"));
                    if (localSessionId < 0) {
                        switch (cursor.getType(i)) {
                            case Cursor.FIELD_TYPE_INTEGER:
                                jsonArrayValuesAddTemp.put(cursor.getInt(i));
                                break;
                            case Cursor.FIELD_TYPE_STRING:
                                jsonArrayValuesAddTemp.put(cursor.getString(i));
                                break;
                        }
                    }
                }
                int localSessionId = cursor.getInt(cursor.getColumnIndex("id"));
                if (localSessionId < 0) {
                    jsonArrayValuesAdd.put(jsonArrayValuesAddTemp);
                }
                cursor.moveToNext();
            }
            if (jsonArrayValuesAdd.length() != 0) {
                jsonAddSessionQuestions.put(jsonArrayKeysAdd);
                jsonAddSessionQuestions.put(jsonArrayValuesAdd);
            }
        }

        // Answers of edited, local-only and STATUS 101 sessions. Column 0 is again the joined
        // session id and is skipped by starting at 1.
        try (Cursor cursor = SQLUSER.rawQuery("SELECT  SESSION.ID, ANSWER.* FROM ANSWER INNER JOIN SESSION ON ANSWER.SESSION_ID = SESSION.ID WHERE (SESSION.ID IN (" + editedIdList + ") OR SESSION.ID < 0 OR SESSION.STATUS = 101)", null)) {
            cursor.moveToFirst();

            int columnCount = cursor.getColumnCount();
            JSONArray jsonArrayKeysAdd = new JSONArray();
            JSONArray jsonArrayValuesAdd = new JSONArray();
            JSONArray jsonArrayValuesEdit = new JSONArray();

            for (int i = 1; i < columnCount; i++) {
                // score, is_answered and user_id are left out, and questionnaire_id is appended.
                // The add and edit sections share this one key list.
                if (!cursor.getColumnName(i).equals("score") && !cursor.getColumnName(i).equals("is_answered") && !cursor.getColumnName(i).equals("user_id")) {
                    jsonArrayKeysAdd.put(cursor.getColumnName(i));
                }
            }

            jsonArrayKeysAdd.put("questionnaire_id");

            while (!cursor.isAfterLast()) {
                JSONArray jsonArrayValuesAddTemp = new JSONArray();
                JSONArray jsonArrayValuesEditTemp = new JSONArray();
                for (int i = 1; i < columnCount; i++) {
                    // The same cell goes into both temporary rows, and the session id's sign
                    // decides below which of the two is kept.
                    if (!(cursor.getColumnName(i).equals("score") || cursor.getColumnName(i).equals("is_answered") || cursor.getColumnName(i).equals("user_id")))
                        switch (cursor.getType(i)) {
                            case Cursor.FIELD_TYPE_INTEGER:
                                jsonArrayValuesAddTemp.put(cursor.getInt(i));
                                jsonArrayValuesEditTemp.put(cursor.getInt(i));
                                break;
                            case Cursor.FIELD_TYPE_STRING:
                                jsonArrayValuesAddTemp.put(cursor.getString(i));
                                jsonArrayValuesEditTemp.put(cursor.getString(i));
                                break;
                        }
                }
                int idSession = Integer.valueOf(cursor.getString(cursor.getColumnIndex("session_id")));
                int bundleId = ApplicationInstance.getUserRequest().getSessionFromId(String.valueOf(idSession)).getBundleId();
                Bundle bundle = ApplicationInstance.getUserRequest().getBundleFromId(bundleId);
                int localSessionId = cursor.getInt(cursor.getColumnIndex("id"));
                if (localSessionId < 0) {
                    // Here the questionary id comes straight from the bundle rather than from a
                    // loaded Questionary.
                    jsonArrayValuesAddTemp.put(bundle.getQuestionaryId());
                    jsonArrayValuesAdd.put(jsonArrayValuesAddTemp);
                } else {
                    jsonArrayValuesEditTemp.put(bundle.getQuestionaryId());
                    jsonArrayValuesEdit.put(jsonArrayValuesEditTemp);
                }
                cursor.moveToNext();
            }

            if (jsonArrayValuesAdd.length() != 0) {
                jsonArrayAnswerAdd.put(jsonArrayKeysAdd);
                jsonArrayAnswerAdd.put(jsonArrayValuesAdd);
            }
            if (jsonArrayValuesEdit.length() != 0) {
                jsonArrayAnswerEdit.put(jsonArrayKeysAdd);
                jsonArrayAnswerEdit.put(jsonArrayValuesEdit);
            }
        }

        JSONObject jsonEdit = new JSONObject();
        try {
            if (jsonAddSessions.length() != 0) {
                jsonAdd.put("sessions", jsonAddSessions);
            }
            if (jsonAddSessionQuestions.length() != 0) {
                jsonAdd.put("session_questions", jsonAddSessionQuestions);
            }
            if (jsonArrayAnswerAdd.length() != 0) {
                jsonAdd.put("answers", jsonArrayAnswerAdd);
            }
            if (jsonEditSessions.length() != 0) {
                jsonEdit.put("sessions", jsonEditSessions);
            }
            if (jsonArrayAnswerEdit.length() != 0) {
                jsonEdit.put("answers", jsonArrayAnswerEdit);
            }
        } catch (JSONException e) {
            ApplicationInstance.reportCrashlyticsEvent(e);
        }

        try {
            // An object with no keys is what syncSessions takes to mean there is nothing to merge.
            if (jsonAdd.length() != 0) {
                jsonFinal.put("add", jsonAdd);
            }
            if (jsonEdit.length() != 0) {
                jsonFinal.put("edit", jsonEdit);
            }
            if (sessionsToReturn.size() != 0) {
                jsonFinal.put("sessions_to_return", sessionsToReturn);
            }
        } catch (JSONException e) {
            ApplicationInstance.reportCrashlyticsEvent(e);
        }
        return jsonFinal;
    }

    /**
     * Do the login in the ppe
     */
    public static void loginUser(final String login, final String password) {
        if (Utilities.isNetworkAvailable()) {
            new WebServiceManager(new WebServiceManager.AsyncResponse() {
                @Override
                public void publishProgress(int progress) {

                }
            }) {
                private String serverResponse;
                private int responseCode;

                @Override
                protected void onPostExecute(String s) {
                    super.onPostExecute(s);
                }

                @Override
                protected String doInBackground(String... params) {
                    HttpURLConnection connection = null;
                    try {
                        URL url = new URL(params[0]);
                        connection = (HttpURLConnection) url.openConnection();
                        // params are, in order: token URL, method, login and password.
                        connection.setRequestMethod(params[1]);
                        connection.setRequestProperty("Accept", "application/vnd.ez.api.Session+json");
                        connection.setRequestProperty("Content-Type", "application/vnd.ez.api.SessionInput+json");
                        connection.setRequestProperty("mi", ApplicationInstance.getMi());
                        connection.setRequestProperty("X-IM-MUID", ApplicationInstance.getMUID());
                        connection.setRequestProperty("User-Agent", ApplicationInstance.getUserAgent());

                        // The body is {"SessionInputDict": {"login": ..., "password": ...}}. On a
                        // JSON failure the error is posted, but the request still goes on.
                        JSONObject jsonObjectParent = new JSONObject();
                        JSONObject jsonSessionDict = new JSONObject();
                        try {
                            jsonSessionDict.put("login", params[2]);
                            jsonSessionDict.put("password", params[3]);
                            jsonObjectParent.put("SessionInputDict", jsonSessionDict);
                        } catch (JSONException e) {
                            ApplicationInstance.reportCrashlyticsEvent(e);
                            ApplicationInstance.getLastLoginDone().postValue(ApplicationInstance.generateErrorMessageFromResponseCodeAndMessage(-2, null));
                        }

                        String serverTime;
                        try {
                            // The timestamp header uses the server's time. If that fetch throws
                            // WebResponseException, the device time in whole seconds is used
                            // instead.
                            serverTime = getResponseFromUrl(new URL("https://www.service.example/api/time"), null,false);
                        } catch (WebResponseException e) {
                            ApplicationInstance.reportCrashlyticsEvent(e);
                            serverTime = String.valueOf(new Date().getTime()/1000);
                        }

                        String nonce = getRandomString(32);

                        // The digest covers the body text; the same jsonObjectParent text is
                        // written to the connection below, so the body must not change after this
                        // line.
                        String digest = HashUtil.hash(jsonObjectParent + "");
                        String pow = "";
                        int counter = 0;
                        // Proof of work: it hashes url + digest + nonce + counter with counter =
                        // 0, 1, 2 and so on, until the hash starts with "000" or 50000 hashes have
                        // been tried.
                        do {
                            pow = HashUtil.hash(url + digest + nonce + counter);
                            counter++;
                        } while (!pow.startsWith("000") && counter < 50000);

                        // counter was incremented once more after the last hash, so one is
                        // subtracted to report the counter that produced it: a match at the first
                        // try leaves counter at 1, and 0 is sent. When the cap is reached, 49999
                        // is sent whatever the hash.
                        counter = counter - 1;

                        connection.setRequestProperty("X-im-powts", String.valueOf(serverTime));
                        connection.setRequestProperty("X-im-pownonce", nonce);
                        connection.setRequestProperty("X-im-powcounter", String.valueOf(counter));
                        connection.setRequestProperty("X-im-powdigest", digest);

                        connection.setDoOutput(true);
                        OutputStream out = new BufferedOutputStream(connection.getOutputStream());
                        BufferedWriter writer = new BufferedWriter(new OutputStreamWriter(out, StandardCharsets.UTF_8));
                        writer.write(String.valueOf(jsonObjectParent));

                        writer.flush();
                        writer.close();
                        out.close();

                        connection.connect();

                        responseCode = connection.getResponseCode();
                        // Any 2xx code counts as success.
                        if (responseCode >= 200 && responseCode < 300) {
                            AuthToken authToken = new AuthToken();
                            serverResponse = Utilities.readStream(connection.getInputStream());
                            try {
                                JSONObject jsonObjectServer = new JSONObject(serverResponse);
                                Map<String, List<String>> map = connection.getHeaderFields();
                                // An oldUserId that is absent or 0 means the id field is the user
                                // id. Otherwise {"id": 900, "oldUserId": 42} stores userId "42"
                                // and newId "900", turns on DXP mode and wipes local data if a
                                // database for user 42 exists.
                                if (jsonObjectServer.optInt("oldUserId",0) == 0) {
                                    authToken.setUserId(String.valueOf(jsonObjectServer.getInt("id")));
                                }else{
                                    authToken.setUserId(String.valueOf(jsonObjectServer.getInt("oldUserId")));
                                    authToken.setNewId(jsonObjectServer.getString("id"));
                                    ApplicationInstance.insertIsDxpMode();
                                    deleteAllDbIfOldIdExist(jsonObjectServer.getInt("oldUserId"));
                                }
                                // The first Set-Cookie header value becomes the cookie that later
                                // requests send back.
                                authToken.setCookie(Objects.requireNonNull(map.get("Set-Cookie")).get(0));
                                authToken.setCookieName(jsonObjectServer.getString("cookieName"));
                                authToken.setSessionId(jsonObjectServer.getString("sessionId"));
                                authToken.setToken(jsonObjectServer.getString("csrfToken"));
                                authToken.setMail(params[2]);
                                // 0 marks the quiz as never refreshed for this sign-in.
                                authToken.setLastQuizUpdated(0);
                            } catch (JSONException e) {
                                // Execution stops after this error, so the partly filled token is
                                // not stored and only the error is posted to getLastLoginDone.
                                ApplicationInstance.reportCrashlyticsEvent(e);
                                ApplicationInstance.getLastLoginDone().postValue(ApplicationInstance.generateErrorMessageFromResponseCodeAndMessage(-2, null));
                                return null;
                            }
                            // The token is stored before null is posted, so observers reacting to
                            // the success can read it.
                            ApplicationInstance.insertAuthToken(authToken);
                            ApplicationInstance.getLastLoginDone().postValue(null);
                        } else {
                            // Non-2xx replies build the error Pair the same way as the other
                            // requests; no 401 case is singled out here.
                            Pair<String,String> errorDetail;
                            try{
                                JSONObject jsonErrorResponse = new JSONObject(Utilities.readStream(connection.getErrorStream()));
                                String errorTitle = jsonErrorResponse.optString("ixrivan_error_title",ApplicationInstance.generateErrorTitleFromResponseCodeAndMessage(responseCode,connection.getResponseMessage()));
                                String errorMessage = jsonErrorResponse.optString("ixrivan_error_message",ApplicationInstance.generateErrorMessageOnlyFromResponseCodeAndMessage(responseCode,connection.getResponseMessage()));
                                errorDetail = new Pair<>(errorTitle, errorMessage);
                            }catch (JSONException jsonException){
                                errorDetail = ApplicationInstance.generateErrorMessageFromResponseCodeAndMessage(responseCode, connection.getResponseMessage());
                                ApplicationInstance.reportCrashlyticsEvent(jsonException);
                            }
                            ApplicationInstance.getLastLoginDone().postValue(errorDetail);
                        }
                    } catch (IOException e) {
                        ApplicationInstance.reportCrashlyticsEvent(e);
                        ApplicationInstance.getLastLoginDone().postValue(ApplicationInstance.generateErrorMessageFromResponseCodeAndMessage(-1, null));
                    } finally {
                        if (connection != null) {
                            connection.disconnect();
                        }
                    }
                    return null;
                }
            }.execute("https://www.service.example/api/tokengen", "POST", login, password);
        } else {
            ApplicationInstance.getLastLoginDone().postValue(ApplicationInstance.generateErrorMessageFromResponseCodeAndMessage(AbstractObserverStatusError.STATUS_NO_INTERNET, null));
        }
    }

    /**
     * Delete the shared bundles, the series archives and all databases when a user database exists for the old id
     */
    private static void deleteAllDbIfOldIdExist(int oldId){
        // The wipe runs only when a user database file for oldId exists in the database directory.
        if(new File(DBHelper.getDbPath()+oldId+"_user.sqlite").exists()){
            ApplicationInstance.deleteSharedBundle();
            // Every series archive in the files directory is removed, whether finished
            // (_series.zip) or temporary (_series.zip_temp).
            for(File file : new File(ApplicationInstance.getContext().getFilesDir()+"/").listFiles()){
                if(file.getName().endsWith("_series.zip_temp")){
                    Utilities.deleteDirectory(file);
                }else if(file.getName().endsWith("_series.zip")){
                    Utilities.deleteDirectory(file);
                }
            }

            // Every structure and user database file in the directory is deleted, for all users,
            // not only oldId.
            for(File fileDB : new File(DBHelper.getDbPath()).listFiles()){
                if(fileDB.getName().endsWith("_structure.sqlite")){
                    fileDB.delete();
                }else if (fileDB.getName().endsWith("_user.sqlite")){
                    fileDB.delete();
                }
            }

        }
    }

    /**
     * Generate a random nonce for the proof of work
     */
    private static String getRandomString(int length) {
        // Returns length characters drawn uniformly from ALLOWED_CHARACTERS. At 32 characters over 36
        // symbols there are 36^32 possible nonces.
        Random random = new Random();
        StringBuilder sb = new StringBuilder(length);
        // Each character is an independent draw, so characters can repeat.
        for (int j = 0; j < length; j++)
            sb.append(ALLOWED_CHARACTERS.charAt(random.nextInt(ALLOWED_CHARACTERS.length())));

        return sb.toString();
    }


}
