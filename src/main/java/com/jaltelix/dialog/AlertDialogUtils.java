/*
 * Builds alert dialogs with AlertDialog.Builder. showError and showOptionsDialog post their work
 * to the main looper and show the dialog there, while createDialog builds one at once and leaves
 * showing it to the caller.
 */
package com.jaltelix.dialog;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Handler;
import android.os.Looper;

import java.util.List;

/**
 * Ready-made alert dialogs. The show methods may be called from any thread: the dialog is built
 * and shown on the main thread, unless the activity is finishing by then.
 */
public class AlertDialogUtils {

    /**
     * Always posts, even from the main thread, so the dialog appears only after the current
     * message finishes. isFinishing is checked when the post runs, not when it is queued.
     */
    private static void runOnMain(final Activity activity, final Runnable runnable) {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                if (!activity.isFinishing()) {
                    runnable.run();
                }
            }
        });
    }

    public static void showError(final Activity activity, final String message) {
        runOnMain(activity, new Runnable() {
            @Override
            public void run() {
                // A null listener on OK lets the button just dismiss the dialog.
                new AlertDialog.Builder(activity)
                        .setTitle("Error")
                        .setMessage(message)
                        .setPositiveButton("OK", null)
                        .show();
            }
        });
    }

    public static void showOptionsDialog(final Activity activity, final String title, final List<String> options,
                                         final DialogInterface.OnClickListener listener) {
        runOnMain(activity, new Runnable() {
            @Override
            public void run() {
                // The list is copied into an array when the post runs, so later changes are not
                // shown; the listener receives the index of the clicked item.
                new AlertDialog.Builder(activity)
                        .setTitle(title)
                        .setItems(options.toArray(new String[options.size()]), listener)
                        .show();
            }
        });
    }

    /**
     * Two-button dialog, returned unshown; the caller shows it on the main thread.
     */
    public static AlertDialog createDialog(Activity activity, String title, String message,
                                           String positiveTitle, String negativeTitle,
                                           DialogInterface.OnClickListener positiveListener,
                                           DialogInterface.OnClickListener negativeListener) {
        // Unlike the show methods, this runs on the calling thread and skips the finishing check.
        return new AlertDialog.Builder(activity)
                .setTitle(title)
                .setMessage(message)
                .setPositiveButton(positiveTitle, positiveListener)
                .setNegativeButton(negativeTitle, negativeListener)
                .create();
    }
}
