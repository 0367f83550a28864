package com.jaltelix.camera;

import android.app.Activity;
import android.content.Context;
import android.content.res.Configuration;
import android.graphics.ImageFormat;
import android.graphics.Matrix;
import android.graphics.Point;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.SurfaceTexture;
import android.hardware.camera2.CameraAccessException;
import android.hardware.camera2.CameraCaptureSession;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CameraDevice;
import android.hardware.camera2.CameraManager;
import android.hardware.camera2.CaptureFailure;
import android.hardware.camera2.CaptureRequest;
import android.hardware.camera2.CaptureResult;
import android.hardware.camera2.TotalCaptureResult;
import android.hardware.camera2.params.StreamConfigurationMap;
import android.media.Image;
import android.media.ImageReader;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.util.Log;
import android.util.Size;
import android.view.MotionEvent;
import android.view.Surface;
import android.view.TextureView;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.Semaphore;
import java.util.concurrent.TimeUnit;

/**
 * Still photos with the back camera (camera2): a preview in an AutoFitTextureView, pinch zoom,
 * flash modes, and each photo written as a JPEG to the file the listener hands out. The owner
 * forwards onResume, onPause and touch events. Listener callbacks arrive on the UI thread.
 */
public class BSCameraManager {

    /**
     * The names are stored as text ("auto", "on", "off") and read back with valueOf.
     */
    public enum FlashMode {
        auto, on, off
    }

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

    private static final int MAX_PREVIEW_WIDTH = 1920;
    private static final int MAX_PREVIEW_HEIGHT = 1080;

    private static final int STATE_PREVIEW = 0;
    private static final int STATE_WAITING_LOCK = 1;
    private static final int STATE_WAITING_PRECAPTURE = 2;
    private static final int STATE_WAITING_NON_PRECAPTURE = 3;
    private static final int STATE_PICTURE_TAKEN = 4;

    protected final Activity activity;
    private final AutoFitTextureView textureView;
    private final BSCameraManagerListener listener;
    private FlashMode flashMode;

    private final Handler uiHandler = new Handler(Looper.getMainLooper());
    private HandlerThread backgroundThread;
    private Handler backgroundHandler;
    private final Semaphore cameraOpenCloseLock = new Semaphore(1);

    private CameraDevice cameraDevice;
    private CameraCaptureSession captureSession;
    private CaptureRequest.Builder previewRequestBuilder;
    private ImageReader imageReader;
    private Size previewSize;
    private int sensorOrientation;
    private boolean flashSupported;
    private Rect activeArray;
    private float maxZoom = 1;
    private float zoom = 1;
    private float pinchDistance;
    private float pinchZoom;

    private volatile int state = STATE_PREVIEW;
    /**
     * File of the capture in progress.
     */
    private volatile File photoFile;

    public BSCameraManager(Activity activity, FlashMode flashMode, AutoFitTextureView textureView,
                           BSCameraManagerListener listener) {
        this.activity = activity;
        this.flashMode = flashMode;
        this.textureView = textureView;
        this.listener = listener;
    }

    public void onResume() {
        startBackgroundThread();
        if (textureView.isAvailable()) {
            openCamera(textureView.getWidth(), textureView.getHeight());
        } else {
            textureView.setSurfaceTextureListener(surfaceTextureListener);
        }
    }

    public void onPause() {
        closeCamera();
        stopBackgroundThread();
    }

    /**
     * Two-finger pinch zooms; such touches are consumed (true), single-finger ones are not.
     */
    public boolean onTouch(MotionEvent event) {
        if (event.getPointerCount() < 2) {
            return false;
        }
        float distance = fingerSpacing(event);
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_POINTER_DOWN:
                pinchDistance = distance;
                pinchZoom = zoom;
                break;
            case MotionEvent.ACTION_MOVE:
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
        if (captureSession == null || state != STATE_PREVIEW) {
            return;
        }
        File file = listener.nextPhotoFile();
        if (file == null) {
            listener.onPhotoSaved(null);
            return;
        }
        photoFile = file;
        lockFocus();
    }

    public void setFlashMode(FlashMode flashMode) {
        this.flashMode = flashMode;
        if (previewRequestBuilder != null) {
            applyFlash(previewRequestBuilder);
            updatePreview();
        }
    }

    private final TextureView.SurfaceTextureListener surfaceTextureListener = new TextureView.SurfaceTextureListener() {

        @Override
        public void onSurfaceTextureAvailable(SurfaceTexture texture, int width, int height) {
            openCamera(width, height);
        }

        @Override
        public void onSurfaceTextureSizeChanged(SurfaceTexture texture, int width, int height) {
            configureTransform(activity, textureView, previewSize, width, height);
        }

        @Override
        public boolean onSurfaceTextureDestroyed(SurfaceTexture texture) {
            return true;
        }

        @Override
        public void onSurfaceTextureUpdated(SurfaceTexture texture) {
        }
    };

    private final CameraDevice.StateCallback stateCallback = new CameraDevice.StateCallback() {

        @Override
        public void onOpened(CameraDevice camera) {
            cameraOpenCloseLock.release();
            cameraDevice = camera;
            createPreviewSession();
        }

        @Override
        public void onDisconnected(CameraDevice camera) {
            cameraOpenCloseLock.release();
            camera.close();
            cameraDevice = null;
        }

        @Override
        public void onError(CameraDevice camera, int error) {
            cameraOpenCloseLock.release();
            camera.close();
            cameraDevice = null;
            reportException(new Exception("Camera error " + error));
        }
    };

    private final ImageReader.OnImageAvailableListener onImageAvailableListener = new ImageReader.OnImageAvailableListener() {

        @Override
        public void onImageAvailable(ImageReader reader) {
            Image image = reader.acquireNextImage();
            final File file = photoFile;
            photoFile = null;
            if (file == null) {
                image.close();
                return;
            }
            uiHandler.post(new Runnable() {
                @Override
                public void run() {
                    listener.willSavePhoto();
                }
            });
            FileOutputStream out = null;
            File saved = file;
            try {
                ByteBuffer buffer = image.getPlanes()[0].getBuffer();
                byte[] bytes = new byte[buffer.remaining()];
                buffer.get(bytes);
                out = new FileOutputStream(file);
                out.write(bytes);
            } catch (Exception e) {
                saved = null;
                reportException(e);
            } finally {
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
                        if (aeState == null || aeState == CaptureResult.CONTROL_AE_STATE_CONVERGED) {
                            state = STATE_PICTURE_TAKEN;
                            captureStillPicture();
                        } else {
                            runPrecaptureSequence();
                        }
                    }
                    break;
                }
                case STATE_WAITING_PRECAPTURE: {
                    Integer aeState = result.get(CaptureResult.CONTROL_AE_STATE);
                    if (aeState == null
                            || aeState == CaptureResult.CONTROL_AE_STATE_PRECAPTURE
                            || aeState == CaptureResult.CONTROL_AE_STATE_FLASH_REQUIRED) {
                        state = STATE_WAITING_NON_PRECAPTURE;
                    }
                    break;
                }
                case STATE_WAITING_NON_PRECAPTURE: {
                    Integer aeState = result.get(CaptureResult.CONTROL_AE_STATE);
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
            process(partialResult);
        }

        @Override
        public void onCaptureCompleted(CameraCaptureSession session, CaptureRequest request, TotalCaptureResult result) {
            process(result);
        }
    };

    private void openCamera(int width, int height) {
        CameraManager manager = (CameraManager) activity.getSystemService(Context.CAMERA_SERVICE);
        try {
            String cameraId = backCameraId(manager);
            setUpCameraOutputs(manager.getCameraCharacteristics(cameraId), width, height);
            configureTransform(activity, textureView, previewSize, width, height);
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
     * JPEGs at the largest size the camera offers; the preview gets the same aspect ratio.
     */
    private void setUpCameraOutputs(CameraCharacteristics characteristics, int width, int height) {
        StreamConfigurationMap map = characteristics.get(CameraCharacteristics.SCALER_STREAM_CONFIGURATION_MAP);
        Size largest = largestSize(map.getOutputSizes(ImageFormat.JPEG));
        imageReader = ImageReader.newInstance(largest.getWidth(), largest.getHeight(), ImageFormat.JPEG, 2);
        imageReader.setOnImageAvailableListener(onImageAvailableListener, backgroundHandler);

        Integer orientation = characteristics.get(CameraCharacteristics.SENSOR_ORIENTATION);
        sensorOrientation = orientation != null ? orientation : 90;
        boolean swapped = isSwapped(activity, sensorOrientation);
        Point displaySize = new Point();
        activity.getWindowManager().getDefaultDisplay().getSize(displaySize);
        int previewWidth = swapped ? height : width;
        int previewHeight = swapped ? width : height;
        int maxWidth = Math.min(swapped ? displaySize.y : displaySize.x, MAX_PREVIEW_WIDTH);
        int maxHeight = Math.min(swapped ? displaySize.x : displaySize.y, MAX_PREVIEW_HEIGHT);
        previewSize = chooseOptimalSize(map.getOutputSizes(SurfaceTexture.class), previewWidth, previewHeight,
                maxWidth, maxHeight, largest);
        fitTextureView(activity, textureView, previewSize);

        Boolean available = characteristics.get(CameraCharacteristics.FLASH_INFO_AVAILABLE);
        flashSupported = available != null && available;
        activeArray = characteristics.get(CameraCharacteristics.SENSOR_INFO_ACTIVE_ARRAY_SIZE);
        Float digitalZoom = characteristics.get(CameraCharacteristics.SCALER_AVAILABLE_MAX_DIGITAL_ZOOM);
        maxZoom = digitalZoom != null && digitalZoom > 1 ? digitalZoom : 1;
        zoom = 1;
    }

    private void createPreviewSession() {
        try {
            SurfaceTexture texture = textureView.getSurfaceTexture();
            texture.setDefaultBufferSize(previewSize.getWidth(), previewSize.getHeight());
            Surface surface = new Surface(texture);
            final CaptureRequest.Builder builder = cameraDevice.createCaptureRequest(CameraDevice.TEMPLATE_PREVIEW);
            builder.addTarget(surface);
            builder.set(CaptureRequest.CONTROL_AF_MODE, CaptureRequest.CONTROL_AF_MODE_CONTINUOUS_PICTURE);
            applyFlash(builder);
            applyZoom(builder);
            cameraDevice.createCaptureSession(Arrays.asList(surface, imageReader.getSurface()),
                    new CameraCaptureSession.StateCallback() {

                        @Override
                        public void onConfigured(CameraCaptureSession session) {
                            if (cameraDevice == null) {
                                return;
                            }
                            captureSession = session;
                            previewRequestBuilder = builder;
                            state = STATE_PREVIEW;
                            updatePreview();
                        }

                        @Override
                        public void onConfigureFailed(CameraCaptureSession session) {
                            reportException(new Exception("Camera preview configuration failed."));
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
            captureSession.setRepeatingRequest(previewRequestBuilder.build(), captureCallback, backgroundHandler);
        } catch (Exception e) {
            reportException(e);
        }
    }

    private void lockFocus() {
        try {
            previewRequestBuilder.set(CaptureRequest.CONTROL_AF_TRIGGER, CaptureRequest.CONTROL_AF_TRIGGER_START);
            state = STATE_WAITING_LOCK;
            captureSession.capture(previewRequestBuilder.build(), captureCallback, backgroundHandler);
            previewRequestBuilder.set(CaptureRequest.CONTROL_AF_TRIGGER, CaptureRequest.CONTROL_AF_TRIGGER_IDLE);
        } catch (Exception e) {
            captureFailed(e);
        }
    }

    private void runPrecaptureSequence() {
        try {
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
            CaptureRequest.Builder builder = cameraDevice.createCaptureRequest(CameraDevice.TEMPLATE_STILL_CAPTURE);
            builder.addTarget(imageReader.getSurface());
            builder.set(CaptureRequest.CONTROL_AF_MODE, CaptureRequest.CONTROL_AF_MODE_CONTINUOUS_PICTURE);
            applyFlash(builder);
            applyZoom(builder);
            builder.set(CaptureRequest.JPEG_ORIENTATION, outputOrientation(activity, sensorOrientation));
            captureSession.stopRepeating();
            captureSession.abortCaptures();
            captureSession.capture(builder.build(), new CameraCaptureSession.CaptureCallback() {

                @Override
                public void onCaptureCompleted(CameraCaptureSession session, CaptureRequest request, TotalCaptureResult result) {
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
            previewRequestBuilder.set(CaptureRequest.CONTROL_AF_TRIGGER, CaptureRequest.CONTROL_AF_TRIGGER_CANCEL);
            captureSession.capture(previewRequestBuilder.build(), captureCallback, backgroundHandler);
            previewRequestBuilder.set(CaptureRequest.CONTROL_AF_TRIGGER, CaptureRequest.CONTROL_AF_TRIGGER_IDLE);
        } catch (Exception e) {
            reportException(e);
        }
        state = STATE_PREVIEW;
        updatePreview();
    }

    private void captureFailed(Exception e) {
        photoFile = null;
        reportException(e);
        uiHandler.post(new Runnable() {
            @Override
            public void run() {
                listener.onPhotoSaved(null);
            }
        });
        if (captureSession != null) {
            unlockFocus();
        }
    }

    private void applyFlash(CaptureRequest.Builder builder) {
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
        int cropWidth = (int) (activeArray.width() / zoom);
        int cropHeight = (int) (activeArray.height() / zoom);
        int left = activeArray.left + (activeArray.width() - cropWidth) / 2;
        int top = activeArray.top + (activeArray.height() - cropHeight) / 2;
        builder.set(CaptureRequest.SCALER_CROP_REGION, new Rect(left, top, left + cropWidth, top + cropHeight));
    }

    private void setZoom(float value) {
        int previousLevel = (int) zoom;
        zoom = Math.max(1, Math.min(value, maxZoom));
        if (previewRequestBuilder != null && state == STATE_PREVIEW) {
            applyZoom(previewRequestBuilder);
            updatePreview();
        }
        if ((int) zoom != previousLevel) {
            listener.onZoomChanged((int) zoom);
        }
    }

    private static float fingerSpacing(MotionEvent event) {
        float x = event.getX(0) - event.getX(1);
        float y = event.getY(0) - event.getY(1);
        return (float) Math.sqrt(x * x + y * y);
    }

    private void closeCamera() {
        try {
            cameraOpenCloseLock.acquire();
            if (captureSession != null) {
                captureSession.close();
                captureSession = null;
            }
            if (cameraDevice != null) {
                cameraDevice.close();
                cameraDevice = null;
            }
            if (imageReader != null) {
                imageReader.close();
                imageReader = null;
            }
            previewRequestBuilder = null;
            state = STATE_PREVIEW;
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
        backgroundThread.quitSafely();
        try {
            backgroundThread.join();
            backgroundThread = null;
            backgroundHandler = null;
        } catch (InterruptedException e) {
            Log.e(TAG, "stopBackgroundThread", e);
        }
    }

    private void reportException(final Exception e) {
        Log.e(TAG, null, e);
        uiHandler.post(new Runnable() {
            @Override
            public void run() {
                listener.onException(e);
            }
        });
    }

    // Shared with BSVideoCameraManager.

    /**
     * The first back-facing camera, or the first camera when none faces back.
     */
    static String backCameraId(CameraManager manager) throws CameraAccessException {
        String[] ids = manager.getCameraIdList();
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

    private static int displayDegrees(Activity activity) {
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
    static boolean isSwapped(Activity activity, int sensorOrientation) {
        return (sensorOrientation - displayDegrees(activity) + 360) % 180 != 0;
    }

    /**
     * Rotation to record in a photo or video so it plays upright for the current display rotation.
     */
    static int outputOrientation(Activity activity, int sensorOrientation) {
        return (sensorOrientation - displayDegrees(activity) + 360) % 360;
    }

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
        List<Size> bigEnough = new ArrayList<Size>();
        List<Size> notBigEnough = new ArrayList<Size>();
        int w = aspectRatio.getWidth();
        int h = aspectRatio.getHeight();
        for (Size option : choices) {
            if (option.getWidth() <= maxWidth && option.getHeight() <= maxHeight
                    && option.getHeight() == option.getWidth() * h / w) {
                if (option.getWidth() >= viewWidth && option.getHeight() >= viewHeight) {
                    bigEnough.add(option);
                } else {
                    notBigEnough.add(option);
                }
            }
        }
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
        return choices[0];
    }

    /**
     * Gives the view the preview's aspect ratio as seen on screen.
     */
    static void fitTextureView(Activity activity, AutoFitTextureView textureView, Size previewSize) {
        if (activity.getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
            textureView.setAspectRatio(previewSize.getWidth(), previewSize.getHeight());
        } else {
            textureView.setAspectRatio(previewSize.getHeight(), previewSize.getWidth());
        }
    }

    /**
     * Rotates and scales the preview buffer to the view for the current display rotation.
     */
    static void configureTransform(Activity activity, TextureView textureView, Size previewSize,
                                   int viewWidth, int viewHeight) {
        if (previewSize == null) {
            return;
        }
        int rotation = activity.getWindowManager().getDefaultDisplay().getRotation();
        Matrix matrix = new Matrix();
        RectF viewRect = new RectF(0, 0, viewWidth, viewHeight);
        RectF bufferRect = new RectF(0, 0, previewSize.getHeight(), previewSize.getWidth());
        float centerX = viewRect.centerX();
        float centerY = viewRect.centerY();
        if (rotation == Surface.ROTATION_90 || rotation == Surface.ROTATION_270) {
            bufferRect.offset(centerX - bufferRect.centerX(), centerY - bufferRect.centerY());
            matrix.setRectToRect(viewRect, bufferRect, Matrix.ScaleToFit.FILL);
            float scale = Math.max((float) viewHeight / previewSize.getHeight(),
                    (float) viewWidth / previewSize.getWidth());
            matrix.postScale(scale, scale, centerX, centerY);
            matrix.postRotate(90 * (rotation - 2), centerX, centerY);
        } else if (rotation == Surface.ROTATION_180) {
            matrix.postRotate(180, centerX, centerY);
        }
        textureView.setTransform(matrix);
    }
}
