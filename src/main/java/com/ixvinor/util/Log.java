/*
 * e, w and i forward to android.util.Log and pass msg through String.valueOf, so a null message
 * logs as "null". Every s form goes through write, which does nothing while debug is off. When
 * debug is on, each call opens the debug file for appending, writes a timestamped line and any
 * stack trace, then closes it. The synchronized s methods hold the class lock, so lines from
 * different threads never interleave.
 */
package com.ixvinor.util;

import android.net.Uri;
import android.os.Build;
import android.os.Environment;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * App logging. e, w and i go to logcat only. The s forms are the support trace: while debug is on
 * they append a line to the debug file on external storage, which the user can e-mail. The file
 * path needs no Context, so every member is static.
 */
public final class Log {
    private static final String DEBUG_TAG = Log.class.getSimpleName();

    /**
     * Master switch for the debug file. Off by default; set from the "debug" preference or intent
     * extra.
     */
    public static boolean debug = false;
    /**
     * Name of the debug file in the external storage directory. Read on every write.
     */
    public static String debugFilename = "WWPro-debug.txt";
    /**
     * Prefix of every debug file line. Read on every write.
     */
    public static String organizationTag = "+++++ VENDOR +++++ ";

    private Log() {
    }

    public static void e(String tag, String msg) {
        android.util.Log.e(tag, String.valueOf(msg));
    }

    public static void e(String tag, String msg, Throwable tr) {
        android.util.Log.e(tag, String.valueOf(msg), tr);
    }

    public static void w(String tag, String msg) {
        android.util.Log.w(tag, String.valueOf(msg));
    }

    public static void w(String tag, String msg, Throwable tr) {
        android.util.Log.w(tag, String.valueOf(msg), tr);
    }

    public static void i(String tag, String msg) {
        android.util.Log.i(tag, String.valueOf(msg));
    }

    /**
     * Appends to the debug file only while debug is on. Nothing is created otherwise.
     */
    public static synchronized void s(String tag, String msg) {
        write(tag, msg, null);
    }

    public static synchronized void s(String tag, String msg, Throwable tr) {
        write(tag, msg, tr);
    }

    public static synchronized void s(String tag, String msg, int lineNumber) {
        write(tag, "[line " + lineNumber + "] " + msg, null);
    }

    public static boolean debugFileExist() {
        return getDebugFile().exists();
    }

    public static String getDebugFilePath() {
        return getDebugFile().getAbsolutePath();
    }

    /**
     * A file:// URI, so a mail app can attach the file from external storage.
     */
    public static Uri getDebugFileUri() {
        return Uri.fromFile(getDebugFile());
    }

    /**
     * True only when the file was there and is now deleted.
     */
    public static boolean deleteDebugLog() {
        return getDebugFile().delete();
    }

    /**
     * The header followed by one line per device fact.
     */
    public static String getDeviceDetails(String header) {
        StringBuilder sb = new StringBuilder();
        sb.append(header).append('\n');
        sb.append("Manufacturer : ").append(Build.MANUFACTURER).append('\n');
        sb.append("Brand : ").append(Build.BRAND).append('\n');
        sb.append("Model : ").append(Build.MODEL).append('\n');
        sb.append("Device : ").append(Build.DEVICE).append('\n');
        sb.append("Product : ").append(Build.PRODUCT).append('\n');
        sb.append("Android : ").append(Build.VERSION.RELEASE)
                .append(" (SDK ").append(Build.VERSION.SDK_INT).append(")\n");
        sb.append("Display : ").append(Build.DISPLAY).append('\n');
        sb.append("Build id : ").append(Build.ID);
        return sb.toString();
    }

    private static File getDebugFile() {
        // Built on every call, so it always reflects the current debugFilename and external
        // storage directory.
        return new File(Environment.getExternalStorageDirectory(), debugFilename);
    }

    /**
     * Callers hold the class lock. Storage state is not checked; a failed write is only reported
     * to logcat.
     */
    private static void write(String tag, String msg, Throwable tr) {
        if (!debug) {
            return;
        }

        PrintWriter out = null;
        try {
            // In append mode, FileWriter creates the file when it is missing and otherwise adds to
            // its end.
            out = new PrintWriter(new FileWriter(getDebugFile(), true));
            // Locale.US keeps the timestamp format fixed even when AppLocale changes the default
            // locale.
            String time = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS", Locale.US).format(new Date());
            // Each line holds the time, organizationTag, the tag, " : " and the message.
            out.println(time + " " + organizationTag + tag + " : " + msg);
            if (tr != null) {
                tr.printStackTrace(out);
            }
        } catch (IOException e) {
            // PrintWriter does not throw on write errors, so only opening the FileWriter reaches
            // this catch.
            android.util.Log.w(DEBUG_TAG, "Cannot write debug file " + debugFilename, e);
        } finally {
            if (out != null) {
                // Closing also flushes the line to the file.
                out.close();
            }
        }
    }
}
