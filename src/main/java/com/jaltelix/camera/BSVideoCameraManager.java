package com.jaltelix.camera;

import android.app.Activity;
import android.content.Context;
import android.graphics.SurfaceTexture;
import android.hardware.camera2.CameraCaptureSession;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CameraDevice;
import android.hardware.camera2.CameraManager;
import android.hardware.camera2.CaptureRequest;
import android.hardware.camera2.params.StreamConfigurationMap;
import android.media.MediaRecorder;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.util.Log;
import android.util.Size;
import android.view.Surface;
import android.view.TextureView;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.Semaphore;
import java.util.concurrent.TimeUnit;

/**
 * Video recording with the back camera (camera2): a preview in an AutoFitTextureView and a
 * MediaRecorder (H.264 video, AAC sound, MPEG-4 file) writing to the path the listener gives for
 * each recording. The owner forwards onResume and onPause. Listener callbacks arrive on the UI
 * thread.
 */
public class BSVideoCameraManager {

    public interface BSVideoCameraManagerListener {
        /**
         * Asked when a recording starts.
         */
        String getVideoFilePath();

        /**
         * The recording is finished and playable at videoFilePath.
         */
        void videoSaved(String videoFilePath);

        void onException(Exception e);
    }

    private static final String TAG = "BSVideoCameraManager";

    private final Activity activity;
    private final BSCameraManager.FlashMode flashMode;
    private final AutoFitTextureView textureView;
    private final BSVideoCameraManagerListener listener;

    private final Handler uiHandler = new Handler(Looper.getMainLooper());
    private HandlerThread backgroundThread;
    private Handler backgroundHandler;
    private final Semaphore cameraOpenCloseLock = new Semaphore(1);

    private CameraDevice cameraDevice;
    private CameraCaptureSession previewSession;
    private CaptureRequest.Builder previewBuilder;
    private Size previewSize;
    private Size videoSize;
    private int sensorOrientation;
    private boolean flashSupported;
    private MediaRecorder mediaRecorder;
    private boolean isRecordingVideo;
    private String videoFilePath;

    public BSVideoCameraManager(Activity activity, BSCameraManager.FlashMode flashMode,
                                AutoFitTextureView textureView, BSVideoCameraManagerListener listener) {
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

    /**
     * A running recording is finished (and reported) before the camera is closed.
     */
    public void onPause() {
        if (isRecordingVideo) {
            stopRecordingVideo();
        }
        closeCamera();
        stopBackgroundThread();
    }

    public boolean isRecordingVideo() {
        return isRecordingVideo;
    }

    public void startRecordingVideo() {
        if (cameraDevice == null || !textureView.isAvailable() || previewSize == null) {
            return;
        }
        try {
            closePreviewSession();
            setUpMediaRecorder();
            SurfaceTexture texture = textureView.getSurfaceTexture();
            texture.setDefaultBufferSize(previewSize.getWidth(), previewSize.getHeight());
            previewBuilder = cameraDevice.createCaptureRequest(CameraDevice.TEMPLATE_RECORD);
            Surface previewSurface = new Surface(texture);
            Surface recorderSurface = mediaRecorder.getSurface();
            previewBuilder.addTarget(previewSurface);
            previewBuilder.addTarget(recorderSurface);
            cameraDevice.createCaptureSession(Arrays.asList(previewSurface, recorderSurface),
                    new CameraCaptureSession.StateCallback() {

                        @Override
                        public void onConfigured(CameraCaptureSession session) {
                            previewSession = session;
                            updatePreview();
                            uiHandler.post(new Runnable() {
                                @Override
                                public void run() {
                                    try {
                                        mediaRecorder.start();
                                        isRecordingVideo = true;
                                    } catch (Exception e) {
                                        mediaRecorder.reset();
                                        reportException(e);
                                    }
                                }
                            });
                        }

                        @Override
                        public void onConfigureFailed(CameraCaptureSession session) {
                            reportException(new Exception("Camera recording configuration failed."));
                        }
                    }, backgroundHandler);
        } catch (Exception e) {
            mediaRecorder.reset();
            reportException(e);
        }
    }

    public void stopRecordingVideo() {
        isRecordingVideo = false;
        final String path = videoFilePath;
        videoFilePath = null;
        try {
            mediaRecorder.stop();
            uiHandler.post(new Runnable() {
                @Override
                public void run() {
                    listener.videoSaved(path);
                }
            });
        } catch (RuntimeException e) {
            // stopped before any frame was recorded: the file is not playable
            new File(path).delete();
            reportException(e);
        }
        mediaRecorder.reset();
        startPreview();
    }

    private final TextureView.SurfaceTextureListener surfaceTextureListener = new TextureView.SurfaceTextureListener() {

        @Override
        public void onSurfaceTextureAvailable(SurfaceTexture texture, int width, int height) {
            openCamera(width, height);
        }

        @Override
        public void onSurfaceTextureSizeChanged(SurfaceTexture texture, int width, int height) {
            BSCameraManager.configureTransform(activity, textureView, previewSize, width, height);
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
            startPreview();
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

    private void openCamera(int width, int height) {
        CameraManager manager = (CameraManager) activity.getSystemService(Context.CAMERA_SERVICE);
        try {
            String cameraId = BSCameraManager.backCameraId(manager);
            CameraCharacteristics characteristics = manager.getCameraCharacteristics(cameraId);
            StreamConfigurationMap map = characteristics.get(CameraCharacteristics.SCALER_STREAM_CONFIGURATION_MAP);
            Integer orientation = characteristics.get(CameraCharacteristics.SENSOR_ORIENTATION);
            sensorOrientation = orientation != null ? orientation : 90;
            Boolean available = characteristics.get(CameraCharacteristics.FLASH_INFO_AVAILABLE);
            flashSupported = available != null && available;

            videoSize = chooseVideoSize(map.getOutputSizes(MediaRecorder.class));
            boolean swapped = BSCameraManager.isSwapped(activity, sensorOrientation);
            previewSize = BSCameraManager.chooseOptimalSize(map.getOutputSizes(SurfaceTexture.class),
                    swapped ? height : width, swapped ? width : height,
                    Integer.MAX_VALUE, Integer.MAX_VALUE, videoSize);
            BSCameraManager.fitTextureView(activity, textureView, previewSize);
            BSCameraManager.configureTransform(activity, textureView, previewSize, width, height);
            mediaRecorder = new MediaRecorder();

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
     * The largest 16:9 size up to 1280 wide (720p where offered), else the largest size up to
     * 1280 wide, else the first one.
     */
    private static Size chooseVideoSize(Size[] choices) {
        List<Size> wide = new ArrayList<Size>();
        List<Size> small = new ArrayList<Size>();
        for (Size size : choices) {
            if (size.getWidth() <= 1280) {
                small.add(size);
                if (size.getWidth() * 9 == size.getHeight() * 16) {
                    wide.add(size);
                }
            }
        }
        if (wide.size() > 0) {
            return BSCameraManager.largestSize(wide.toArray(new Size[wide.size()]));
        } else if (small.size() > 0) {
            return BSCameraManager.largestSize(small.toArray(new Size[small.size()]));
        }
        return choices[0];
    }

    private void startPreview() {
        if (cameraDevice == null || !textureView.isAvailable() || previewSize == null) {
            return;
        }
        try {
            closePreviewSession();
            SurfaceTexture texture = textureView.getSurfaceTexture();
            texture.setDefaultBufferSize(previewSize.getWidth(), previewSize.getHeight());
            previewBuilder = cameraDevice.createCaptureRequest(CameraDevice.TEMPLATE_PREVIEW);
            Surface previewSurface = new Surface(texture);
            previewBuilder.addTarget(previewSurface);
            cameraDevice.createCaptureSession(Arrays.asList(previewSurface), new CameraCaptureSession.StateCallback() {

                @Override
                public void onConfigured(CameraCaptureSession session) {
                    previewSession = session;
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

    /**
     * Flash "on" keeps the torch lit for the preview and the recording.
     */
    private void updatePreview() {
        if (cameraDevice == null || previewSession == null) {
            return;
        }
        try {
            previewBuilder.set(CaptureRequest.CONTROL_MODE, CaptureRequest.CONTROL_MODE_AUTO);
            if (flashSupported) {
                previewBuilder.set(CaptureRequest.FLASH_MODE, flashMode == BSCameraManager.FlashMode.on
                        ? CaptureRequest.FLASH_MODE_TORCH : CaptureRequest.FLASH_MODE_OFF);
            }
            previewSession.setRepeatingRequest(previewBuilder.build(), null, backgroundHandler);
        } catch (Exception e) {
            reportException(e);
        }
    }

    private void setUpMediaRecorder() throws Exception {
        videoFilePath = listener.getVideoFilePath();
        mediaRecorder.setAudioSource(MediaRecorder.AudioSource.MIC);
        mediaRecorder.setVideoSource(MediaRecorder.VideoSource.SURFACE);
        mediaRecorder.setOutputFormat(MediaRecorder.OutputFormat.MPEG_4);
        mediaRecorder.setOutputFile(videoFilePath);
        mediaRecorder.setVideoEncodingBitRate(10000000);
        mediaRecorder.setVideoFrameRate(30);
        mediaRecorder.setVideoSize(videoSize.getWidth(), videoSize.getHeight());
        mediaRecorder.setVideoEncoder(MediaRecorder.VideoEncoder.H264);
        mediaRecorder.setAudioEncoder(MediaRecorder.AudioEncoder.AAC);
        mediaRecorder.setOrientationHint(BSCameraManager.outputOrientation(activity, sensorOrientation));
        mediaRecorder.prepare();
    }

    private void closePreviewSession() {
        if (previewSession != null) {
            previewSession.close();
            previewSession = null;
        }
    }

    private void closeCamera() {
        try {
            cameraOpenCloseLock.acquire();
            closePreviewSession();
            if (cameraDevice != null) {
                cameraDevice.close();
                cameraDevice = null;
            }
            if (mediaRecorder != null) {
                mediaRecorder.release();
                mediaRecorder = null;
            }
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
}
