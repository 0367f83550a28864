package com.dormetia.exception;

import android.util.Log;

import com.dormetia.App;
import com.dormetia.network.RestUtils;
import com.jaltelix.util.Crashlytics;

/**
 * The app's default uncaught-exception handler. It logs the crash, then hands it on to the handler
 * that was the default before, which ends the process as usual.
 */
public class AOVExceptionHandler implements Thread.UncaughtExceptionHandler {

    private static final String TAG = "AOVExceptionHandler";

    private final App app;
    private final Thread.UncaughtExceptionHandler previousHandler;

    /**
     * Must be created before it is installed, so the platform's handler is the one kept.
     */
    public AOVExceptionHandler(App app) {
        this.app = app;
        // Keeps whichever handler is the default at construction time; installing this one
        // afterwards cannot make it point to itself.
        this.previousHandler = Thread.getDefaultUncaughtExceptionHandler();
    }

    @Override
    public void uncaughtException(Thread thread, Throwable ex) {
        // Logging locally first keeps the crash in the log even if the reporting below fails.
        Log.e(TAG, "Uncaught exception in thread " + thread.getName(), ex);
        // A failure while logging must not keep the crash from reaching the previous handler.
        try {
            Crashlytics.logException(ex);
            RestUtils.sendErrorLog(app, ex);
        } catch (Throwable logError) {
            Log.e(TAG, null, logError);
        }

        // With no previous handler, nothing more happens after the logging.
        if (previousHandler != null) {
            previousHandler.uncaughtException(thread, ex);
        }
    }
}
