/*
 * Records video through two kinds of session that share previewBuilder and captureSession.
 * setUpOutputs picks the video and preview sizes and creates one MediaRecorder, and startPreview
 * opens a session that feeds only the preview. startRecordingVideo closes that session and
 * prepares the recorder with a path from the listener. It then opens a session that feeds both the
 * preview and the recorder, and starts the recorder on the UI thread. stopRecordingVideo stops the
 * recorder, reports the file, resets the recorder for reuse and goes back to the preview-only
 * session. releaseOutputs frees the recorder.
 */
package com.jaltelix.camera;

import android.app.Activity;
import android.graphics.SurfaceTexture;
import android.hardware.camera2.CameraCaptureSession;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CameraDevice;
import android.hardware.camera2.CaptureRequest;
import android.hardware.camera2.params.StreamConfigurationMap;
import android.media.MediaRecorder;
import android.util.Size;
import android.view.Surface;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Video recording with the back camera (camera2): a preview in an AutoFitTextureView and a
 * MediaRecorder (H.264 video, AAC sound, MPEG-4 file) writing to the path the listener gives for
 * each recording. The owner forwards onResume and onPause. Listener callbacks arrive on the UI
 * thread.
 */
public class BSVideoCameraManager extends Camera2Manager {

    /**
     * getVideoFilePath is called on the thread that runs startRecordingVideo; videoSaved is posted
     * through uiHandler.
     */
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

    /**
     * Fixed for the manager's lifetime; only on lights the torch.
     */
    private final BSCameraManager.FlashMode flashMode;
    private final BSVideoCameraManagerListener listener;

    /**
     * Rebuilt by each startPreview and startRecordingVideo for that session's surfaces;
     * updatePreview adds the control and flash modes.
     */
    private CaptureRequest.Builder previewBuilder;
    private Size videoSize;
    private MediaRecorder mediaRecorder;
    /**
     * Set on the UI thread only after mediaRecorder.start succeeds.
     */
    private boolean isRecordingVideo;
    /**
     * Path of the recording under way; stopRecordingVideo hands it to videoSaved and clears it.
     */
    private String videoFilePath;

    public BSVideoCameraManager(Activity activity, BSCameraManager.FlashMode flashMode,
                                AutoFitTextureView textureView, BSVideoCameraManagerListener listener) {
        super(TAG, activity, textureView);
        this.flashMode = flashMode;
        this.listener = listener;
    }

    /**
     * A running recording is finished (and reported) before the camera is closed.
     */
    @Override
    public void onPause() {
        if (isRecordingVideo) {
            stopRecordingVideo();
        }
        super.onPause();
    }

    public boolean isRecordingVideo() {
        return isRecordingVideo;
    }

    public void startRecordingVideo() {
        // Needs an open camera, an available texture and a chosen preview size; otherwise the call
        // does nothing.
        if (cameraDevice == null || !textureView.isAvailable() || previewSize == null) {
            return;
        }
        try {
            // The preview session is closed first, because the recorder's surface must be part of
            // a new session.
            closeCaptureSession();
            // MediaRecorder's input surface is only valid after prepare, so the recorder is set up
            // before its surface is read.
            setUpMediaRecorder();
            Surface previewSurface = previewSurface();
            // The record template targets both surfaces, so each frame goes to the screen and to
            // the encoder.
            previewBuilder = cameraDevice.createCaptureRequest(CameraDevice.TEMPLATE_RECORD);
            Surface recorderSurface = mediaRecorder.getSurface();
            previewBuilder.addTarget(previewSurface);
            previewBuilder.addTarget(recorderSurface);
            cameraDevice.createCaptureSession(Arrays.asList(previewSurface, recorderSurface),
                    new SessionCallback("recording") {

                        @Override
                        public void onConfigured(CameraCaptureSession session) {
                            captureSession = session;
                            updatePreview();
                            // The recorder starts only once the session is configured; a failed
                            // start resets it to its initial state.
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
                    }, backgroundHandler);
        } catch (Exception e) {
            // Any failure during setup resets the recorder to its initial state.
            mediaRecorder.reset();
            reportException(e);
        }
    }

    public void stopRecordingVideo() {
        isRecordingVideo = false;
        // The path is copied before it is cleared, because videoSaved runs later on the UI thread.
        final String path = videoFilePath;
        videoFilePath = null;
        try {
            // stop throws a RuntimeException when no valid data was recorded; videoSaved is then
            // never posted.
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
        // reset puts the recorder back to idle so the next recording can configure it;
        // startPreview then replaces the recording session with a preview-only one.
        mediaRecorder.reset();
        startPreview();
    }

    @Override
    void setUpOutputs(CameraCharacteristics characteristics, StreamConfigurationMap map, int width, int height) {
        // Both preview limits are Integer.MAX_VALUE, so only the view size and videoSize guide the
        // choice.
        videoSize = chooseVideoSize(map.getOutputSizes(MediaRecorder.class));
        boolean swapped = isSwapped();
        previewSize = chooseOptimalSize(map.getOutputSizes(SurfaceTexture.class),
                swapped ? height : width, swapped ? width : height,
                Integer.MAX_VALUE, Integer.MAX_VALUE, videoSize);
        fitTextureView();
        // One recorder per setup, reused across recordings through reset.
        mediaRecorder = new MediaRecorder();
    }

    /**
     * The largest 16:9 size up to 1280 wide (720p where offered), else the largest size up to
     * 1280 wide, else the first one.
     */
    private static Size chooseVideoSize(Size[] choices) {
        List<Size> wide = new ArrayList<Size>();
        List<Size> small = new ArrayList<Size>();
        for (Size size : choices) {
            // Example: from 1920x1080, 1280x720, 960x720 and 640x480, small keeps the last three
            // and wide keeps only 1280x720, which is returned.
            if (size.getWidth() <= 1280) {
                small.add(size);
                // A cross-multiplied test for exactly 16:9; for 1280x720, 1280*9 = 720*16 = 11520.
                if (size.getWidth() * 9 == size.getHeight() * 16) {
                    wide.add(size);
                }
            }
        }
        if (wide.size() > 0) {
            return largestSize(wide.toArray(new Size[wide.size()]));
        } else if (small.size() > 0) {
            return largestSize(small.toArray(new Size[small.size()]));
        }
        // Reached only when every offered size is wider than 1280.
        return choices[0];
    }

    @Override
    void startPreview() {
        if (cameraDevice == null || !textureView.isAvailable() || previewSize == null) {
            return;
        }
        try {
            closeCaptureSession();
            Surface previewSurface = previewSurface();
            previewBuilder = cameraDevice.createCaptureRequest(CameraDevice.TEMPLATE_PREVIEW);
            previewBuilder.addTarget(previewSurface);
            // A preview-only session; the recorder's surface is not included.
            cameraDevice.createCaptureSession(Arrays.asList(previewSurface), new SessionCallback("preview") {

                @Override
                public void onConfigured(CameraCaptureSession session) {
                    captureSession = session;
                    updatePreview();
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
        if (cameraDevice == null || captureSession == null) {
            return;
        }
        try {
            // CONTROL_MODE_AUTO lets AF, AE and white balance run on their own.
            previewBuilder.set(CaptureRequest.CONTROL_MODE, CaptureRequest.CONTROL_MODE_AUTO);
            if (flashSupported) {
                // Any mode other than on, auto included, keeps the flash off.
                previewBuilder.set(CaptureRequest.FLASH_MODE, flashMode == BSCameraManager.FlashMode.on
                        ? CaptureRequest.FLASH_MODE_TORCH : CaptureRequest.FLASH_MODE_OFF);
            }
            // No capture callback is given; this manager tracks no per-frame state.
            captureSession.setRepeatingRequest(previewBuilder.build(), null, backgroundHandler);
        } catch (Exception e) {
            reportException(e);
        }
    }

    private void setUpMediaRecorder() throws Exception {
        videoFilePath = listener.getVideoFilePath();
        // The calls follow MediaRecorder's required order: sources, then output format, then file
        // and encoding settings, then prepare; another order throws IllegalStateException.
        mediaRecorder.setAudioSource(MediaRecorder.AudioSource.MIC);
        mediaRecorder.setVideoSource(MediaRecorder.VideoSource.SURFACE);
        mediaRecorder.setOutputFormat(MediaRecorder.OutputFormat.MPEG_4);
        mediaRecorder.setOutputFile(videoFilePath);
        // 10,000,000 bits per second at 30 frames per second.
        mediaRecorder.setVideoEncodingBitRate(10000000);
        mediaRecorder.setVideoFrameRate(30);
        mediaRecorder.setVideoSize(videoSize.getWidth(), videoSize.getHeight());
        mediaRecorder.setVideoEncoder(MediaRecorder.VideoEncoder.H264);
        mediaRecorder.setAudioEncoder(MediaRecorder.AudioEncoder.AAC);
        // The hint is stored in the file so players rotate the picture; the frames themselves are
        // not rotated.
        mediaRecorder.setOrientationHint(outputOrientation());
        mediaRecorder.prepare();
    }

    @Override
    void releaseOutputs() {
        if (mediaRecorder != null) {
            // release frees the recorder's resources; setUpOutputs creates a new recorder for the
            // next setup.
            mediaRecorder.release();
            mediaRecorder = null;
        }
    }

    @Override
    void deliverException(Exception e) {
        listener.onException(e);
    }
}
