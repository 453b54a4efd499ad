package com.google.firebase.crashlytics;

import android.util.Log;

/**
 * Stand-in for Firebase Crashlytics, written for this project: the real one needs a Firebase
 * project's settings and reports to its servers, which can't be had here. It writes to the log.
 */
public class FirebaseCrashlytics {

    private static final String TAG = "Crashlytics";
    private static final FirebaseCrashlytics INSTANCE = new FirebaseCrashlytics();

    public static FirebaseCrashlytics getInstance() {
        return INSTANCE;
    }

    public void recordException(Throwable t) {
        Log.w(TAG, "recordException", t);
    }

    public void log(String message) {
        Log.i(TAG, String.valueOf(message));
    }
}
