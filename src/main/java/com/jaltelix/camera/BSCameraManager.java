/*
 * Takes photos through a capture state machine. takePicture gets a file from the listener, stores
 * it in photoFile and calls lockFocus, which sends a one-shot AF trigger. captureCallback then
 * advances the state on each preview result, running the AE precapture when exposure has not
 * converged, and finally calls captureStillPicture. That call pauses the repeating preview and
 * captures one JPEG into imageReader. onImageAvailable, on backgroundHandler, takes photoFile,
 * writes the bytes and posts willSavePhoto and onPhotoSaved. unlockFocus then restarts the
 * preview. setUpOutputs must run before startPreview, because the session uses imageReader's
 * surface; state and photoFile are shared between the caller's thread and backgroundHandler.
 */
package com.jaltelix.camera;

import android.app.Activity;
import android.graphics.ImageFormat;
import android.graphics.Point;
import android.graphics.Rect;
import android.graphics.SurfaceTexture;
import android.hardware.camera2.CameraCaptureSession;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CameraDevice;
import android.hardware.camera2.CaptureFailure;
import android.hardware.camera2.CaptureRequest;
import android.hardware.camera2.CaptureResult;
import android.hardware.camera2.TotalCaptureResult;
import android.hardware.camera2.params.StreamConfigurationMap;
import android.media.Image;
import android.media.ImageReader;
import android.util.Log;
import android.util.Size;
import android.view.MotionEvent;
import android.view.Surface;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.ByteBuffer;
import java.util.Arrays;

/**
 * Still photos with the back camera (camera2): a preview in an AutoFitTextureView, pinch zoom,
 * flash modes, and each photo written as a JPEG to the file the listener hands out. The owner
 * forwards onResume, onPause and touch events. Listener callbacks arrive on the UI thread.
 */
public class BSCameraManager extends Camera2Manager {

    /**
     * The names are stored as text ("auto", "on", "off") and read back with valueOf.
     */
    public enum FlashMode {
        auto, on, off
    }

    /**
     * takePicture calls nextPhotoFile, and onPhotoSaved(null) for a null file, directly on the
     * caller's thread, and setZoom calls onZoomChanged directly; willSavePhoto and the
     * onPhotoSaved calls that follow a capture are posted through uiHandler.
     */
    public interface BSCameraManagerListener {
        /**
         * The photo was taken and is about to be written.
         */
        void willSavePhoto();

        /**
         * The photo is written to photoFile; null when nothing was saved.
         */
        void onPhotoSaved(File photoFile);

        /**
         * Asked once per capture, before it starts; null skips saving.
         */
        File nextPhotoFile();

        /**
         * Whole zoom factor, 1 when not zoomed.
         */
        void onZoomChanged(int zoomLevel);

        void onException(Exception e);
    }

    private static final String TAG = "BSCameraManager";

    /**
     * Upper bounds for the preview stream; setUpOutputs takes the smaller of each bound and the
     * matching display side, so a 1280x720 display caps the stream at 1280x720.
     */
    private static final int MAX_PREVIEW_WIDTH = 1920;
    private static final int MAX_PREVIEW_HEIGHT = 1080;

    /**
     * WAITING_LOCK follows the AF trigger, WAITING_PRECAPTURE follows the AE trigger until AE
     * enters precapture, WAITING_NON_PRECAPTURE waits for AE to leave it, and PICTURE_TAKEN lasts
     * from the still request until unlockFocus returns to PREVIEW.
     */
    private static final int STATE_PREVIEW = 0;
    private static final int STATE_WAITING_LOCK = 1;
    private static final int STATE_WAITING_PRECAPTURE = 2;
    private static final int STATE_WAITING_NON_PRECAPTURE = 3;
    private static final int STATE_PICTURE_TAKEN = 4;

    private final BSCameraManagerListener listener;
    private FlashMode flashMode;

    /**
     * startPreview builds this and it is kept for the session; lockFocus, runPrecaptureSequence
     * and unlockFocus set one-shot triggers on it and put them back to IDLE after each capture.
     */
    private CaptureRequest.Builder previewRequestBuilder;
    private ImageReader imageReader;
    /**
     * The full sensor field that applyZoom crops; until setUpOutputs sets it, applyZoom does
     * nothing.
     */
    private Rect activeArray;
    /**
     * setZoom keeps zoom within [1, maxZoom]; maxZoom is 1 when the camera reports no digital zoom
     * above 1.
     */
    private float maxZoom = 1;
    private float zoom = 1;
    /**
     * Finger spacing and zoom recorded when the second finger goes down; each move scales
     * pinchZoom by the current spacing over the starting one.
     */
    private float pinchDistance;
    private float pinchZoom;

    /**
     * Written by takePicture and lockFocus on the caller's thread and by the capture callbacks on
     * backgroundHandler, hence volatile.
     */
    private volatile int state = STATE_PREVIEW;
    /**
     * File of the capture in progress.
     */
    private volatile File photoFile;

    public BSCameraManager(Activity activity, FlashMode flashMode, AutoFitTextureView textureView,
                           BSCameraManagerListener listener) {
        super(TAG, activity, textureView);
        this.flashMode = flashMode;
        this.listener = listener;
    }

    /**
     * Two-finger pinch zooms; such touches are consumed (true), single-finger ones are not.
     */
    public boolean onTouch(MotionEvent event) {
        // Returning false leaves single-finger events to other handlers.
        if (event.getPointerCount() < 2) {
            return false;
        }
        // Measured for every multi-touch event, but only POINTER_DOWN and MOVE use it; other
        // actions are still consumed.
        float distance = fingerSpacing(event);
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_POINTER_DOWN:
                pinchDistance = distance;
                pinchZoom = zoom;
                break;
            case MotionEvent.ACTION_MOVE:
                // Skips the division when both fingers went down at the same spot. Example: a
                // start spacing of 200 px at zoom 1.5 and a current spacing of 300 px give
                // 1.5*300/200 = 2.25 before clamping.
                if (pinchDistance > 0) {
                    setZoom(pinchZoom * distance / pinchDistance);
                }
                break;
        }
        return true;
    }

    /**
     * Ignored while the camera is not ready or another capture is running.
     */
    public void takePicture() {
        // captureSession is null until onConfigured, and any state other than PREVIEW means a
        // capture is still in its sequence.
        if (captureSession == null || state != STATE_PREVIEW) {
            return;
        }
        File file = listener.nextPhotoFile();
        // A null file ends the request without touching the camera, and the listener hears it at
        // once.
        if (file == null) {
            listener.onPhotoSaved(null);
            return;
        }
        // Set before lockFocus so onImageAvailable finds it when the JPEG arrives.
        photoFile = file;
        lockFocus();
    }

    public void setFlashMode(FlashMode flashMode) {
        // Before startPreview has built a request, the mode is only stored; startPreview applies
        // it later.
        this.flashMode = flashMode;
        if (previewRequestBuilder != null) {
            applyFlash(previewRequestBuilder);
            updatePreview();
        }
    }

    private final ImageReader.OnImageAvailableListener onImageAvailableListener = new ImageReader.OnImageAvailableListener() {

        @Override
        public void onImageAvailable(ImageReader reader) {
            // Runs on backgroundHandler. The file is taken and cleared at once so each capture
            // writes at most one JPEG; an image that arrives with no pending file is dropped.
            Image image = reader.acquireNextImage();
            final File file = photoFile;
            photoFile = null;
            if (file == null) {
                image.close();
                return;
            }
            // Posted before the disk write, so the UI hears about the capture before the file is
            // complete.
            uiHandler.post(new Runnable() {
                @Override
                public void run() {
                    listener.willSavePhoto();
                }
            });
            FileOutputStream out = null;
            File saved = file;
            try {
                // A JPEG Image holds the whole compressed file in plane 0, so its remaining bytes
                // are written as they are.
                ByteBuffer buffer = image.getPlanes()[0].getBuffer();
                byte[] bytes = new byte[buffer.remaining()];
                buffer.get(bytes);
                out = new FileOutputStream(file);
                out.write(bytes);
            } catch (Exception e) {
                // A failed read or write gives onPhotoSaved a null result, after reportException.
                saved = null;
                reportException(e);
            } finally {
                // Closing the image returns its buffer to the reader, which holds at most 2
                // acquired images; acquireNextImage throws once that limit is used up.
                image.close();
                if (out != null) {
                    try {
                        out.close();
                    } catch (Exception e) {
                        Log.e(TAG, "close", e);
                    }
                }
            }
            final File result = saved;
            uiHandler.post(new Runnable() {
                @Override
                public void run() {
                    listener.onPhotoSaved(result);
                }
            });
        }
    };

    /**
     * Drives a capture: wait for the focus lock, run the exposure precapture (which fires the flash
     * metering) when needed, then take the still picture.
     */
    private final CameraCaptureSession.CaptureCallback captureCallback = new CameraCaptureSession.CaptureCallback() {

        // Runs on backgroundHandler for every partial and final result of the preview and trigger
        // requests; PREVIEW and PICTURE_TAKEN do nothing here.
        private void process(CaptureResult result) {
            switch (state) {
                case STATE_WAITING_LOCK: {
                    Integer afState = result.get(CaptureResult.CONTROL_AF_STATE);
                    if (afState == null || afState == CaptureResult.CONTROL_AF_STATE_INACTIVE) {
                        // fixed-focus camera
                        state = STATE_PICTURE_TAKEN;
                        captureStillPicture();
                    } else if (afState == CaptureResult.CONTROL_AF_STATE_FOCUSED_LOCKED
                            || afState == CaptureResult.CONTROL_AF_STATE_NOT_FOCUSED_LOCKED) {
                        Integer aeState = result.get(CaptureResult.CONTROL_AE_STATE);
                        // Converged exposure needs no metering; any other AE state runs the
                        // precapture first.
                        if (aeState == null || aeState == CaptureResult.CONTROL_AE_STATE_CONVERGED) {
                            // The state changes before captureStillPicture, so later preview
                            // results cannot start a second still.
                            state = STATE_PICTURE_TAKEN;
                            captureStillPicture();
                        } else {
                            runPrecaptureSequence();
                        }
                    }
                    // Any other AF state, such as one still scanning, keeps WAITING_LOCK until a
                    // later result arrives.
                    break;
                }
                case STATE_WAITING_PRECAPTURE: {
                    Integer aeState = result.get(CaptureResult.CONTROL_AE_STATE);
                    // The state moves on only once AE has entered precapture or asks for flash; a
                    // null AE state lets the capture go ahead.
                    if (aeState == null
                            || aeState == CaptureResult.CONTROL_AE_STATE_PRECAPTURE
                            || aeState == CaptureResult.CONTROL_AE_STATE_FLASH_REQUIRED) {
                        state = STATE_WAITING_NON_PRECAPTURE;
                    }
                    break;
                }
                case STATE_WAITING_NON_PRECAPTURE: {
                    Integer aeState = result.get(CaptureResult.CONTROL_AE_STATE);
                    // Waits until AE leaves precapture, so the still uses the metered exposure.
                    if (aeState == null || aeState != CaptureResult.CONTROL_AE_STATE_PRECAPTURE) {
                        state = STATE_PICTURE_TAKEN;
                        captureStillPicture();
                    }
                    break;
                }
            }
        }

        @Override
        public void onCaptureProgressed(CameraCaptureSession session, CaptureRequest request, CaptureResult partialResult) {
            // Partial results can report the AF and AE states before the full result does.
            process(partialResult);
        }

        @Override
        public void onCaptureCompleted(CameraCaptureSession session, CaptureRequest request, TotalCaptureResult result) {
            process(result);
        }
    };

    /**
     * JPEGs at the largest size the camera offers; the preview gets the same aspect ratio.
     */
    @Override
    void setUpOutputs(CameraCharacteristics characteristics, StreamConfigurationMap map, int width, int height) {
        // The JPEG reader uses the largest offered size and holds up to 2 images; its listener
        // runs on backgroundHandler.
        Size largest = largestSize(map.getOutputSizes(ImageFormat.JPEG));
        imageReader = ImageReader.newInstance(largest.getWidth(), largest.getHeight(), ImageFormat.JPEG, 2);
        imageReader.setOnImageAvailableListener(onImageAvailableListener, backgroundHandler);

        // When isSwapped is true, the view's width and height and the display's sides trade places
        // before sizing; for example, a 1080x1920 view becomes a 1920x1080 request.
        boolean swapped = isSwapped();
        Point displaySize = new Point();
        activity.getWindowManager().getDefaultDisplay().getSize(displaySize);
        int previewWidth = swapped ? height : width;
        int previewHeight = swapped ? width : height;
        // Example: a 1440x2960 display with swapped true gives maxWidth = min(2960, 1920) = 1920
        // and maxHeight = min(1440, 1080) = 1080.
        int maxWidth = Math.min(swapped ? displaySize.y : displaySize.x, MAX_PREVIEW_WIDTH);
        int maxHeight = Math.min(swapped ? displaySize.x : displaySize.y, MAX_PREVIEW_HEIGHT);
        previewSize = chooseOptimalSize(map.getOutputSizes(SurfaceTexture.class), previewWidth, previewHeight,
                maxWidth, maxHeight, largest);
        fitTextureView();

        activeArray = characteristics.get(CameraCharacteristics.SENSOR_INFO_ACTIVE_ARRAY_SIZE);
        Float digitalZoom = characteristics.get(CameraCharacteristics.SCALER_AVAILABLE_MAX_DIGITAL_ZOOM);
        // zoom restarts at 1 with each setup, within the new camera's range.
        maxZoom = digitalZoom != null && digitalZoom > 1 ? digitalZoom : 1;
        zoom = 1;
    }

    @Override
    void startPreview() {
        try {
            Surface surface = previewSurface();
            final CaptureRequest.Builder builder = cameraDevice.createCaptureRequest(CameraDevice.TEMPLATE_PREVIEW);
            builder.addTarget(surface);
            builder.set(CaptureRequest.CONTROL_AF_MODE, CaptureRequest.CONTROL_AF_MODE_CONTINUOUS_PICTURE);
            applyFlash(builder);
            applyZoom(builder);
            // The session includes both the preview surface and the JPEG reader's surface, because
            // a camera2 request can only target surfaces configured in its session.
            cameraDevice.createCaptureSession(Arrays.asList(surface, imageReader.getSurface()),
                    new SessionCallback("preview") {

                        @Override
                        public void onConfigured(CameraCaptureSession session) {
                            // If the camera closed while the session was being configured, the
                            // session is not kept.
                            if (cameraDevice == null) {
                                return;
                            }
                            captureSession = session;
                            previewRequestBuilder = builder;
                            // A new session starts the state machine over.
                            state = STATE_PREVIEW;
                            updatePreview();
                        }
                    }, backgroundHandler);
        } catch (Exception e) {
            reportException(e);
        }
    }

    private void updatePreview() {
        if (captureSession == null) {
            return;
        }
        try {
            // captureCallback sees every preview result; these results are what move a pending
            // capture through its states.
            captureSession.setRepeatingRequest(previewRequestBuilder.build(), captureCallback, backgroundHandler);
        } catch (Exception e) {
            reportException(e);
        }
    }

    private void lockFocus() {
        try {
            previewRequestBuilder.set(CaptureRequest.CONTROL_AF_TRIGGER, CaptureRequest.CONTROL_AF_TRIGGER_START);
            // The state is set before the request goes out, so the first result carrying the
            // trigger is already handled as WAITING_LOCK.
            state = STATE_WAITING_LOCK;
            captureSession.capture(previewRequestBuilder.build(), captureCallback, backgroundHandler);
            // Putting the trigger back to IDLE keeps later repeating requests built from this
            // builder from restarting the AF scan.
            previewRequestBuilder.set(CaptureRequest.CONTROL_AF_TRIGGER, CaptureRequest.CONTROL_AF_TRIGGER_IDLE);
        } catch (Exception e) {
            captureFailed(e);
        }
    }

    private void runPrecaptureSequence() {
        try {
            // The same one-shot pattern as lockFocus, here for the AE precapture trigger.
            previewRequestBuilder.set(CaptureRequest.CONTROL_AE_PRECAPTURE_TRIGGER,
                    CaptureRequest.CONTROL_AE_PRECAPTURE_TRIGGER_START);
            state = STATE_WAITING_PRECAPTURE;
            captureSession.capture(previewRequestBuilder.build(), captureCallback, backgroundHandler);
            previewRequestBuilder.set(CaptureRequest.CONTROL_AE_PRECAPTURE_TRIGGER,
                    CaptureRequest.CONTROL_AE_PRECAPTURE_TRIGGER_IDLE);
        } catch (Exception e) {
            captureFailed(e);
        }
    }

    private void captureStillPicture() {
        try {
            // The still request targets only the JPEG reader, with the preview's AF mode, flash
            // and crop plus the JPEG orientation.
            CaptureRequest.Builder builder = cameraDevice.createCaptureRequest(CameraDevice.TEMPLATE_STILL_CAPTURE);
            builder.addTarget(imageReader.getSurface());
            builder.set(CaptureRequest.CONTROL_AF_MODE, CaptureRequest.CONTROL_AF_MODE_CONTINUOUS_PICTURE);
            applyFlash(builder);
            applyZoom(builder);
            builder.set(CaptureRequest.JPEG_ORIENTATION, outputOrientation());
            // Stopping the repeating request and dropping queued ones lets the still run next;
            // unlockFocus restarts the preview.
            captureSession.stopRepeating();
            captureSession.abortCaptures();
            captureSession.capture(builder.build(), new CameraCaptureSession.CaptureCallback() {

                @Override
                public void onCaptureCompleted(CameraCaptureSession session, CaptureRequest request, TotalCaptureResult result) {
                    // The JPEG itself arrives separately, through onImageAvailable.
                    unlockFocus();
                }

                @Override
                public void onCaptureFailed(CameraCaptureSession session, CaptureRequest request, CaptureFailure failure) {
                    captureFailed(new Exception("Capture failed (" + failure.getReason() + ")."));
                }
            }, backgroundHandler);
        } catch (Exception e) {
            captureFailed(e);
        }
    }

    /**
     * Back to the preview after a capture.
     */
    private void unlockFocus() {
        try {
            // Cancelling the AF trigger releases the focus lock, so continuous AF resumes.
            previewRequestBuilder.set(CaptureRequest.CONTROL_AF_TRIGGER, CaptureRequest.CONTROL_AF_TRIGGER_CANCEL);
            captureSession.capture(previewRequestBuilder.build(), captureCallback, backgroundHandler);
            previewRequestBuilder.set(CaptureRequest.CONTROL_AF_TRIGGER, CaptureRequest.CONTROL_AF_TRIGGER_IDLE);
        } catch (Exception e) {
            reportException(e);
        }
        // The state returns to PREVIEW even when the cancel fails, so takePicture works again.
        state = STATE_PREVIEW;
        updatePreview();
    }

    private void captureFailed(Exception e) {
        // After photoFile is cleared, onImageAvailable drops a late image from this capture; the
        // listener still gets onPhotoSaved(null).
        photoFile = null;
        reportException(e);
        uiHandler.post(new Runnable() {
            @Override
            public void run() {
                listener.onPhotoSaved(null);
            }
        });
        // unlockFocus needs a session; without one, the state is reset by the next onConfigured.
        if (captureSession != null) {
            unlockFocus();
        }
    }

    private void applyFlash(CaptureRequest.Builder builder) {
        // When flashSupported is false, CONTROL_AE_MODE stays at the request template's default.
        if (!flashSupported) {
            return;
        }
        switch (flashMode) {
            case auto:
                builder.set(CaptureRequest.CONTROL_AE_MODE, CaptureRequest.CONTROL_AE_MODE_ON_AUTO_FLASH);
                break;
            case on:
                builder.set(CaptureRequest.CONTROL_AE_MODE, CaptureRequest.CONTROL_AE_MODE_ON_ALWAYS_FLASH);
                break;
            // Off keeps auto exposure but forces FLASH_MODE_OFF; auto and on leave firing the
            // flash to AE.
            case off:
                builder.set(CaptureRequest.CONTROL_AE_MODE, CaptureRequest.CONTROL_AE_MODE_ON);
                builder.set(CaptureRequest.FLASH_MODE, CaptureRequest.FLASH_MODE_OFF);
                break;
        }
    }

    /**
     * Digital zoom: crops the centre of the sensor by the zoom factor.
     */
    private void applyZoom(CaptureRequest.Builder builder) {
        if (activeArray == null) {
            return;
        }
        // Example: a 4000x3000 array at zoom 2 gives a 2000x1500 crop at offset (1000, 750) from
        // the array's left and top.
        int cropWidth = (int) (activeArray.width() / zoom);
        int cropHeight = (int) (activeArray.height() / zoom);
        int left = activeArray.left + (activeArray.width() - cropWidth) / 2;
        int top = activeArray.top + (activeArray.height() - cropHeight) / 2;
        builder.set(CaptureRequest.SCALER_CROP_REGION, new Rect(left, top, left + cropWidth, top + cropHeight));
    }

    private void setZoom(float value) {
        // Only changes in the whole-number level are reported; zoom going from 1.8 to 2.3 reports
        // 2, while going from 2.3 to 2.9 reports nothing.
        int previousLevel = (int) zoom;
        zoom = Math.max(1, Math.min(value, maxZoom));
        // During a capture the factor is only stored, and the preview crop is left as it is.
        if (previewRequestBuilder != null && state == STATE_PREVIEW) {
            applyZoom(previewRequestBuilder);
            updatePreview();
        }
        if ((int) zoom != previousLevel) {
            listener.onZoomChanged((int) zoom);
        }
    }

    /**
     * Distance in pixels between the first two pointers.
     */
    private static float fingerSpacing(MotionEvent event) {
        float x = event.getX(0) - event.getX(1);
        float y = event.getY(0) - event.getY(1);
        return (float) Math.sqrt(x * x + y * y);
    }

    @Override
    void releaseOutputs() {
        if (imageReader != null) {
            imageReader.close();
            imageReader = null;
        }
        // The builder targets the old surfaces, so it is dropped too; resetting the state lets
        // takePicture work after the next setup.
        previewRequestBuilder = null;
        state = STATE_PREVIEW;
    }

    @Override
    void deliverException(Exception e) {
        listener.onException(e);
    }
}
