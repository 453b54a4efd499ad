/*
 * Groups helpers. The alert dialogs and duration strings rely on the Context given to the
 * constructor for dialogs and string resources. The static methods need no instance:
 * isNetworkAvailable uses the application context, and the others read streams, close or delete
 * files, and pick the longest label.
 */
package com.ixrivan.qevlar.Utilities;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.util.Log;

import com.ixrivan.qevlar.ApplicationInstance;
import com.ixrivan.qevlar.R;

import java.io.BufferedReader;
import java.io.Closeable;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;

public class Utilities {
    protected static final String TAG = "Utilities";
    private final Context context;

    public Utilities(Context context){
        this.context = context;
    }

    public void showAlertDialog(String title, String message){
        AlertDialog.Builder builder = null;
        // Theme id 0 lets the builder fall back to the context's default alert dialog theme.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            builder = new AlertDialog.Builder(context, 0);
        } else {
            builder = new AlertDialog.Builder(context);
        }
        builder.setTitle(title)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {

                    }
                }).show();
    }

    /**
     * Unlike the other overload, this shows a Yes button that runs the caller's listener and an
     * icon resource, and uses a light device-default theme on API 21 and later.
     */
    public void showAlertDialog(String title, String message, int icon, DialogInterface.OnClickListener onClickListener){
        AlertDialog.Builder builder = null;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            builder = new AlertDialog.Builder(context, android.R.style.Theme_DeviceDefault_Light_Dialog);
        } else {
            builder = new AlertDialog.Builder(context);
        }
        builder.setTitle(title)
                .setMessage(message)
                .setPositiveButton(R.string.yes, onClickListener)
                .setIcon(icon)
                .show();
    }

    public static boolean isNetworkAvailable() {
        // Returns false when there is no active network, or when one is present but not connected.
        ConnectivityManager cm = (ConnectivityManager) ApplicationInstance.getContext().getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo activeNetwork = cm.getActiveNetworkInfo();
        return activeNetwork != null && activeNetwork.isConnected();
    }

    /**
     * Appends a duration to the prefix str. Hours are left out when zero, and minutes only when
     * hours are non-zero and minutes are exactly 0. Only exactly one hour takes the singular hour
     * unit, and a shown minute count above 1 takes the plural. E.g. 125 in short form gives str +
     * "2h5m"; 61 in long form gives 1, the hour unit, the "and" separator, 1 and the minute unit.
     */
    public String minutesToHoursAndMin(String str, int timeInMinutes, boolean shortForm){
        String resultStr = str;
        int hours = timeInMinutes/60;
        int minutes = timeInMinutes%60;
        String separator, hourUnit, hoursUnit, minuteUnit, minutesUnit;

        if(shortForm){
            hourUnit = "h";
            hoursUnit = "h";
            minuteUnit = "m";
            minutesUnit = "m";
            separator = "";
        }
        else{
            // Long-form units come from string resources, lowercased in the default locale;
            // plurals add an "s".
            hourUnit = " " + context.getString(R.string.hour).toLowerCase();
            hoursUnit = " " + context.getString(R.string.hour).toLowerCase() + "s";
            minuteUnit = " " + context.getString(R.string.minute).toLowerCase();
            minutesUnit = " " + context.getString(R.string.minute).toLowerCase() + "s";
            separator = " " + context.getString(R.string.and) + " ";
        }

        if(hours == 0){
            if(minutes > 1){
                resultStr += minutes + minutesUnit;
            }
            else{
                resultStr += minutes + minuteUnit;
            }
        }
        else if(hours == 1){
            if(minutes > 1){
                resultStr += hours + hourUnit + separator + minutes + minutesUnit;
            }
            else if(minutes == 0) {
                resultStr += hours + hourUnit;
            }
            else {
                resultStr += hours + hourUnit + separator + minutes + minuteUnit;
            }
        }
        else{
            if(minutes > 1){
                resultStr += hours + hoursUnit + separator + minutes + minutesUnit;
            }
            else if(minutes == 0) {
                resultStr += hours + hoursUnit;
            }
            else {
                resultStr += hours + hoursUnit + separator + minutes + minuteUnit;
            }
        }

        if(resultStr.equals("0"))
            resultStr += minuteUnit;

        return resultStr;
    }

    public String secondsToHoursAndMinAndSec(int timeInSeconds){
        // Splits the total with integer division, e.g. 3725 s gives 1 h with 125 s left, then 2
        // min and 5 s, formatted as "01:02:05". Each field is padded to two digits; hours of 100
        // or more print in full.
        int hours = timeInSeconds/3600;
        int secondsInHour = timeInSeconds%3600;
        int minutes = secondsInHour/60;
        int seconds = secondsInHour%60;

        String resultStr = "";

        if(hours < 10)
            resultStr += "0" +hours;
        else
            resultStr += "" +hours;

        if(minutes < 10)
            resultStr += ":0" +minutes;
        else
            resultStr += ":" +minutes;

        if(seconds < 10)
            resultStr += ":0" +seconds;
        else
            resultStr += ":" +seconds;

        return resultStr;
    }

    /**
     * Reads the stream line by line to its end and joins the lines with their terminators removed,
     * so "a\nb" becomes "ab". The platform default charset decodes the bytes. Closing the reader
     * also closes the given stream. A failed close is only printed, while a read failure still
     * propagates after the close.
     */
    public static String readStream(InputStream is) throws IOException {
        StringBuffer data = new StringBuffer();
        BufferedReader buffer = null;
        String dataLine = null;

        try {
            buffer = new BufferedReader(new InputStreamReader(is));
            while ((dataLine = buffer.readLine()) != null) {
                data.append(dataLine);
            }
        } finally {
            if (buffer != null) {
                try {
                    buffer.close();
                } catch (IOException ex) {
                    ex.printStackTrace();
                }
            }
        }
        return data.toString();
    }

    /** Closes c when it is not null, ignoring a failed close. */
    public static void closeQuietly(Closeable c) {
        if (c == null) return;
        try {
            c.close();
        } catch (IOException ignored) {
        }
    }

    /**
     * Deletes depth first, so each directory is empty before its own delete, which File.delete
     * requires. A failed delete is not reported. A missing path is skipped, and the final delete
     * then just returns false.
     */
    public static void deleteDirectory(File fileOrDirectory) {
        if (fileOrDirectory.exists()) {
            File[] children = fileOrDirectory.listFiles();
            // listFiles() returns null for plain files
            if (children != null) {
                for (File child : children) {

                    if (child.isDirectory()) {
                        deleteDirectory(child);
                    } else {
                        if (child.delete()) {
                            Log.i("Deleted ", "successfully");
                        }
                    }
                }
            }
        }

        fileOrDirectory.delete();
    }

    /**
     * Returns the first longest non-null entry, since a tie does not pass the strict comparison;
     * an empty or all-null array gives "".
     */
    public static String getLongestLabel(String[] labels){
        String label = "";

        for(int i=0; i<labels.length; i++){
            if(labels[i] != null && label.length() < labels[i].length())
                label = labels[i];
        }
        return  label;
    }
}
