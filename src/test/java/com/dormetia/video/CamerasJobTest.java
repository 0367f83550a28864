package com.dormetia.video;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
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

import java.io.File;

public class CamerasJobTest extends VideoJobBase {

    @Test
    public void openCameraTakesASilhouettePhotoAndMovesToTheNextSilhouette() throws Exception {
        selectDealer();
        PhotosActivity photos = open(PhotosActivity.class);
        AOVOpenCameraV2.captureImage(photos, 3, 0, true, false);
        AOVOpenCameraV2 camera = this.<AOVOpenCameraV2>launch(nextStarted()).get();
        TextView count = camera.findViewById(R.id.text_silhouette_count);
        int total = app.getSilhouettables().size();
        assertEquals("1/" + total, count.getText().toString());
        assertNotNull(((ImageView) camera.findViewById(R.id.image_silhouette)).getDrawable());

        camera.findViewById(R.id.take_photo).performClick();
        assertTrue(waitFor(() -> count.getText().toString().equals("2/" + total)));
        Silhouette taken = session.getSilhouettePictures().values().iterator().next();
        assertTrue(new File(taken.getImagePath()).exists());

        camera.previousSilhouetteAction(null);
        View preview = camera.findViewById(R.id.image_preview);
        assertEquals(View.VISIBLE, preview.getVisibility());
        preview.performClick();
        Intent show = nextStarted();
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
        later(3);
        assertTrue(capture.isEnabled());
        capture.performClick();
        View use = camera.findViewById(R.id.button_use);
        assertEquals(View.VISIBLE, use.getVisibility());
        use.performClick();
        assertEquals(Activity.RESULT_OK, shadowOf(camera).getResultCode());
        String path = shadowOf(camera).getResultIntent().getData().getPath();
        assertTrue(path, path.startsWith(app.getPathToAOVFolder() + "video_"));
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
        assertEquals(View.INVISIBLE, video.get().findViewById(R.id.button_use).getVisibility());
        video.pause().stop().destroy();
    }
}
