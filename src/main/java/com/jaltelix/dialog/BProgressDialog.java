/*
 * Keeps at most one spinner dialog in a static field and creates or dismisses it only on the main
 * thread. Calls already on the main thread run at once, and others are posted.
 */
package com.jaltelix.dialog;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Handler;
import android.os.Looper;
import android.view.Window;
import android.widget.ProgressBar;

/**
 * A single modal spinner shared by the whole app.
 */
public class BProgressDialog {

    /**
     * The spinner currently shown, or null; read and written only inside runOnMain.
     */
    private static Dialog dialog;

    public static void showProgressBar(final Context context, final boolean cancelable) {
        runOnMain(new Runnable() {
            @Override
            public void run() {
                // Any earlier spinner is dismissed first, so repeated calls never stack dialogs.
                dismiss();
                dialog = new Dialog(context);
                dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
                dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
                dialog.setContentView(new ProgressBar(context));
                // cancelable governs the back key only; a touch outside never dismisses.
                dialog.setCancelable(cancelable);
                dialog.setCanceledOnTouchOutside(false);
                dialog.show();
            }
        });
    }

    /**
     * Does nothing when no spinner is shown.
     */
    public static void hideProgressBar() {
        runOnMain(new Runnable() {
            @Override
            public void run() {
                dismiss();
            }
        });
    }

    private static void dismiss() {
        if (dialog != null) {
            try {
                dialog.dismiss();
            } catch (Exception e) {
                // the window of a finished activity is already gone
            }
            // Cleared even when dismiss threw, so the next call starts fresh.
            dialog = null;
        }
    }

    private static void runOnMain(Runnable runnable) {
        // Unlike AlertDialogUtils, a call already on the main thread runs immediately instead of
        // being posted.
        if (Looper.myLooper() == Looper.getMainLooper()) {
            runnable.run();
        } else {
            new Handler(Looper.getMainLooper()).post(runnable);
        }
    }
}
