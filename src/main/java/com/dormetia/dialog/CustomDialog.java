package com.dormetia.dialog;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.View;

import com.dormetia.App;

/**
 * Base of the app's dialogs: an alert dialog around a custom view, with an optional title and
 * negative button. The dialog is built on the first show and kept, so it can be hidden and shown
 * again without losing its state.
 */
public abstract class CustomDialog {

    protected App app;
    protected Context context;
    protected View customView;
    /**
     * Null until the first show; built once and reused after that.
     */
    protected Dialog mDialog;
    /**
     * Read on every show, so subclasses may change it after the constructor.
     */
    protected boolean canCancel = true;

    private int titleResId;
    private int negativeTextResId;
    private DialogInterface.OnClickListener negativeListener;

    /**
     * A titleResId of 0 means no title.
     */
    public CustomDialog(App app, Context context, int titleResId, View customView) {
        this.app = app;
        this.context = context;
        this.titleResId = titleResId;
        this.customView = customView;
    }

    /**
     * Must be called before the first show. The button closes the dialog and then calls the
     * listener.
     */
    public void setNegativeButton(int textResId, DialogInterface.OnClickListener listener) {
        this.negativeTextResId = textResId;
        this.negativeListener = listener;
    }

    public void show() {
        // The title, view and negative button are read only here. Changing them after the first
        // show has no effect.
        if (mDialog == null) {
            AlertDialog.Builder builder = new AlertDialog.Builder(context);
            if (titleResId != 0) {
                builder.setTitle(titleResId);
            }
            builder.setView(customView);
            // A text without a listener adds no button.
            if (negativeListener != null) {
                builder.setNegativeButton(negativeTextResId, negativeListener);
            }
            mDialog = builder.create();
        }
        // Applied on every show, so both the back key and a touch outside follow the current
        // value.
        mDialog.setCancelable(canCancel);
        mDialog.setCanceledOnTouchOutside(canCancel);
        mDialog.show();
    }

    public void dismiss() {
        // Calling this before the first show does nothing.
        if (mDialog != null) {
            mDialog.dismiss();
        }
    }
}
