/*
 * Writes each report as one Android log line: at debug level under the Crashlytics tag unless the
 * caller gives a priority and tag, and exceptions at error level with their stack trace.
 */
package com.jaltelix.util;

import android.util.Log;

/**
 * Crash and breadcrumb reporting; every entry is written to the Android log.
 */
public class Crashlytics {

    private static final String TAG = "Crashlytics";

    public static void log(int priority, String tag, String msg) {
        // String.valueOf writes a null message as the text null.
        Log.println(priority, tag, String.valueOf(msg));
    }

    public static void log(String msg) {
        Log.println(Log.DEBUG, TAG, String.valueOf(msg));
    }

    public static void logException(Throwable throwable) {
        Log.e(TAG, "Non-fatal exception", throwable);
    }

    public static void setString(String key, String value) {
        Log.println(Log.DEBUG, TAG, "key " + key + " = " + value);
    }

    public static void setUserId(String userId) {
        Log.println(Log.DEBUG, TAG, "user id = " + userId);
    }
}
