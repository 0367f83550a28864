package com.jaltelix.logger;

import android.util.Log;

import com.dormetia.App;

import org.json.JSONObject;

/**
 * Diagnostic log that the server switches on per user: entries are written only while the
 * "logger_enabled" preference (saved at sign-in) is true.
 */
public class Logger {

    public static void log(String tag, String msg) {
        log(tag, msg, null);
    }

    public static void log(String tag, String msg, JSONObject extra) {
        // The preference is read on every call, so a change takes effect at once. Until it is
        // saved, logging stays off.
        if (!App.getInstance().getPreferenceBoolean("logger_enabled", false)) {
            return;
        }
        if (extra != null) {
            msg = msg + " " + extra.toString();
        }
        // A null message is logged as "null".
        Log.i(tag, String.valueOf(msg));
    }
}
