package com.dormetia.share;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.util.Log;

import com.dormetia.helpers.Helpers;

/**
 * The system share of a text. Hosts forward results with SHARE_ACTION_SEND_REQUEST_CODE to
 * ShareController.onActivityResult.
 */
public class Share {
    private static final String TAG = Share.class.getSimpleName();

    /**
     * Kept apart from the capture request codes handled in the same onActivityResult.
     */
    public static final int SHARE_ACTION_SEND_REQUEST_CODE = 9001;

    /**
     * Opens a chooser titled title for a text/plain ACTION_SEND of text with subject, started for
     * result, and returns true. When no chooser can be started, the default mail client is opened
     * instead, which gives no result, and false is returned.
     */
    public static boolean url(Activity activity, String text, String title, String subject) {
        Intent intent = new Intent(Intent.ACTION_SEND);
        intent.setType("text/plain");
        intent.putExtra(Intent.EXTRA_SUBJECT, subject);
        intent.putExtra(Intent.EXTRA_TEXT, text);

        try {
            // Wrapping the send in a chooser makes the system ask every time, even when the user
            // has set a default app for sharing text.
            activity.startActivityForResult(Intent.createChooser(intent, title), SHARE_ACTION_SEND_REQUEST_CODE);
            return true;
        } catch (ActivityNotFoundException e) {
            Log.e(TAG, null, e);
            // The mail fallback gets the same subject and text. Returning false tells the caller
            // that no result will arrive with SHARE_ACTION_SEND_REQUEST_CODE.
            Helpers.openDefaultMailClient(activity, null, null, subject, text);
            return false;
        }
    }
}
