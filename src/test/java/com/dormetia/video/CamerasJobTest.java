/*
 * Drives the app's camera screens: the silhouette photo camera, the camera1 recording screen, and
 * the camera2 photo and video screens. Every test first selects a dealer. Two nested shadows model
 * device faults: a camera with no flash that rejects any flash mode, and a recorder that cannot
 * start. They apply only to the tests that name them in @Config. jobThreadFree() posts a delayed
 * job on the app's job handler to show that the camera screens have left the job thread free.
 */
package com.dormetia.video;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.hardware.Camera;
import android.media.MediaRecorder;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.dormetia.R;
import com.dormetia.activities.apps.PhotosActivity;
import com.dormetia.activities.camera.CameraManagerActivity;
import com.dormetia.activities.camera2.AOVCameraActivity;
import com.dormetia.activities.camera2.AOVCameraPhotoPreviewActivity;
import com.dormetia.activities.camera2.AOVCameraVideoActivity;
import com.dormetia.activities.opencamera.AOVOpenCameraV2;
import com.dormetia.logic.Silhouette;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowMediaRecorder;

import java.io.File;
import java.util.concurrent.atomic.AtomicBoolean;

public class CamerasJobTest extends VideoJobBase {

    @Test
    public void openCameraTakesASilhouettePhotoAndMovesToTheNextSilhouette() throws Exception {
        selectDealer();
        PhotosActivity photos = open(PhotosActivity.class);
        // Starts the silhouette camera from the photos screen the way the app does; the intent
        // this starts is then launched.
        AOVOpenCameraV2.captureImage(photos, 3, 0, true, false);
        AOVOpenCameraV2 camera = this.<AOVOpenCameraV2>launch(nextStarted()).get();
        TextView count = camera.findViewById(R.id.text_silhouette_count);
        int total = app.getSilhouettables().size();
        // The counter shows the current silhouette out of all silhouettables and starts at 1.
        assertEquals("1/" + total, count.getText().toString());
        assertNotNull(((ImageView) camera.findViewById(R.id.image_silhouette)).getDrawable());

        camera.findViewById(R.id.take_photo).performClick();
        // The photo is saved before the counter moves on, so the test waits for "2/total".
        assertTrue(waitFor(() -> count.getText().toString().equals("2/" + total)));
        // Only one photo has been taken, so the first value in the map is that photo.
        Silhouette taken = session.getSilhouettePictures().values().iterator().next();
        assertTrue(new File(taken.getImagePath()).exists());

        // Stepping back to the first silhouette shows its preview, because that silhouette now has
        // a photo.
        camera.previousSilhouetteAction(null);
        View preview = camera.findViewById(R.id.image_preview);
        assertEquals(View.VISIBLE, preview.getVisibility());
        preview.performClick();
        Intent show = nextStarted();
        // The preview screen gets the photo through the "path" extra.
        assertEquals(taken.getImagePath(), show.getStringExtra("path"));
        AOVCameraPhotoPreviewActivity shown = this.<AOVCameraPhotoPreviewActivity>launch(show).get();
        assertNotNull(((ImageView) shown.findViewById(R.id.image)).getDrawable());
    }

    @Test
    public void camera1RecordsAndUseHandsBackTheRecording() throws Exception {
        selectDealer();
        CameraManagerActivity camera = open(CameraManagerActivity.class);
        View capture = camera.findViewById(R.id.button_capture);
        capture.performClick();
        // Lets the recording run before the second click stops it; by then the capture button must
        // be enabled again.
        later(3);
        assertTrue(capture.isEnabled());
        capture.performClick();
        View use = camera.findViewById(R.id.button_use);
        assertEquals(View.VISIBLE, use.getVisibility());
        use.performClick();
        assertEquals(Activity.RESULT_OK, shadowOf(camera).getResultCode());
        String path = shadowOf(camera).getResultIntent().getData().getPath();
        // The recording is handed back as a file Uri in the AOV folder, named with the "video_"
        // prefix.
        assertTrue(path, path.startsWith(app.getPathToAOVFolder() + "video_"));
    }

    /** The device's camera without flash: like a real one, it refuses parameters naming a flash mode. */
    @Implements(Camera.class)
    public static class FlashlessCamera extends ShadowCamera {
        @Implementation
        protected Camera.Parameters getParameters() {
            Camera.Parameters parameters = super.getParameters();
            ((ShadowCamera.ShadowParameters) Shadow.extract(parameters)).setSupportedFlashModes();
            return parameters;
        }

        @Implementation
        protected void setParameters(Camera.Parameters parameters) {
            // A real camera rejects a flash mode it does not offer; any non-null mode fails here.
            if (parameters.getFlashMode() != null) {
                throw new RuntimeException("setParameters failed");
            }
            super.setParameters(parameters);
        }
    }

    /** The device's recorder while another app holds the microphone: it cannot start. */
    @Implements(MediaRecorder.class)
    public static class BusyMicrophoneRecorder extends ShadowMediaRecorder {
        @Implementation
        protected void start() {
            // Makes every recording attempt fail at start, as when the microphone is taken.
            throw new IllegalStateException("start failed");
        }
    }

    /** True once a job posted now gets its turn on the app's job thread. */
    private boolean jobThreadFree() {
        AtomicBoolean ran = new AtomicBoolean();
        // Delayed 1500 ms; later(2) moves past that delay, so the job runs unless earlier work
        // still holds the job thread.
        app.getJobHandler().postDelayed(() -> ran.set(true), 1500);
        later(2);
        // False if the job has not run by the time waitFor gives up.
        return waitFor(ran::get);
    }

    @Test
    @Config(shadows = FlashlessCamera.class)
    public void camera1OnACameraWithoutFlashOpensAndKeepsItsFlashMode() throws Exception {
        selectDealer();
        CameraManagerActivity camera = open(CameraManagerActivity.class);
        camera.findViewById(R.id.button_light).performClick();
        // With no flash modes offered, choosing the first entry in the light chooser leaves the
        // session's flash mode at "auto".
        choose(0);
        assertEquals("auto", session.getFlashMode());
    }

    @Test
    public void flashTurnedOnInCamera1IsOnInTheSilhouetteCamera() throws Exception {
        selectDealer();
        CameraManagerActivity camera = open(CameraManagerActivity.class);
        camera.findViewById(R.id.button_light).performClick();
        // On a camera that has a flash, the first entry turns flash on, and the session carries
        // "on" into the silhouette camera.
        choose(0);
        open(PhotosActivity.class);
        open(AOVCameraActivity.class);
        assertEquals("on", session.getFlashMode());
    }

    @Test
    public void camera1WhileRecordingKeepsItsCameraAndRecordsAgainAfterAPause() throws Exception {
        selectDealer();
        // Camera 0 faces back and camera 1 faces front, so a switch has somewhere to go.
        Camera.CameraInfo back = new Camera.CameraInfo();
        Camera.CameraInfo front = new Camera.CameraInfo();
        front.facing = Camera.CameraInfo.CAMERA_FACING_FRONT;
        ShadowCamera.addCameraInfo(0, back);
        ShadowCamera.addCameraInfo(1, front);
        try {
            // Built directly so the test holds the controller and can pause and resume the screen.
            ActivityController<CameraManagerActivity> screen = Robolectric.buildActivity(CameraManagerActivity.class).setup();
            View capture = screen.get().findViewById(R.id.button_capture);
            capture.performClick();
            screen.get().findViewById(R.id.button_switch_camera).performClick();
            // While recording, the switch tap must leave camera 0 as the last one opened.
            assertEquals(0, ShadowCamera.getLastOpenedCameraId());
            screen.pause();
            // Pausing in the middle of a recording must not leave the job thread blocked.
            assertTrue(jobThreadFree());
            screen.resume();
            capture.performClick();
            later(3);
            capture.performClick();
            assertEquals(View.VISIBLE, screen.get().findViewById(R.id.button_use).getVisibility());
        } finally {
            // ShadowCamera's camera list is static, so it is cleared here or the next tests would
            // see these two cameras.
            ShadowCamera.clearCameraInfo();
        }
    }

    @Test
    @Config(shadows = BusyMicrophoneRecorder.class)
    public void camera1WhoseRecordingCannotStartSaysSoAndFreesTheJobThread() throws Exception {
        selectDealer();
        CameraManagerActivity camera = open(CameraManagerActivity.class);
        camera.findViewById(R.id.button_capture).performClick();
        // The failed start shows an error dialog rather than crashing.
        assertTrue(dialogText().startsWith("Error starting recording!"));
        assertTrue(jobThreadFree());
    }

    @Test
    public void camera2ScreensOpenAndWaitForTheirPreviewSurface() throws Exception {
        selectDealer();
        open(PhotosActivity.class);
        AOVCameraActivity photo = open(AOVCameraActivity.class);
        assertEquals("1/" + app.getSilhouettables().size(),
                ((TextView) photo.findViewById(R.id.text_silhouette_count)).getText().toString());
        ActivityController<AOVCameraVideoActivity> video = Robolectric.buildActivity(AOVCameraVideoActivity.class).setup();
        video.get().findViewById(R.id.button_capture).performClick();
        // With no preview surface yet, capture does not record, so Use stays invisible.
        assertEquals(View.INVISIBLE, video.get().findViewById(R.id.button_use).getVisibility());
        // Tears the video screen down through its full lifecycle so its camera is released.
        video.pause().stop().destroy();
    }
}
