/*
 * Builds the share dialog from its layout and hands out its seven buttons through getters, so
 * callers attach their own click handlers. A static field holds the most recent dialog: showShare
 * dismisses any one still showing, then creates and shows a new non-cancelable one, and hideShare
 * dismisses and forgets it. A back press is passed on to a stored dismiss listener when one is
 * set.
 */
package com.dormetia.share;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.View;
import android.view.Window;

import com.dormetia.R;

public class ShareDialog extends Dialog {

    /**
     * Most recently shown dialog; showShare sets it and hideShare clears it.
     */
    private static ShareDialog mShareDialog;
    private DialogInterface.OnDismissListener mOnDissmissListener;


    private final View buttonPlainTextEmail;
    private final View buttonHtmlTextEmail;
    private final View buttonCrm;
    private final View buttonTextMessage;
    private final View buttonMore;
    private final View buttonCancel;
    private final View buttonVideoLibrary;

    private ShareDialog(Context context) {
        super(context);
        // Must run before setContentView, because window features cannot be requested once content
        // has been added.
        this.requestWindowFeature(Window.FEATURE_NO_TITLE);
        this.setContentView(R.layout.dialog_share);

        buttonPlainTextEmail = findViewById(R.id.button_plain_text_email);
        buttonHtmlTextEmail = findViewById(R.id.button_html_email);
        buttonCrm = findViewById(R.id.button_crm);
        buttonTextMessage = findViewById(R.id.button_text_message);
        buttonMore = findViewById(R.id.button_more);
        buttonCancel = findViewById(R.id.button_cancel);
        buttonVideoLibrary = findViewById(R.id.button_video_library);
        // Transparent window background, so only the layout's own drawing shows instead of the
        // default dialog frame.
        getWindow().setBackgroundDrawableResource(android.R.color.transparent);
    }

    public View getButtonPlainTextEmail() {
        return buttonPlainTextEmail;
    }

    public View getButtonHtmlTextEmail() {
        return buttonHtmlTextEmail;
    }

    public View getButtonCrm() {
        return buttonCrm;
    }

    public View getButtonTextMessage() {
        return buttonTextMessage;
    }

    public View getButtonMore() {
        return buttonMore;
    }

    public View getButtonCancel() {
        return buttonCancel;
    }

    public View getButtonVideoLibrary() {
        return buttonVideoLibrary;
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();

        // A dialog from showShare is non-cancelable, so the super call does not close it; the
        // listener is still told about the back press.
        if(mOnDissmissListener != null) {
            mOnDissmissListener.onDismiss(this);
        }
    }

    public static ShareDialog showShare(Context context) {
        if (mShareDialog != null && mShareDialog.isShowing()) {
            // Any exception from dismissing the old dialog is printed and ignored, so the new one
            // is still created.
            try {
                mShareDialog.dismiss();
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }

        mShareDialog = new ShareDialog(context);
        // Back presses and outside taps then do not cancel it; it closes only when dismissed in
        // code, such as through hideShare or the next showShare.
        mShareDialog.setCancelable(false);
        mShareDialog.show();

        return mShareDialog;
    }

    /**
     * No-op when no dialog is held; safe to call repeatedly. The dismissed dialog is dropped, so
     * it does not keep its Activity in memory.
     */
    public static void hideShare() {
        if (mShareDialog != null) {
            mShareDialog.dismiss();
            mShareDialog = null;
        }
    }

    private void setListener(DialogInterface.OnDismissListener listener) {
        this.mOnDissmissListener = listener;
    }

}
