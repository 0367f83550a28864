package com.dormetia.helpers;

import android.app.Activity;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.MediaStore;
import android.provider.OpenableColumns;
import android.text.Html;
import android.text.Spanned;
import android.util.Log;

import com.dormetia.App;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FilenameFilter;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;
import java.util.Locale;

public class Helpers {

    private static final String TAG = "Helpers";

    // region Files

    /**
     * Copies the file at from to the path to, replacing what is there. False when from is missing
     * or the copy fails; a partial copy is removed.
     */
    public static boolean copyFile(String from, String to) {
        // A null path gives false rather than an exception.
        if (from == null || to == null)
            return false;
        File source = new File(from);
        // A directory or missing source also gives false.
        if (!source.isFile())
            return false;
        File destination = new File(to);
        InputStream in = null;
        OutputStream out = null;
        try {
            in = new FileInputStream(source);
            // The existing contents of the destination are truncated as soon as the stream opens.
            out = new FileOutputStream(destination);
            byte[] buffer = new byte[64 * 1024];
            int read;
            while ((read = in.read(buffer)) != -1) {
                out.write(buffer, 0, read);
            }
            // True only once every byte is written and flushed. Errors on close are ignored.
            out.flush();
            return true;
        } catch (IOException e) {
            Log.e(TAG, "copyFile " + from + " -> " + to, e);
            // The file is closed before it is deleted. Setting out to null stops the finally block
            // from closing it twice.
            closeQuietly(out);
            out = null;
            destination.delete();
            return false;
        } finally {
            // in is closed on every path; out here only on success.
            closeQuietly(in);
            closeQuietly(out);
        }
    }

    /**
     * Renames the file; when a rename is not possible (another file system), copies it and deletes
     * the source.
     */
    public static boolean moveFile(String from, String to) {
        if (from == null || to == null)
            return false;
        File source = new File(from);
        if (!source.isFile())
            return false;
        // Same path counts as done. Copying a file onto itself would truncate it before reading.
        if (source.getAbsolutePath().equals(new File(to).getAbsolutePath()))
            return true;
        // renameTo returns false when it cannot rename, for example across mount points.
        if (source.renameTo(new File(to)))
            return true;
        if (!copyFile(from, to))
            return false;
        // The source is removed only after a full copy. A failed delete still returns true,
        // leaving both files.
        source.delete();
        return true;
    }

    /**
     * A null path or a missing file is not an error; the result says whether a file was deleted.
     */
    public static boolean deleteFile(String path) {
        if (path == null)
            return false;
        File file = new File(path);
        // A missing file gives false without trying to delete it.
        return file.exists() && file.delete();
    }

    /**
     * Deletes the folder and everything in it.
     */
    public static boolean deleteDirectory(String path) {
        if (path == null)
            return false;
        return deleteRecursive(new File(path));
    }

    private static boolean deleteRecursive(File file) {
        if (!file.exists())
            return false;
        if (file.isDirectory()) {
            // listFiles gives null on an I/O error. A child that cannot be deleted leaves the
            // folder non-empty, so the final delete fails.
            File[] children = file.listFiles();
            if (children != null) {
                for (File child : children) {
                    deleteRecursive(child);
                }
            }
        }
        // A directory is deleted only once it is empty.
        return file.delete();
    }

    public static boolean fileExistsAtPath(String path) {
        return path != null && new File(path).exists();
    }

    /**
     * The file system path behind a content, file or plain-path Uri. A content Uri is resolved
     * through the MediaStore data column; null when it has none.
     */
    public static String getFilePath(Uri uri, Context context) {
        if (uri == null)
            return null;
        String scheme = uri.getScheme();
        // A Uri with no scheme is taken as a plain path, e.g. "/sdcard/a.mp4".
        if (scheme == null || ContentResolver.SCHEME_FILE.equalsIgnoreCase(scheme))
            return uri.getPath();
        if (ContentResolver.SCHEME_CONTENT.equalsIgnoreCase(scheme)) {
            Cursor cursor = null;
            try {
                // A provider without the DATA column, or with a null value in it, gives null.
                cursor = context.getContentResolver().query(uri, new String[]{MediaStore.MediaColumns.DATA}, null, null, null);
                if (cursor != null && cursor.moveToFirst()) {
                    int index = cursor.getColumnIndex(MediaStore.MediaColumns.DATA);
                    if (index >= 0)
                        return cursor.getString(index);
                }
            } catch (Exception e) {
                // Query errors are logged and give null instead of throwing.
                Log.e(TAG, "getFilePath " + uri, e);
            } finally {
                if (cursor != null)
                    cursor.close();
            }
        }
        return null;
    }

    /**
     * The file name (last path segment) of a file or plain-path Uri; for a content Uri, the
     * display name the provider gives, else its last path segment.
     */
    public static String getFileName(Uri uri, Context context) {
        if (uri == null)
            return null;
        if (ContentResolver.SCHEME_CONTENT.equalsIgnoreCase(uri.getScheme())) {
            Cursor cursor = null;
            try {
                cursor = context.getContentResolver().query(uri, new String[]{OpenableColumns.DISPLAY_NAME}, null, null, null);
                if (cursor != null && cursor.moveToFirst()) {
                    int index = cursor.getColumnIndex(OpenableColumns.DISPLAY_NAME);
                    // A null display name falls through to the last path segment.
                    if (index >= 0 && cursor.getString(index) != null)
                        return cursor.getString(index);
                }
            } catch (Exception e) {
                Log.e(TAG, "getFileName " + uri, e);
            } finally {
                if (cursor != null)
                    cursor.close();
            }
            // Also reached when the query fails or returns no row.
            return uri.getLastPathSegment();
        }
        String path = uri.getPath();
        if (path == null)
            return uri.getLastPathSegment();
        return new File(path).getName();
    }

    /**
     * The external storage root, without a trailing "/".
     */
    public static String getExternalStorageAbsolutePath() {
        String path = Environment.getExternalStorageDirectory().getAbsolutePath();
        // Trailing slashes are stripped, but "/" on its own is kept.
        while (path.length() > 1 && path.endsWith("/")) {
            path = path.substring(0, path.length() - 1);
        }
        return path;
    }

    // endregion

    // region Work folder

    /**
     * Counts the pending upload descriptors (upload_*.json, including upload_v360_*.json) in the
     * work folder and queues each of them with app.addToUpload, oldest first.
     */
    public static int getVideoCountToUpload(App app) {
        File folder = new File(app.getPathToAOVFolder());
        File[] descriptors = folder.listFiles(new FilenameFilter() {
            @Override
            public boolean accept(File dir, String name) {
                return name.startsWith("upload_") && name.endsWith(".json");
            }
        });
        // A missing or unreadable folder gives null here and a count of 0.
        if (descriptors == null)
            return 0;
        // The names end in a time stamp, so name order is creation order.
        Arrays.sort(descriptors);
        for (File descriptor : descriptors) {
            // Only regular files are queued. The returned count still covers every match.
            if (descriptor.isFile())
                app.addToUpload(descriptor);
        }
        return descriptors.length;
    }

    /**
     * Empties the work folder (<external>/aov/). Finished videos in aov/recorded are kept.
     */
    public static void clearAOVFolder() {
        // The same folder as getPathToAOVFolder is assumed here.
        File folder = new File(getExternalStorageAbsolutePath() + "/aov/");
        File[] children = folder.listFiles();
        if (children == null)
            return;
        for (File child : children) {
            // Only a top-level directory named exactly "recorded" is kept; a file with that name
            // is deleted.
            if (child.isDirectory() && child.getName().equals("recorded"))
                continue;
            deleteRecursive(child);
        }
    }

    // endregion

    // region Time stamps

    /**
     * Digits only (year to milliseconds), so it is safe inside file and folder names.
     */
    public static String getTimeStamp() {
        // 17 digits for a four-digit year, so later stamps sort after earlier ones as text.
        return getTimeStamp("yyyyMMddHHmmssSSS");
    }

    public static String getTimeStamp(String pattern) {
        // Locale.US keeps the digits ASCII whatever the device locale is. A new formatter per call
        // avoids sharing a SimpleDateFormat between threads.
        return new SimpleDateFormat(pattern, Locale.US).format(new Date());
    }

    // endregion

    // region Device

    /**
     * The app's version code; 0 when the package cannot be read.
     */
    public static int getBuildNumber(Context context) {
        try {
            PackageInfo info = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
            return info.versionCode;
        } catch (PackageManager.NameNotFoundException e) {
            Log.e(TAG, null, e);
            return 0;
        }
    }

    public static float dpToPixel(Context context, float dp) {
        // For example, 16 dp at density 2.0 gives 32.0 px.
        return dp * context.getResources().getDisplayMetrics().density;
    }

    public static boolean isInPortrait(Context context) {
        // Square or undefined orientations count as not portrait.
        return context.getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT;
    }

    /**
     * Joins the parts with single spaces, e.g. a command line for the log.
     */
    public static String stringArrayToLine(String[] parts) {
        // A null or empty array gives "". A null element is written as "null".
        if (parts == null)
            return "";
        StringBuilder line = new StringBuilder();
        for (int i = 0; i < parts.length; i++) {
            if (i > 0)
                line.append(' ');
            line.append(parts[i]);
        }
        return line.toString();
    }

    // endregion

    // region Mail and SMS clients

    /**
     * Opens the mail apps with a plain text message. An empty or null to/cc is left out.
     */
    public static void openDefaultMailClient(Context context, String to, String cc, String subject, String body) {
        Intent intent = mailIntent(to, subject);
        if (cc != null && cc.length() > 0)
            intent.putExtra(Intent.EXTRA_CC, new String[]{cc});
        // A null body is sent as an empty text.
        intent.putExtra(Intent.EXTRA_TEXT, body == null ? "" : body);
        startChooser(context, intent, "Send e-mail");
    }

    /**
     * Opens the mail apps with an HTML message: the warning (a "click here" line linking to the web
     * version) above the HTML the server made.
     */
    public static void openDefaultMailClientForHtml(Context context, String to, String subject, String warningHtml, String html) {
        // The warning goes first, so the link to the web version is at the top. Either part may be
        // null.
        openMailClientForHtml(context, to, subject, nonNull(warningHtml) + nonNull(html));
    }

    /**
     * Opens the SMS apps with the text; an empty or null phone leaves the recipient to the user.
     */
    public static void openDefaultSmsClient(Context context, String phone, String body) {
        // The number is Uri-encoded so characters like "+" and spaces survive. An empty phone
        // gives a bare "smsto:".
        Intent intent = new Intent(Intent.ACTION_SENDTO, Uri.parse("smsto:" + (phone == null ? "" : Uri.encode(phone))));
        intent.putExtra("sms_body", body == null ? "" : body);
        startChooser(context, intent, "Send text message");
    }

    private static void openMailClientForHtml(Context context, String to, String subject, String html) {
        Intent intent = mailIntent(to, subject);
        // A plain-text copy goes along with the HTML for apps that read only EXTRA_TEXT.
        intent.putExtra(Intent.EXTRA_TEXT, fromHtml(html));
        intent.putExtra(Intent.EXTRA_HTML_TEXT, html);
        startChooser(context, intent, "Send e-mail");
    }

    // mailto: matches mail apps only.
    private static Intent mailIntent(String to, String subject) {
        boolean hasTo = to != null && to.length() > 0;
        // "@" is left unencoded so the address stays readable; other special characters are
        // encoded.
        Intent intent = new Intent(Intent.ACTION_SENDTO, Uri.parse("mailto:" + (hasTo ? Uri.encode(to, "@") : "")));
        if (hasTo)
            intent.putExtra(Intent.EXTRA_EMAIL, new String[]{to});
        intent.putExtra(Intent.EXTRA_SUBJECT, subject == null ? "" : subject);
        return intent;
    }

    // A chooser never throws for want of an app; it says that there is none.
    private static void startChooser(Context context, Intent intent, String title) {
        Intent chooser = Intent.createChooser(intent, title);
        // Android refuses to start an activity from a non-activity context without NEW_TASK.
        if (!(context instanceof Activity))
            chooser.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(chooser);
    }

    @SuppressWarnings("deprecation")
    private static Spanned fromHtml(String html) {
        // FROM_HTML_MODE_LEGACY keeps the same rendering as the one-argument call on older
        // versions.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N)
            return Html.fromHtml(html, Html.FROM_HTML_MODE_LEGACY);
        return Html.fromHtml(html);
    }

    private static String nonNull(String s) {
        return s == null ? "" : s;
    }

    // endregion

    private static void closeQuietly(java.io.Closeable closeable) {
        if (closeable == null)
            return;
        try {
            // Failures on close are ignored on purpose; callers have already decided the outcome.
            closeable.close();
        } catch (IOException ignored) {
        }
    }
}
