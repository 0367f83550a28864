package com.jaltelix.util;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import java.io.File;
import java.io.InputStream;

/**
 * Lets the user pick an image from the gallery and hands it back as a square JPEG file. The
 * activity forwards its onActivityResult here; results of other requests are ignored.
 */
public class ImagePicker {

    private static final String TAG = "ImagePicker";
    /**
     * Must differ from the other request codes of any activity that forwards its results here.
     */
    private static final int REQUEST_PICK_IMAGE = 4701;

    public interface ImagePickerListener {
        /**
         * Runs on the UI thread; the file is null when the picked image could not be read.
         */
        void onImage(File imageFile);

        void onCancel();
    }

    private static ImagePicker instance;

    private Activity activity;
    private ImagePickerListener listener;
    private int size;

    /**
     * One picker for the process, so the pick started by one call is finished by the
     * onActivityResult forwarded through a later call.
     */
    public static ImagePicker getInstance(Activity activity) {
        if (instance == null) {
            instance = new ImagePicker();
        }
        // The activity is replaced on every call, so the pick is started from the latest one.
        instance.activity = activity;
        return instance;
    }

    /**
     * The picked image is scaled so its shorter side is size, cropped to the centred square and
     * saved as a JPEG in Utils.photoDir().
     */
    public void pickUpSquared(ImagePickerListener listener, int size) {
        this.listener = listener;
        this.size = size;
        Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
        intent.setType("image/*");
        activity.startActivityForResult(intent, REQUEST_PICK_IMAGE);
    }

    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // A null listener means no pick is pending, so stray or repeated results are ignored.
        if (requestCode != REQUEST_PICK_IMAGE || listener == null) {
            return;
        }
        final ImagePickerListener listener = this.listener;
        // Cleared before delivery, so each pick gets exactly one answer.
        this.listener = null;
        if (resultCode != Activity.RESULT_OK || data == null || data.getData() == null) {
            listener.onCancel();
            return;
        }
        final Uri uri = data.getData();
        // Copied into finals so a new pickUpSquared during decoding cannot change this job.
        final int size = this.size;
        final Activity activity = this.activity;
        final Handler uiHandler = new Handler(Looper.getMainLooper());
        // Decoding and saving run off the UI thread. Only the result is posted back.
        new Thread(new Runnable() {
            @Override
            public void run() {
                final File file = squaredImage(activity, uri, size);
                uiHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        listener.onImage(file);
                    }
                });
            }
        }).start();
    }

    private static File squaredImage(Activity activity, Uri uri, int size) {
        InputStream in = null;
        try {
            in = activity.getContentResolver().openInputStream(uri);
            // decodeStream returns null for data that is not an image.
            Bitmap bitmap = BitmapFactory.decodeStream(in);
            if (bitmap == null) {
                Log.w(TAG, "not an image: " + uri);
                return null;
            }
            File file = new File(Utils.photoDir(), "photo_" + System.currentTimeMillis() + ".jpg");
            // A failed save hands null to the listener, as a failed read does.
            if (!ImageUtils.saveBitmap(ImageUtils.squared(bitmap, size), file.getAbsolutePath())) {
                return null;
            }
            return file;
        } catch (Exception e) {
            Log.e(TAG, "reading " + uri, e);
            return null;
        } finally {
            // The stream is closed on every path. A failure to close is only logged.
            if (in != null) {
                try {
                    in.close();
                } catch (Exception e) {
                    Log.e(TAG, "close", e);
                }
            }
        }
    }
}
