package com.sybemex.forecastsdk.utils;

import android.content.Context;
import android.util.Log;

import java.io.FileOutputStream;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * The SDK's log: each line goes to logcat and, when a context is given, is appended to
 * BaronForecastLog.txt in the app's files (the support e-mail attaches that file).
 */
public class Logger {

    public static final String LOG_FILE = "BaronForecastLog.txt";

    public static void dLog(String tag, String msg, Context context) {
        // String.valueOf makes a null message log as "null".
        Log.d(tag, String.valueOf(msg));
        write("D", tag, msg, context);
    }

    public static void iLog(String tag, String msg, Context context) {
        Log.i(tag, String.valueOf(msg));
        write("I", tag, msg, context);
    }

    public static void iLog(String msg, Context context) {
        iLog("BaronForecast", msg, context);
    }

    public static void eLog(String tag, String msg, Context context) {
        Log.e(tag, String.valueOf(msg));
        write("E", tag, msg, context);
    }

    public static void eLog(String tag, String msg, Exception e, Context context) {
        Log.e(tag, String.valueOf(msg), e);
        // The file gets only the exception's toString; the stack trace goes to logcat alone.
        write("E", tag, msg + ": " + e, context);
    }

    /**
     * Synchronized so that lines from different threads are not interleaved in the one file.
     */
    private static synchronized void write(String level, String tag, String msg, Context context) {
        // Without a context the line reaches logcat only.
        if (context == null) {
            return;
        }
        // Locale.US keeps the timestamp digits and layout the same whatever the device locale.
        String time = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US).format(new Date());
        // MODE_APPEND keeps earlier lines, across calls and runs of the app.
        try (FileOutputStream out = context.openFileOutput(LOG_FILE, Context.MODE_APPEND)) {
            // Explicit UTF-8, so the file's encoding does not follow the platform default.
            out.write((time + " " + level + "/" + tag + ": " + msg + "\n").getBytes("UTF-8"));
        } catch (Exception ignored) {
            // Logging must never break the caller.
        }
    }
}
