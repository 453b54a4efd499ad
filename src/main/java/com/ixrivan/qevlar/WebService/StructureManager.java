/*
 * Downloads, stores and opens a per-bundle structure database, and keeps the open helper, database
 * handle and query object in static fields that every method here reads and replaces. When the
 * network is available, a background task runs three requests in order. The first is a JSON POST
 * that returns the data URL, the series URL and the version date. The second fetches a decrypted
 * payload that is inserted into a freshly created database. The third streams a zip that is
 * unpacked into a temporary directory. That directory is renamed on success. Outcomes reach
 * observers through ApplicationInstance.getLastDbStructureOpen(): null means the database is
 * ready, and a title/message pair means it failed. A single notification with id 0 shows progress,
 * and a broadcast receiver can cancel the running task.
 */
package com.ixrivan.qevlar.WebService;

import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.os.AsyncTask;
import android.util.Log;
import android.util.Pair;

import androidx.core.app.NotificationCompat;
import androidx.core.app.NotificationManagerCompat;

import com.ixrivan.qevlar.Activity.MainActivity;
import com.ixrivan.qevlar.ApplicationInstance;
import com.ixrivan.qevlar.Model.Structure.Proposition;
import com.ixrivan.qevlar.Model.Structure.Question;
import com.ixrivan.qevlar.Model.Structure.QuestionGroup;
import com.ixrivan.qevlar.Model.Structure.QuestionSeries;
import com.ixrivan.qevlar.Model.Structure.QuestionTag;
import com.ixrivan.qevlar.Model.Structure.Series;
import com.ixrivan.qevlar.Model.Structure.Tag;
import com.ixrivan.qevlar.R;
import com.ixrivan.qevlar.SQLiteDB.DBHelper;
import com.ixrivan.qevlar.SQLiteDB.StructureRequest;
import com.ixrivan.qevlar.Utilities.Utilities;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InterruptedIOException;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class StructureManager {
    private static final String TAG = "StructureManager";
    /**
     * Helper for the currently open structure file. It is replaced whenever another bundle or
     * version is opened or created.
     */
    private static DBHelper STRUCTUREDB;
    private static SQLiteDatabase SQLSTRUCTURE;
    private static StructureRequest STRUCTUREREQUEST;
    private static WebServiceManager structureWS;

    /**
     * Bundle and object IDs that the lazy getters reuse when they must reopen. Both are -1 until a
     * bundle switch records them.
     */
    private static int BUNDLEID = -1;
    private static int BUNDLEOBJECTID = -1;

    /**
     * Opens the stored version of a bundle without touching the network. It posts null on success,
     * or a generated error pair when no version timestamp is recorded for the bundle.
     */
    public static void openStructureDB(int bundleID, int bundleObjectID) {

        // Closes the previous bundle's handles before the fields are overwritten below. The stored
        // IDs are updated only here, when a database was already open for another bundle.
        if (BUNDLEID != bundleID && STRUCTUREDB!=null){
            STRUCTUREDB.getReadableDatabase().close();
            SQLSTRUCTURE.close();
            BUNDLEID = bundleID;
            BUNDLEOBJECTID = bundleObjectID;
        }
        if (ApplicationInstance.getDatabaseStructureTimestamp(bundleID)!=null) {
            // The file name is "<bundleID>_<timestamp>_structure.sqlite". For example, bundle 12
            // with timestamp T opens "12_T_structure.sqlite".
            STRUCTUREDB = new DBHelper(bundleID + "_" + ApplicationInstance.getDatabaseStructureTimestamp(bundleID) + "_structure.sqlite",true);
            SQLSTRUCTURE = STRUCTUREDB.getReadableDatabase();
            STRUCTUREREQUEST = new StructureRequest(SQLSTRUCTURE);
            ApplicationInstance.getLastDbStructureOpen().postValue(null);
        }else{
            ApplicationInstance.getLastDbStructureOpen().postValue(ApplicationInstance.generateErrorMessageFromResponseCodeAndMessage(-1,null));
        }
    }

    /**
     * Refreshes a bundle's structure from the server when online, or reopens its stored version
     * when offline. In both cases the result is signalled through getLastDbStructureOpen rather
     * than a return value. The name only appears in notification titles.
     */
    public static void openOrCreateStructureDB(String name, int bundleID, final int bundleObjectID){
        if (BUNDLEID != bundleID && STRUCTUREDB!=null){
            STRUCTUREDB.getReadableDatabase().close();
            SQLSTRUCTURE.close();
            // Nulling all three references makes the lazy getters build new ones instead of
            // reusing closed handles.
            STRUCTUREDB = null;
            SQLSTRUCTURE = null;
            STRUCTUREREQUEST = null;
            BUNDLEID = bundleID;
            BUNDLEOBJECTID = bundleObjectID;
        }

        if (Utilities.isNetworkAvailable()) {
            // This must run before the task starts, because it creates the BUILDER and
            // notificationManager that the progress callback and the post-execute code use.
            showBundleDownloadNotification(name, 0, 0, ApplicationInstance.getContext().getString(R.string.please_wait));

            // The bundle ID passed to the task is what getDownloadingBundleId reports while the
            // download runs.
            structureWS = new WebServiceManager(new WebServiceManager.AsyncResponse() {
                @Override
                public void publishProgress(int i) {
                    // Progress is on a 0–100 scale. A value of 42 shows a bar at 42 and the text
                    // "42%", and the same value is forwarded to MainActivity.
                    BUILDER.setProgress(100, i, false);
                    BUILDER.setContentText(i + "%");
                    notificationManager.notify(0, BUILDER.build());
                    MainActivity.setDownloadingProgress(i);
                }
            },bundleID){

                @Override
                protected void onCancelled() {
                    super.onCancelled();
                    MainActivity.downloadingSuccess();
                    StructureManager.destroyBundleNotification();
                }

                @Override
                protected void onPostExecute(String result) {
                    super.onPostExecute(result);
                    // On success, the progress notice is replaced by a tappable completion notice,
                    // and the unpacked series directory is promoted from its temporary name.
                    if (isCancelled()) {
                        MainActivity.downloadingSuccess();
                        StructureManager.destroyBundleNotification();
                    } else {
                        StructureManager.destroyBundleNotification();
                        Intent intent = new Intent(ApplicationInstance.getContext(), MainActivity.class);
                        // The launched MainActivity starts in a fresh task that clears any
                        // existing one. FLAG_IMMUTABLE stops the receiver of the PendingIntent
                        // from altering the intent.
                        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                        PendingIntent pendingIntent = PendingIntent.getActivity(ApplicationInstance.getContext(), 0, intent, PendingIntent.FLAG_IMMUTABLE);

                        // The progress bar is removed, and alerting is re-enabled so the
                        // completion notice alerts even though the progress updates were silent.
                        BUILDER.setProgress(0, 0, false)
                                .setContentIntent(pendingIntent)
                                .setContentTitle(ApplicationInstance.getContext().getString(R.string.bundle_installation_successfull,name))
                                .setOnlyAlertOnce(false)
                                .setContentText(null)
                                .setAutoCancel(true)
                                .setOngoing(false);

                        notificationManager.notify(0, BUILDER.build());

                        // Every "<bundleID>_…_series.zip_temp" entry is renamed with "_temp"
                        // removed. For example, "12_T_series.zip_temp" becomes "12_T_series.zip",
                        // the name that the next refresh looks for and deletes.
                        File[] files = new File(ApplicationInstance.getContext().getFilesDir() + "/").listFiles();
                        for (File file : files) {
                            if (file.getName().startsWith(bundleID + "_") && file.getName().endsWith("_series.zip_temp")) {
                                File finalDir = new File(file.getPath().replace("_temp", ""));
                                file.renameTo(finalDir);
                            }
                        }

                        MainActivity.downloadingSuccess();
                        // Posting null tells observers the new structure database is ready.
                        ApplicationInstance.getLastDbStructureOpen().postValue(null);
                    }
                }

                @Override
                protected String doInBackground(String... param) {
                    String dataUrl = null;
                    String seriesUrl = null;
                    String version_date = null;
                    HttpURLConnection connection = null;
                    try {
                        URL url = new URL(param[0]);
                        connection = (HttpURLConnection) url.openConnection();
                        // The request carries the local auth token, the session cookie and device
                        // identifiers taken from ApplicationInstance.
                        connection.setRequestProperty("X-CSRF-Token", ApplicationInstance.getLocalAuthToken().getToken());
                        connection.setRequestMethod(param[1]);

                        connection.setRequestProperty("Content-Type", "application/json");
                        connection.setRequestProperty("Accept", "application/json");
                        connection.setRequestProperty("Cookie", ApplicationInstance.getLocalAuthToken().getCookie());
                        connection.setRequestProperty("mi", ApplicationInstance.getMi());
                        connection.setRequestProperty("X-IM-MUID",ApplicationInstance.getMUID());
                        connection.setRequestProperty("User-Agent",ApplicationInstance.getUserAgent());

                        // The body has the form {"bundle_node_id":12,"bundle_object_id":34}. A
                        // non-numeric ID throws NumberFormatException, which is caught by the
                        // generic handler at the end.
                        JSONObject jsonObject = new JSONObject();
                        try {
                            jsonObject.put("bundle_node_id", Integer.valueOf(param[2]));
                            jsonObject.put("bundle_object_id", Integer.valueOf(param[3]));
                        } catch (JSONException e) {
                            ApplicationInstance.reportCrashlyticsEvent(e);
                            cancel(true);
                            return null;
                        }

                        // The JSON body is written and the streams are closed before the response
                        // code is read.
                        connection.setDoOutput(true);
                        OutputStream os = new BufferedOutputStream(connection.getOutputStream());
                        BufferedWriter writer = new BufferedWriter(new OutputStreamWriter(os, "UTF-8"));
                        writer.write(String.valueOf(jsonObject));
                        writer.flush();
                        writer.close();
                        os.close();
                        connection.connect();
                        int code = connection.getResponseCode();
                        if (code == HttpURLConnection.HTTP_OK) {
                            JSONObject jsonResponse = new JSONObject(Utilities.readStream(connection.getInputStream()));
                            // A missing key gives null here, and the error is reported inside
                            // formatAndGetStringObject. A null URL then fails when it is used
                            // below.
                            dataUrl = StructureManager.formatAndGetStringObject(jsonResponse, "data_url");
                            seriesUrl = StructureManager.formatAndGetStringObject(jsonResponse, "series_url");
                            version_date = StructureManager.formatAndGetStringObject(jsonResponse,"version_date");

                            // The current handle is closed before the helper field is replaced.
                            if (SQLSTRUCTURE != null) SQLSTRUCTURE.close();
                            // The old file is deleted before the payload is fetched. From this
                            // point the previous version's database is gone, whatever happens
                            // next.
                            String oldVersionDate = ApplicationInstance.getDatabaseStructureTimestamp(bundleID);
                            if (oldVersionDate!= null) {
                                //delete old structure DB
                                STRUCTUREDB = new DBHelper(bundleID+"_"+oldVersionDate+"_structure.sqlite",true);
                                STRUCTUREDB.deleteDataBase();
                            }

                            //create new data base
                            STRUCTUREDB = new DBHelper(bundleID+"_"+version_date+"_structure.sqlite",true);
                            // The helper, handle and query object are rebuilt for the new version
                            // date, so the getters return the new database from now on.
                            STRUCTUREDB.createDataBase();
                            SQLSTRUCTURE = STRUCTUREDB.getReadableDatabase();
                            STRUCTUREREQUEST = new StructureRequest(SQLSTRUCTURE);

                            // The data request is a plain GET with none of the auth headers. Its
                            // body is passed through ApplicationInstance.decrypt before it is
                            // parsed as JSON.
                            connection = (HttpURLConnection) new URL(dataUrl).openConnection();
                            connection.setRequestMethod("GET");
                            connection.connect();
                            code = connection.getResponseCode();
                            if (code == HttpURLConnection.HTTP_OK) {
                                String decrypted= ApplicationInstance.decrypt(Utilities.readStream(connection.getInputStream()));
                                StructureManager.insertBundleResult(new JSONObject(decrypted));
                                // The notification is rebuilt with a fresh builder at 0 of 100
                                // before the series download starts.
                                StructureManager.showBundleDownloadNotification(name,0, 100, ApplicationInstance.getContext().getString(R.string.please_wait));

                                URL seriesURL = new URL(seriesUrl);
                                // This connection's status is read but not checked. Its only later
                                // use is getContentLength for progress, because the archive bytes
                                // come from a separate openStream connection.
                                connection = (HttpURLConnection) seriesURL.openConnection();
                                connection.connect();
                                connection.getResponseCode();
                                File oldSeriesDir = null;
                                // Finds the existing series directory for this bundle. If several
                                // match, the last one in listing order is kept, and only that one
                                // is deleted.
                                File[] files = new File(ApplicationInstance.getContext().getFilesDir() + "/").listFiles();
                                for (File file : files) {
                                    if (file.getName().startsWith(bundleID + "_") && file.getName().endsWith("_series.zip")) {
                                        oldSeriesDir = file;
                                    }
                                }
                                // The archive stream is opened before the old series is deleted,
                                // so a failure to open it leaves the old directory in place.
                                InputStream is = new BufferedInputStream(seriesURL.openStream(), 8192);
                                if (oldSeriesDir != null) {
                                    Utilities.deleteDirectory(oldSeriesDir);
                                }

                                // Leftover temporary directories from an interrupted earlier
                                // download are removed, so extraction starts empty.
                                files = new File(ApplicationInstance.getContext().getFilesDir() + "/").listFiles();
                                for (File file : files) {
                                    if (file.getName().startsWith(bundleID + "_") && file.getName().endsWith("_series.zip_temp")) {
                                        Utilities.deleteDirectory(file);
                                    }
                                }
                                ZipInputStream zin = null;
                                try {
                                    zin = new ZipInputStream(new BufferedInputStream(is));
                                    ZipEntry ze = null;
                                    byte[] buffer = new byte[8192];
                                    int count;
                                    long total = 0;
                                    while ((ze = zin.getNextEntry()) != null) {
                                        // Entries are unpacked under
                                        // "<filesDir>/<bundleID>_<version_date>_series.zip_temp".
                                        // The onPostExecute code strips the "_temp" suffix only
                                        // after success.
                                        String path = ApplicationInstance.getContext().getFilesDir() + "/" + bundleID + "_" + version_date + "_series.zip_temp";
                                        File f = new File(path, ze.getName());
                                        // skip entries that would land outside the target directory
                                        if (!f.getCanonicalPath().startsWith(new File(path).getCanonicalPath() + File.separator)) {
                                            continue;
                                        }
                                        // A file entry needs its parent directory created. A
                                        // directory entry needs only itself and is then skipped.
                                        File dir = ze.isDirectory() ? f : f.getParentFile();
                                        if (!dir.isDirectory() && !dir.mkdirs()) {
                                            throw new FileNotFoundException("Failed to ensure directory: " + dir.getAbsolutePath());
                                        }
                                        if (ze.isDirectory())
                                            continue;
                                        FileOutputStream out = new FileOutputStream(f);
                                        try {
                                            while ((count = zin.read(buffer)) != -1) {
                                                out.write(buffer, 0, count);
                                                total += count;
                                                // The percentage compares uncompressed bytes written
                                                // with the compressed content length, so Math.min
                                                // caps it at 100. For example, 600000 bytes written
                                                // of 1200000 gives 50. An unknown length (-1) posts
                                                // no progress.
                                                int length = connection.getContentLength();
                                                if (length > 0) {
                                                    int percentage = (int) Math.min(100, total * 100 / length);
                                                    publishProgress(percentage);
                                                }
                                            }
                                        } finally {
                                            out.close();
                                        }
                                    }
                                } catch (IOException unzip_error) {
                                    if (!isCancelled())
                                        ApplicationInstance.getLastDbStructureOpen().postValue(ApplicationInstance.generateErrorMessageFromResponseCodeAndMessage(-1,null));
                                    if(unzip_error instanceof InterruptedIOException) {
                                        zin.close();
                                        cancel(true);
                                    } else {
                                        ApplicationInstance.reportCrashlyticsEvent(unzip_error);
                                        cancel(true);
                                    }
                                    return null;
                                }
                                finally {
                                    try {
                                        if(zin != null) {
                                            zin.close();
                                        }
                                    } catch(IOException failed_close_error) { failed_close_error.printStackTrace(); }
                                }
                                // These builder changes are not shown until the next notify call.
                                BUILDER.setProgress(0, 0, false);
                                BUILDER.setContentTitle(ApplicationInstance.getContext().getString(R.string.bundle_installation,name));
                                BUILDER.setContentText(ApplicationInstance.getContext().getString(R.string.please_wait));
                                is.close();
                            } else {
                                // When the data request does not return 200, its code and message
                                // are turned into an error pair. The already recreated database
                                // stays empty.
                                ApplicationInstance.getLastDbStructureOpen().postValue(ApplicationInstance.generateErrorMessageFromResponseCodeAndMessage(code, connection.getResponseMessage()));
                                cancel(true);
                            }

                        } else {
                            // View error Message
                            if (code==HttpURLConnection.HTTP_UNAUTHORIZED){
                                //Disconnect
                                Pair<String, String>errorMessage = new Pair<>("DISCONNECT","");
                                ApplicationInstance.getLastDbStructureOpen().postValue(errorMessage);
                            }else {
                                try{
                                    // Each of the server's ixrivan_error_title and
                                    // ixrivan_error_message falls back separately to a text built
                                    // from the code and message. A non-JSON body falls back to a
                                    // generated pair and is reported.
                                    JSONObject error = new JSONObject(Utilities.readStream(connection.getErrorStream()));
                                    Pair<String, String> errorMessage = new Pair<>(error.optString("ixrivan_error_title", ApplicationInstance.generateErrorTitleFromResponseCodeAndMessage(code, connection.getResponseMessage())),
                                            error.optString("ixrivan_error_message", ApplicationInstance.generateErrorMessageOnlyFromResponseCodeAndMessage(code, connection.getResponseMessage())));
                                    ApplicationInstance.getLastDbStructureOpen().postValue(errorMessage);
                                }catch (JSONException e){
                                    Pair<String, String>errorMessage = ApplicationInstance.generateErrorMessageFromResponseCodeAndMessage(code, connection.getResponseMessage());
                                    ApplicationInstance.reportCrashlyticsEvent(e);
                                    ApplicationInstance.getLastDbStructureOpen().postValue(errorMessage);
                                }
                            }
                            // nothing was installed: onCancelled clears the notice and the overlay
                            cancel(true);
                        }
                    } catch (IOException | JSONException t) {
                        // Both branches report the error and cancel. The error pair is skipped
                        // when a cancel was already requested, so a user cancel does not surface
                        // as a failure.
                        Log.d("WebServiceManager", "Error", t);
                        if (!isCancelled())
                            ApplicationInstance.getLastDbStructureOpen().postValue(ApplicationInstance.generateErrorMessageFromResponseCodeAndMessage(-1,null));
                        if(t instanceof InterruptedIOException) {
                            ApplicationInstance.reportCrashlyticsEvent(t);
                            cancel(true);
                        } else {
                            ApplicationInstance.reportCrashlyticsEvent(t);
                            cancel(true);
                        }
                    } catch (Exception e) {
                        // An ArrayIndexOutOfBoundsException is swallowed: nothing is posted or
                        // reported, and the task is not cancelled.
                        if(!(e instanceof ArrayIndexOutOfBoundsException)) {
                            ApplicationInstance.reportCrashlyticsEvent(e);
                            ApplicationInstance.getLastDbStructureOpen().postValue(ApplicationInstance.generateErrorMessageFromResponseCodeAndMessage(-1,null));
                            cancel(true);
                        }
                    } finally {
                        // The connection variable holds whichever request was opened last. Each
                        // later request reassigns it.
                        if (connection!=null)connection.disconnect();
                    }
                    return null;
                }
            };
            // The parameter order matches the indices read in doInBackground: URL, method, bundle
            // ID, bundle object ID.
            structureWS.execute("https://www.vendor.example/api/ezp/v2/mobile/bundles/", "POST", String.valueOf(bundleID), String.valueOf(bundleObjectID));
        }else {
            // When offline, the stored version is reopened. If no version is recorded, a helper
            // kept from an earlier call for the same bundle is reused. When there is neither, a
            // generic error is posted.
            String versionDate = ApplicationInstance.getDatabaseStructureTimestamp(bundleID);

            if (versionDate != null){
                STRUCTUREDB = new DBHelper(bundleID + "_" + versionDate + "_structure.sqlite",true);
            }
            if (STRUCTUREDB == null) {
                ApplicationInstance.getLastDbStructureOpen().postValue(ApplicationInstance.generateErrorMessageFromResponseCodeAndMessage(-1,null));
                return;
            }

            SQLSTRUCTURE = STRUCTUREDB.getReadableDatabase();
            STRUCTUREREQUEST = new StructureRequest(SQLSTRUCTURE);
            ApplicationInstance.getLastDbStructureOpen().postValue(null);
        }
    }

    /**
     * cancel(true) requests interruption of the worker thread. The isCancelled checks in
     * doInBackground then suppress error posting.
     */
    public static void cancelStructureWS(){
        if (structureWS!=null)structureWS.cancel(true);
    }

    /**
     * Returns the bundle ID only while the task is RUNNING. Before any download, after completion
     * or after cancellation it returns -1.
     */
    public static int getDownloadingBundleId(){
        if (structureWS!=null)Log.d(TAG, "Bundle : "+structureWS.getStatus());
        if (structureWS!=null && structureWS.getStatus()== AsyncTask.Status.RUNNING){
            return structureWS.getBundleId();
        }else {
            return -1;
        }
    }

    /**
     * Returns the value for a key as a string. A missing key returns null, and the exception is
     * reported instead of thrown.
     */
    static String formatAndGetStringObject(JSONObject jsonObject, String key) {
        String result = null;
        try {
            result = jsonObject.getString(key);
        } catch (JSONException e) {
            ApplicationInstance.reportCrashlyticsEvent(e);
        }
        return result;
    }

    /**
     * Insert downloaded structure Object to database
     * @param content JSON containing structure object
     * @throws JSONException
     */
    static void insertBundleResult(JSONObject content) throws JSONException {
        ApplicationInstance.getStructureRequest().openTransaction();

        //Create and insert Tags into database
        JSONArray arrayTag = content.getJSONArray("tags");
        if (arrayTag.length() != 0) {
            for (int i = 0; i < arrayTag.length(); i++) {
                Tag tag = new Tag(arrayTag.getJSONObject(i));
                ApplicationInstance.getStructureRequest().insertTag(tag);
            }
        }

        //Create and insert Series into database
        JSONArray arraySeries = content.getJSONArray("series");
        for (int i = 0; i < arraySeries.length(); i++) {
            Series series = new Series(arraySeries.getJSONObject(i));
            ApplicationInstance.getStructureRequest().insertSeries(series);
        }

        //Create and insert Question groups into database
        JSONArray arrayQuestionGroups = content.getJSONArray("questionGroups");
        for (int i = 0; i < arrayQuestionGroups.length(); i++) {
            QuestionGroup group = new QuestionGroup(arrayQuestionGroups.getJSONObject(i));
            ApplicationInstance.getStructureRequest().insertQuestionGroup(group);

            //Create and insert Question into database
            JSONArray arrayQuestions = arrayQuestionGroups.getJSONObject(i).getJSONArray("questions");
            for (int j = 0; j < arrayQuestions.length(); j++) {
                Question question = new Question(arrayQuestions.getJSONObject(j));
                ApplicationInstance.getStructureRequest().insertQuestion(question);

                //Create and insert Propo into database
                JSONArray arrayPropos = arrayQuestions.getJSONObject(j).getJSONArray("propositions");
                JSONArray arayQuestionTags = arrayQuestions.getJSONObject(j).getJSONArray("questionTags");
                for (int k = 0; k < arrayPropos.length(); k++) {
                    Proposition propo = new Proposition(arrayPropos.getJSONObject(k));
                    ApplicationInstance.getStructureRequest().insertProposition(propo);
                }

                for (int m = 0; m < arayQuestionTags.length(); m++) {
                    QuestionTag questionTag = new QuestionTag(arayQuestionTags.getJSONObject(m));
                    ApplicationInstance.getStructureRequest().insertQuestionTag(questionTag);
                }

                // "questionSeries" is optional. isNull covers both an absent key and an explicit
                // JSON null.
                if (!arrayQuestions.getJSONObject(j).isNull("questionSeries")) {
                    //Create and insert Question series into database
                    JSONArray arayQuestionSeries = arrayQuestions.getJSONObject(j).getJSONArray("questionSeries");
                    for (int y = 0; y < arayQuestionSeries.length(); y++) {
                        QuestionSeries qSeries = new QuestionSeries(arayQuestionSeries.getJSONObject(y));
                        ApplicationInstance.getStructureRequest().insertQuestionSeries(qSeries);
                    }
                }
            }
        }
        // The transaction is marked successful only after every array was read without an
        // exception.
        ApplicationInstance.getStructureRequest().setSuccessTransaction();
        ApplicationInstance.getStructureRequest().closeTransaction();
    }


    /**
     * Lazily supplies the structure database. With no helper at all it calls
     * openOrCreateStructureDB with the stored IDs. Online, that starts a background download, so
     * the value returned here can still be null.
     */
    public static SQLiteDatabase getSqlStructure() {
        if (SQLSTRUCTURE==null){
            if (STRUCTUREDB==null){
                openOrCreateStructureDB("",BUNDLEID,BUNDLEOBJECTID);
            }else{
                SQLSTRUCTURE = STRUCTUREDB.getReadableDatabase();
            }
        }
        return SQLSTRUCTURE;
    }

    /**
     * Lazily builds the query object, with the same fallback chain as getSqlStructure. When a
     * download has to be started it can also return null.
     */
    public static StructureRequest getStructureRequest() {
        if(STRUCTUREREQUEST==null) {
            if (SQLSTRUCTURE==null){
                if (STRUCTUREDB==null){
                    // "TEST" is only the name shown in the download notification.
                    openOrCreateStructureDB("TEST",BUNDLEID,BUNDLEOBJECTID);
                }else {
                    SQLSTRUCTURE = STRUCTUREDB.getReadableDatabase();
                    STRUCTUREREQUEST = new StructureRequest(SQLSTRUCTURE);
                }
            }else{
                STRUCTUREREQUEST = new StructureRequest(SQLSTRUCTURE);
            }
        }
        return STRUCTUREREQUEST;
    }

    /**
     * BUILDER and notificationManager are assigned only by showBundleDownloadNotification, so the
     * progress, post-execute and destroy code needs that call to have run first.
     */
    private static NotificationCompat.Builder BUILDER;
    private static NotificationManagerCompat notificationManager;
    private static int NOTIFICATIONID = 0;
    public static void showBundleDownloadNotification(String name, int progress, int goal, String text) {
        // Each call builds a new builder on the channel id String.valueOf(NOTIFICATIONID). It
        // notifies with the fixed id 0, so it replaces any earlier download notice.
        BUILDER = new NotificationCompat.Builder(ApplicationInstance.getContext(), String.valueOf(NOTIFICATIONID))
                .setSmallIcon(R.drawable.ic_file_download_white_24dp)
                .setContentTitle(ApplicationInstance.getContext().getString(R.string.downloading)+" "+name)
                .setOnlyAlertOnce(true)
                .setContentText(text)
                .setAutoCancel(true)
                .setOngoing(false)
                .setPriority(NotificationCompat.PRIORITY_MAX)
                .setProgress(goal, progress, false);
        notificationManager = NotificationManagerCompat.from(ApplicationInstance.getContext());
        notificationManager.notify(0, BUILDER.build());
    }

    /**
     * Removes the notice with id 0. This needs notificationManager to have been set by
     * showBundleDownloadNotification.
     */
    public static void destroyBundleNotification() {
        notificationManager.cancel(0);
    }

    public static class Receiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {

            // Only the "CANCEL_STRUCTURE" action cancels the running download. Every other action
            // is ignored.
            if("CANCEL_STRUCTURE".equals(intent.getAction())) {
            StructureManager.cancelStructureWS();
            }
        }
    }
}
