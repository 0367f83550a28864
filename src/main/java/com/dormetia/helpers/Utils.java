package com.dormetia.helpers;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.hardware.Camera;
import android.os.Build;
import android.os.Environment;
import android.util.Log;
import android.view.View;
import android.view.inputmethod.InputMethodManager;

import androidx.core.content.ContextCompat;

import com.dormetia.network.SessionManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

/**
 * Static helpers shared by the screens: text checks, dates, files and images, device state,
 * permissions and links.
 */
public class Utils {

    private static final String TAG = "Utils";

    /**
     * The runtime permissions the manifest declares: camera, microphone, storage, contacts and
     * phone.
     */
    private static final String[] NECESSARY_PERMISSIONS = {
            Manifest.permission.CAMERA,
            Manifest.permission.RECORD_AUDIO,
            Manifest.permission.READ_EXTERNAL_STORAGE,
            Manifest.permission.WRITE_EXTERNAL_STORAGE,
            Manifest.permission.READ_CONTACTS,
            Manifest.permission.CALL_PHONE,
            Manifest.permission.READ_PHONE_STATE
    };

    public static boolean isValidNotEmpty(String value) {
        // A string of only whitespace counts as empty.
        return value != null && value.trim().length() > 0;
    }

    // region Dates

    public static String getTimeStamp(String pattern) {
        return dateToString(pattern, new Date());
    }

    public static String dateToString(String pattern, Date date) {
        // Locale.US keeps digits and names independent of the device language. A new formatter on
        // each call means no two threads share a SimpleDateFormat.
        return new SimpleDateFormat(pattern, Locale.US).format(date);
    }

    // endregion

    // region Files and images

    /**
     * The public external folder of the given type, e.g. Environment.DIRECTORY_DCIM.
     */
    public static File getExternalDir(Context context, String type) {
        return Environment.getExternalStoragePublicDirectory(type);
    }

    public static Bitmap getBitmapFromFile(String path) {
        // BitmapFactory returns null when the file is missing or cannot be decoded.
        return BitmapFactory.decodeFile(path);
    }

    /**
     * Writes the bitmap as a JPEG; a null bitmap writes nothing.
     */
    public static void saveImage(Bitmap bitmap, String path) {
        if (bitmap == null || path == null)
            return;
        FileOutputStream out = null;
        try {
            out = new FileOutputStream(path);
            // 90 is the JPEG quality on the 0 to 100 scale.
            bitmap.compress(Bitmap.CompressFormat.JPEG, 90, out);
            out.flush();
        } catch (IOException e) {
            Log.e(TAG, "saveImage " + path, e);
        } finally {
            // The stream is closed in finally, so the file handle is released even when
            // compressing or flushing fails.
            if (out != null) {
                try {
                    out.close();
                } catch (IOException ignored) {
                }
            }
        }
    }

    /**
     * For example 1536 gives "1.50 KB" and 5242880 gives "5.00 MB".
     */
    public static String bytesToHumanReadable(long bytes) {
        if (bytes < 1024)
            return bytes + " B";
        String[] units = {"KB", "MB", "GB", "TB"};
        double value = bytes;
        // Starts at -1 because bytes >= 1024 guarantees at least one division, so unit is at least
        // 0 when it is read.
        int unit = -1;
        // The loop stops at TB, so anything above 1024 TB stays in TB. For example, 5242880 gives
        // 5120 and then 5, with unit 1, which prints "5.00 MB".
        while (value >= 1024 && unit < units.length - 1) {
            value /= 1024;
            unit++;
        }
        return String.format(Locale.US, "%.2f %s", value, units[unit]);
    }

    // endregion

    // region Device

    /**
     * True when width:height is 16:9, e.g. 1920x1080 or 1280x720 (854x480 counts too: the ratio
     * is compared to two decimals).
     */
    public static boolean isSize16x9(Camera.Size size) {
        if (size == null || size.height == 0)
            return false;
        // The tolerance of 0.01 sets which sizes count. 854/480 = 1.7792 and 16/9 = 1.7778, so the
        // difference is 0.0014.
        return Math.abs((float) size.width / size.height - 16f / 9f) < 0.01f;
    }

    /**
     * Whether every runtime permission the app needs has been granted.
     */
    public static boolean hasAllNecessaryPermissions(Activity activity) {
        // An empty list here means every permission counted for this SDK level is granted.
        return missingPermissions(activity).isEmpty();
    }

    /**
     * The runtime permissions the app needs and has not been granted. The storage permissions
     * count only on the SDK levels where they can be granted: WRITE_EXTERNAL_STORAGE below 30 and
     * READ_EXTERNAL_STORAGE below 33; above those the system never grants them.
     */
    public static List<String> missingPermissions(Context context) {
        List<String> missing = new ArrayList<>();
        for (String permission : NECESSARY_PERMISSIONS) {
            // A skipped permission is never added to the list, so it cannot block
            // hasAllNecessaryPermissions.
            if (Manifest.permission.WRITE_EXTERNAL_STORAGE.equals(permission) && Build.VERSION.SDK_INT >= Build.VERSION_CODES.R)
                continue;
            if (Manifest.permission.READ_EXTERNAL_STORAGE.equals(permission) && Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU)
                continue;
            if (ContextCompat.checkSelfPermission(context, permission) != PackageManager.PERMISSION_GRANTED)
                missing.add(permission);
        }
        return missing;
    }

    public static void hideKeyboard(Activity activity) {
        // The window token comes from the focused view, so with no focus there is nothing to hide.
        View view = activity.getCurrentFocus();
        if (view != null) {
            InputMethodManager imm = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
            try {
                imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    // endregion

    // region Links

    /**
     * Blocking (network): call it off the UI thread. Returns the short URL, or the given one when
     * it cannot be shortened; null (no link found) stays null without a request.
     */
    public static String shortUrl(String longUrl) {
        if (longUrl == null)
            return null;
        return SessionManager.shared().shortUrl(longUrl);
    }

    /**
     * The "mail-html-ads" link in the HTML the server made for an e-mail: from its scheme up to the
     * next double quote, or null. As in the screens' own copies, a link at index 0 counts as not
     * found.
     */
    public static String getLinkFromHtml(String html) {
        if (html == null)
            return null;
        int path = html.indexOf("/mail-html-ads/");
        if (path < 0)
            return null;
        // Searching backwards from the path takes the scheme nearest before it, which also matches
        // "https". An earlier, unrelated link is not picked up.
        int start = html.lastIndexOf("http", path);
        if (start > 0) {
            String link = html.substring(start);
            int end = link.indexOf("\"");
            // With no closing quote, or an empty link, the result is null.
            if (end > 0)
                return link.substring(0, end);
        }
        return null;
    }

    // endregion
}
