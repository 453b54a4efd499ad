package com.ixrivan.qevlar.SQLiteDB;

import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.os.Build;
import android.util.Log;

import com.ixrivan.qevlar.ApplicationInstance;
import com.ixrivan.qevlar.Utilities.Utilities;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;

/**
 * Opens one database file, either a structure bundle or the user database. On first use the file
 * is filled from a prebuilt asset rather than built by onCreate.
 */
public class DBHelper extends SQLiteOpenHelper{

    //The Android's default system path of your application database.
    private static String DB_PATH;
    private static final String TAG = "DataBaseHelper";
    private SQLiteDatabase mDataBase;
    final private boolean isStructure;

    public DBHelper(String name, boolean isStructure) {
        // Version stays at 1 and onUpgrade is empty, so the copied schema is never migrated.
        super(ApplicationInstance.getContext(), name, null, 1);
        this.isStructure = isStructure;
    }

    /**
     * Computed once and then shared by every instance.
     */
    public static String getDbPath(){
        if (DB_PATH == null){
            // Below API 17 the path is built from the package name instead of dataDir.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1)
                DB_PATH = ApplicationInstance.getContext().getApplicationInfo().dataDir + "/databases/";
            else
                DB_PATH = "/data/data/" + ApplicationInstance.getContext().getPackageName() + "/databases/";
        }
        return DB_PATH;
    }

    /**
     * Creates a empty database on the system and rewrites it with your own database.
     * */
    public void createDataBase(){
        boolean dbExist = checkDataBase();
        if(dbExist){
            //do nothing - database already exist
        }else{
            // Closes any open handle before the file underneath it is written.
            this.close();
            copyDataBase();
            // This is also logged when the copy failed, because copyDataBase only reports its
            // errors.
            Log.e(TAG, "createDatabase database created");
        }
    }

    public static boolean checkDatabaseStructureIdExist(int id) {
        File[] files = new File(getDbPath()).listFiles();
        Log.d(TAG, getDbPath());
        // listFiles returns null when the directory is missing or unreadable.
        if (files == null)
            return false;
        for(File file : files)
        {
            // A bundle file's name starts with its id and ends with _structure.sqlite.
            if(isBundleFile(file.getName(), id))
            {
                return true;
            }
        }
        return false;
    }

    private static boolean isBundleFile(String name, int id) {
        return name.startsWith(id + "_") && name.endsWith("_structure.sqlite");
    }

    /**
     * Check if the database already exist to avoid re-copying the file each time you open the application.
     * @return true if it exists, false if it doesn't
     */
    public boolean checkDataBase(){
        File dbFile = new File(getDbPath() + getDatabaseName());
        Log.v(TAG, dbFile + "   Exist : " + dbFile.exists());
        return dbFile.exists();
    }

    /**
     * Copies your database from your local assets-folder to the just created empty database in the
     * system folder, from where it can be accessed and handled.
     * This is done by transferring bytestream.
     * */
    private void copyDataBase() {
        InputStream myInput = null;
        OutputStream myOutput = null;
        try {
            //Open your local db as the input stream
            myInput = ApplicationInstance.getContext().getAssets().open(isStructure ? "qevlarStructure.sqlite" : "qevlarUser.sqlite");
            // In DXP mode the _new asset is copied instead of the default one.
            if (ApplicationInstance.isDxpMode())
            {
                myInput.close();
                myInput = ApplicationInstance.getContext().getAssets().open(isStructure ? "qevlarStructure_new.sqlite" : "qevlarUser_new.sqlite");
            }

            String outFileName = getDbPath() + getDatabaseName();
            File outputFile = new File(outFileName);
            // The databases directory may not exist yet on first launch.
            if (!outputFile.getParentFile().exists())
                outputFile.getParentFile().mkdirs();

            Log.d(TAG, "Copy : " + getDatabaseName() + " assets to : " + getDbPath() + getDatabaseName());

            myOutput = new FileOutputStream(outFileName);
            //transfer bytes from the inputfile to the outputfile
            byte[] buffer = new byte[1024];
            int length;
            // The copy runs in 1024-byte chunks until read returns -1 at end of stream.
            while ((length = myInput.read(buffer))>0){
                myOutput.write(buffer, 0, length);
            }
            //Close the streams
            myOutput.flush();
            myOutput.close();
            myInput.close();
        }
        catch (IOException e){
            // Errors are logged and reported, not rethrown, so the caller carries on without a
            // copied file.
            Log.e(TAG, "Copy database error", e);
            ApplicationInstance.reportCrashlyticsEvent(e);
            new File(getDbPath() + getDatabaseName()).delete();
        }
        finally {
            Utilities.closeQuietly(myOutput);
            Utilities.closeQuietly(myInput);
        }

    }

    public void deleteDataBase()
    {
        this.close();
        Log.e(TAG, "Delete database : " + getDatabaseName());
        ApplicationInstance.getContext().deleteDatabase(getDatabaseName());
    }

    /**
     * Deletes every structure file matching any id in the list. Delete failures are ignored, and
     * an empty list removes nothing.
     */
    public static void deleteBundles(ArrayList<Integer> idsToDelete)
    {
            File[] files = new File(getDbPath()).listFiles();
            if (files == null)
                return;
            for(File file : files)
            {
                for(Integer id : idsToDelete)
                {
                    if (isBundleFile(file.getName(), id.intValue())) {
                        file.delete();
                    }
                }
            }
    }


    public boolean openDataBase() throws SQLException {
        //Open the database
        String myPath = getDbPath() + getDatabaseName();
        // CREATE_IF_NECESSARY opens a new empty database when the file is missing, so call
        // createDataBase first. openDatabase throws instead of returning null on failure.
        mDataBase = SQLiteDatabase.openDatabase(myPath, null, SQLiteDatabase.CREATE_IF_NECESSARY);
        return mDataBase != null;
    }

    @Override
    public synchronized void close() {
        // Also closes the handle opened directly here, which super.close does not track.
        if(mDataBase != null)
            mDataBase.close();
        super.close();
    }

    @Override
    public void onCreate(SQLiteDatabase database){
        // Nothing to create, because the tables come from the copied asset.
        Log.d(TAG, "DB CREATE");
    }

    @Override
    public void onUpgrade(SQLiteDatabase dataBase, int oldVersion, int newVersion) {

    }
}
