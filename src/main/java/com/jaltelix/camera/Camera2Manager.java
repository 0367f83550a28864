/*
 * Runs the camera2 lifecycle for a preview. onResume starts a handler thread and, once the texture
 * view has a surface, opens a back-facing camera where one exists; onPause closes the camera and
 * then stops that thread. Opening reads the sensor orientation and flash support, asks
 * setUpOutputs for sizes, sets the view transform, and hands the opened device to startPreview on
 * the background thread. A one-permit semaphore is held from the open request until the device
 * callback fires, so a close waits for any open in flight. Errors are logged and handed to
 * deliverException on the main thread, and static helpers choose sizes and rotations.
 */
package com.jaltelix.camera;

import android.app.Activity;
import android.content.Context;
import android.content.res.Configuration;
import android.graphics.Matrix;
import android.graphics.RectF;
import android.graphics.SurfaceTexture;
import android.hardware.camera2.CameraAccessException;
import android.hardware.camera2.CameraCaptureSession;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CameraDevice;
import android.hardware.camera2.CameraManager;
import android.hardware.camera2.params.StreamConfigurationMap;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.util.Log;
import android.util.Size;
import android.view.Surface;
import android.view.TextureView;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Semaphore;
import java.util.concurrent.TimeUnit;

/**
 * The camera2 plumbing shared by BSCameraManager and BSVideoCameraManager: opening and closing the
 * back camera for a preview in an AutoFitTextureView, the background thread the camera calls back
 * on, and exceptions reported on the UI thread. Subclasses set up their outputs and sessions.
 */
abstract class Camera2Manager {

    /**
     * Log tag for every error this class writes.
     */
    private final String tag;
    protected final Activity activity;
    final AutoFitTextureView textureView;

    /**
     * Main-looper handler; reportException posts through it so deliverException always runs on the
     * UI thread.
     */
    final Handler uiHandler = new Handler(Looper.getMainLooper());
    /**
     * Created in startBackgroundThread and joined in stopBackgroundThread; the device state
     * callbacks run on its looper.
     */
    private HandlerThread backgroundThread;
    /**
     * Non-null between startBackgroundThread and a completed stopBackgroundThread; openCamera
     * passes it so the device callbacks arrive on the background thread.
     */
    Handler backgroundHandler;
    /**
     * One permit. openCamera takes it before requesting the device, and a device callback or a
     * failed request gives it back. closeCamera blocks on it, so a close never overlaps an open
     * that is still pending.
     */
    private final Semaphore cameraOpenCloseLock = new Semaphore(1);

    /**
     * Set only in onOpened, and cleared on disconnect, error or close.
     */
    CameraDevice cameraDevice;
    /**
     * closeCaptureSession closes and clears whatever session is stored here; nothing in this class
     * assigns it.
     */
    CameraCaptureSession captureSession;
    /**
     * Null until setUpOutputs chooses it. configureTransform does nothing while it is null, and
     * previewSurface needs it set.
     */
    Size previewSize;
    /**
     * Degrees the sensor is turned, read in openCamera, or 90 when the characteristic is missing;
     * isSwapped and outputOrientation compare it with the display rotation.
     */
    int sensorOrientation;
    /**
     * False unless the camera reports a flash unit.
     */
    boolean flashSupported;

    Camera2Manager(String tag, Activity activity, AutoFitTextureView textureView) {
        this.tag = tag;
        this.activity = activity;
        this.textureView = textureView;
    }

    /**
     * Chooses the output sizes (previewSize among them) once the camera is picked, before it opens.
     */
    abstract void setUpOutputs(CameraCharacteristics characteristics, StreamConfigurationMap map, int width,
                               int height);

    /**
     * The camera is open: start showing the preview.
     */
    abstract void startPreview();

    /**
     * The camera is closing: release the outputs of setUpOutputs.
     */
    abstract void releaseOutputs();

    /**
     * Hands the exception to the listener (on the UI thread).
     */
    abstract void deliverException(Exception e);

    /**
     * The background thread must exist before openCamera, because the open request is bound to
     * backgroundHandler. Without an available surface, the open waits for
     * onSurfaceTextureAvailable.
     */
    public void onResume() {
        startBackgroundThread();
        if (textureView.isAvailable()) {
            openCamera(textureView.getWidth(), textureView.getHeight());
        } else {
            textureView.setSurfaceTextureListener(surfaceTextureListener);
        }
    }

    /**
     * Closes first, so no device callback is still pending on the background thread when that
     * thread is quit and joined.
     */
    public void onPause() {
        closeCamera();
        stopBackgroundThread();
    }

    /**
     * Opens the camera once the view gets a surface, and refits the transform when the view is
     * resized.
     */
    private final TextureView.SurfaceTextureListener surfaceTextureListener = new TextureView.SurfaceTextureListener() {

        @Override
        public void onSurfaceTextureAvailable(SurfaceTexture texture, int width, int height) {
            openCamera(width, height);
        }

        @Override
        public void onSurfaceTextureSizeChanged(SurfaceTexture texture, int width, int height) {
            configureTransform(width, height);
        }

        @Override
        public boolean onSurfaceTextureDestroyed(SurfaceTexture texture) {
            // Returning true lets the TextureView release the SurfaceTexture itself.
            return true;
        }

        @Override
        public void onSurfaceTextureUpdated(SurfaceTexture texture) {
        }
    };

    /**
     * Runs on backgroundHandler's thread. Each outcome releases the permit taken in openCamera, so
     * closeCamera can go ahead.
     */
    private final CameraDevice.StateCallback stateCallback = new CameraDevice.StateCallback() {

        @Override
        public void onOpened(CameraDevice camera) {
            cameraOpenCloseLock.release();
            cameraDevice = camera;
            // startPreview runs here on the background thread, with cameraDevice already set.
            startPreview();
        }

        @Override
        public void onDisconnected(CameraDevice camera) {
            cameraOpenCloseLock.release();
            // A disconnected device is closed and dropped without a report; only onError reports.
            camera.close();
            cameraDevice = null;
        }

        @Override
        public void onError(CameraDevice camera, int error) {
            cameraOpenCloseLock.release();
            camera.close();
            cameraDevice = null;
            // The integer is the camera2 error code, which goes into the message delivered on the
            // UI thread.
            reportException(new Exception("Camera error " + error));
        }
    };

    /**
     * Session callback that reports a failed configuration of the named session.
     */
    abstract class SessionCallback extends CameraCaptureSession.StateCallback {

        /**
         * Used only in the failure text. For a name of preview, the text would read "Camera
         * preview configuration failed."
         */
        private final String name;

        SessionCallback(String name) {
            this.name = name;
        }

        @Override
        public void onConfigureFailed(CameraCaptureSession session) {
            // Only the failure is handled here; concrete subclasses supply onConfigured.
            reportException(new Exception("Camera " + name + " configuration failed."));
        }
    }

    /**
     * Every failure, including a missing camera or a lock timeout, is caught at the end and passed
     * to reportException rather than thrown.
     */
    private void openCamera(int width, int height) {
        CameraManager manager = (CameraManager) activity.getSystemService(Context.CAMERA_SERVICE);
        try {
            String cameraId = backCameraId(manager);
            CameraCharacteristics characteristics = manager.getCameraCharacteristics(cameraId);
            Integer orientation = characteristics.get(CameraCharacteristics.SENSOR_ORIENTATION);
            sensorOrientation = orientation != null ? orientation : 90;
            Boolean available = characteristics.get(CameraCharacteristics.FLASH_INFO_AVAILABLE);
            flashSupported = available != null && available;
            // Must come before configureTransform, which does nothing until previewSize is set.
            setUpOutputs(characteristics, characteristics.get(CameraCharacteristics.SCALER_STREAM_CONFIGURATION_MAP),
                    width, height);
            configureTransform(width, height);
            // Waits at most 2.5 seconds for a close or an earlier open to finish. The
            // RuntimeException thrown on timeout is caught below and reported.
            if (!cameraOpenCloseLock.tryAcquire(2500, TimeUnit.MILLISECONDS)) {
                throw new RuntimeException("Time out waiting to lock camera opening.");
            }
            try {
                manager.openCamera(cameraId, stateCallback, backgroundHandler);
            } catch (Exception e) {
                cameraOpenCloseLock.release();
                throw e;
            }
        } catch (Exception e) {
            reportException(e);
        }
    }

    /**
     * The preview surface of the texture view, its buffer at the preview size.
     */
    Surface previewSurface() {
        // Needs the view's SurfaceTexture to exist and previewSize to be chosen. The buffer size
        // makes the camera write frames at previewSize, which configureTransform then fits to the
        // view. Each call wraps the texture in a new Surface.
        SurfaceTexture texture = textureView.getSurfaceTexture();
        texture.setDefaultBufferSize(previewSize.getWidth(), previewSize.getHeight());
        return new Surface(texture);
    }

    /**
     * A second call does nothing, because the field is cleared after closing.
     */
    void closeCaptureSession() {
        if (captureSession != null) {
            captureSession.close();
            captureSession = null;
        }
    }

    /**
     * Taking the permit blocks until a pending open has reported back. The session is closed
     * before the device, and releaseOutputs runs after both.
     */
    private void closeCamera() {
        try {
            cameraOpenCloseLock.acquire();
            closeCaptureSession();
            if (cameraDevice != null) {
                cameraDevice.close();
                cameraDevice = null;
            }
            releaseOutputs();
        } catch (InterruptedException e) {
            throw new RuntimeException("Interrupted while trying to lock camera closing.", e);
        } finally {
            cameraOpenCloseLock.release();
        }
    }

    private void startBackgroundThread() {
        backgroundThread = new HandlerThread("CameraBackground");
        backgroundThread.start();
        backgroundHandler = new Handler(backgroundThread.getLooper());
    }

    private void stopBackgroundThread() {
        // quitSafely lets messages that are already due finish before the looper stops, and join
        // waits for the thread to end. If the join is interrupted, both fields keep their values.
        backgroundThread.quitSafely();
        try {
            backgroundThread.join();
            backgroundThread = null;
            backgroundHandler = null;
        } catch (InterruptedException e) {
            Log.e(tag, "stopBackgroundThread", e);
        }
    }

    void reportException(final Exception e) {
        // Logs on the calling thread, often the background one, while delivery is posted to the
        // main thread.
        Log.e(tag, null, e);
        uiHandler.post(new Runnable() {
            @Override
            public void run() {
                deliverException(e);
            }
        });
    }

    /**
     * The first back-facing camera, or the first camera when none faces back.
     */
    private static String backCameraId(CameraManager manager) throws CameraAccessException {
        // Reads each id's characteristics in order and returns the first that faces back. With ids
        // "0" and "1" where only "1" faces back, "1" is returned.
        String[] ids = manager.getCameraIdList();
        // With no cameras this throws CAMERA_ERROR, which openCamera reports.
        if (ids.length == 0) {
            throw new CameraAccessException(CameraAccessException.CAMERA_ERROR, "No camera available.");
        }
        for (String id : ids) {
            Integer facing = manager.getCameraCharacteristics(id).get(CameraCharacteristics.LENS_FACING);
            if (facing != null && facing == CameraCharacteristics.LENS_FACING_BACK) {
                return id;
            }
        }
        return ids[0];
    }

    private int displayDegrees() {
        // Maps the Surface.ROTATION_* constant to degrees; any other value counts as 0.
        switch (activity.getWindowManager().getDefaultDisplay().getRotation()) {
            case Surface.ROTATION_90:
                return 90;
            case Surface.ROTATION_180:
                return 180;
            case Surface.ROTATION_270:
                return 270;
            default:
                return 0;
        }
    }

    /**
     * True when the sensor is turned a quarter against the display, so preview width and height
     * swap.
     */
    boolean isSwapped() {
        // Adding 360 keeps the difference non-negative. Sensor 90 with display 0 gives 450 % 180 =
        // 90, so the sides swap; sensor 90 with display 90 gives 360 % 180 = 0, so they do not.
        return (sensorOrientation - displayDegrees() + 360) % 180 != 0;
    }

    /**
     * Rotation to record in a photo or video so it plays upright for the current display rotation.
     */
    int outputOrientation() {
        // Sensor 90 with the display at 270 gives (90 - 270 + 360) % 360 = 180; with the display
        // at 0 it gives 90.
        return (sensorOrientation - displayDegrees() + 360) % 360;
    }

    /**
     * Needs a non-empty array. Areas are multiplied as long so large sizes cannot overflow int,
     * and on equal areas the earlier size is kept.
     */
    static Size largestSize(Size[] sizes) {
        Size largest = sizes[0];
        for (Size size : sizes) {
            if ((long) size.getWidth() * size.getHeight() > (long) largest.getWidth() * largest.getHeight()) {
                largest = size;
            }
        }
        return largest;
    }

    /**
     * The smallest size of the given aspect ratio that covers the view, within the maximum; else
     * the largest smaller one; else the first choice.
     */
    static Size chooseOptimalSize(Size[] choices, int viewWidth, int viewHeight, int maxWidth, int maxHeight,
                                  Size aspectRatio) {
        // Sizes within the maximum and of the exact ratio are split by whether both sides reach
        // the view's sides.
        List<Size> bigEnough = new ArrayList<Size>();
        List<Size> notBigEnough = new ArrayList<Size>();
        int w = aspectRatio.getWidth();
        int h = aspectRatio.getHeight();
        for (Size option : choices) {
            // The ratio test uses integer division, height == width * h / w. At 16:9, 1920x1080
            // passes since 1920 * 9 / 16 = 1080, while 640x480 fails since 640 * 9 / 16 = 360.
            if (option.getWidth() <= maxWidth && option.getHeight() <= maxHeight
                    && option.getHeight() == option.getWidth() * h / w) {
                if (option.getWidth() >= viewWidth && option.getHeight() >= viewHeight) {
                    bigEnough.add(option);
                } else {
                    notBigEnough.add(option);
                }
            }
        }
        // Take a 1000x700 view, a 1920x1080 maximum, and 16:9 choices 1920x1080 and 1280x720. Both
        // cover the view, so the smaller area, 1280x720, is returned; for a 1500x900 view only
        // 1920x1080 covers it.
        if (bigEnough.size() > 0) {
            Size best = bigEnough.get(0);
            for (Size size : bigEnough) {
                if ((long) size.getWidth() * size.getHeight() < (long) best.getWidth() * best.getHeight()) {
                    best = size;
                }
            }
            return best;
        } else if (notBigEnough.size() > 0) {
            return largestSize(notBigEnough.toArray(new Size[notBigEnough.size()]));
        }
        // No choice matched the ratio within the maximum, so the first one is returned unchecked;
        // choices must be non-empty.
        return choices[0];
    }

    /**
     * Gives the view the preview's aspect ratio as seen on screen.
     */
    void fitTextureView() {
        // In landscape the view ratio is width to height; in portrait the preview sides are passed
        // swapped.
        if (activity.getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
            textureView.setAspectRatio(previewSize.getWidth(), previewSize.getHeight());
        } else {
            textureView.setAspectRatio(previewSize.getHeight(), previewSize.getWidth());
        }
    }

    /**
     * Rotates and scales the preview buffer to the view for the current display rotation.
     */
    private void configureTransform(int viewWidth, int viewHeight) {
        if (previewSize == null) {
            return;
        }
        int rotation = activity.getWindowManager().getDefaultDisplay().getRotation();
        Matrix matrix = new Matrix();
        RectF viewRect = new RectF(0, 0, viewWidth, viewHeight);
        // The buffer rectangle is the preview with its width and height swapped.
        RectF bufferRect = new RectF(0, 0, previewSize.getHeight(), previewSize.getWidth());
        float centerX = viewRect.centerX();
        float centerY = viewRect.centerY();
        // For a quarter-turned display the view is mapped onto the centred buffer, scaled by the
        // larger ratio so the preview covers the whole view, then rotated. A 1920x1080 view with a
        // 1280x720 preview gives scale max(1080 / 720, 1920 / 1280) = 1.5.
        if (rotation == Surface.ROTATION_90 || rotation == Surface.ROTATION_270) {
            bufferRect.offset(centerX - bufferRect.centerX(), centerY - bufferRect.centerY());
            matrix.setRectToRect(viewRect, bufferRect, Matrix.ScaleToFit.FILL);
            float scale = Math.max((float) viewHeight / previewSize.getHeight(),
                    (float) viewWidth / previewSize.getWidth());
            matrix.postScale(scale, scale, centerX, centerY);
            // Surface.ROTATION_90 is 1 and ROTATION_270 is 3, so this turns by -90 and 90 degrees
            // respectively.
            matrix.postRotate(90 * (rotation - 2), centerX, centerY);
        } else if (rotation == Surface.ROTATION_180) {
            // An upside-down display needs only a half turn; at rotation 0 the identity matrix is
            // set.
            matrix.postRotate(180, centerX, centerY);
        }
        textureView.setTransform(matrix);
    }
}
