/*
 * Follows the quick video flow from the home menu. A clip whose MP4 matrix turns it 180 degrees
 * comes back from the camera, is played, is retaken, and is then used and saved with vehicle
 * details. Saving ends at a compression error because the video library is not unlocked. The
 * library's vk.log is then checked for the frame size that was kept.
 */
package com.dormetia.video;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.widget.TextView;
import android.widget.VideoView;

import com.dormetia.App;
import com.dormetia.R;
import com.dormetia.activities.apps.SelectAppActivity;
import com.dormetia.activities.opencamera.AOVOpenCameraV2;
import com.dormetia.activities.quickvideo.CameraUseActivity;
import com.dormetia.activities.vlr.VLRDetailsActivity;
import com.googlecode.mp4parser.authoring.Movie;
import com.googlecode.mp4parser.authoring.Track;
import com.googlecode.mp4parser.authoring.builder.DefaultMp4Builder;
import com.googlecode.mp4parser.authoring.container.mp4.MovieCreator;
import com.googlecode.mp4parser.util.Matrix;

import org.junit.Test;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowVideoView;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;

public class QuickVideoJobTest extends VideoJobBase {

    /** The clip as the camera writes it when the phone is held upside down: turned 180 degrees. */
    private static File halfTurned(File clip) throws Exception {
        Movie movie = MovieCreator.build(clip.getPath());
        for (Track track : movie.getTracks()) {
            if (track.getHandler().equals("vide")) {
                // Only the video track's matrix changes; the rotation a decoder reads comes from
                // this matrix.
                track.getTrackMetaData().setMatrix(Matrix.ROTATE_180);
            }
        }
        // The new movie is written to a sibling file and then moved over the clip, so the clip
        // keeps its path.
        File turned = new File(clip.getPath() + ".tmp");
        try (FileOutputStream out = new FileOutputStream(turned)) {
            new DefaultMp4Builder().build(movie).writeContainer(out.getChannel());
        }
        Files.move(turned.toPath(), clip.toPath(), StandardCopyOption.REPLACE_EXISTING);
        return clip;
    }

    @Test
    public void quickVideoPlaysRetakesAndItsUploadEndsAtTheLicenceRefusals() throws Exception {
        ActivityController<SelectAppActivity> home = launch(signIn());
        // The session is taken after sign-in, when the app has created it.
        session = app.getSession();
        home.get().recordQuickVideoAction(null);
        Intent camera = nextStarted();
        assertEquals(AOVOpenCameraV2.class.getName(), camera.getComponent().getClassName());
        File clip = halfTurned(clip("clip2s.mp4"));
        // Hands the clip back to the home screen as the camera's result, which starts the use
        // screen.
        shadowOf(home.get()).receiveResult(camera, Activity.RESULT_OK, result(clip));
        Intent use = nextStarted();
        assertEquals(CameraUseActivity.class.getName(), use.getComponent().getClassName());

        CameraUseActivity screen = this.<CameraUseActivity>launch(use).get();
        screen.playAction(null);
        ShadowVideoView player = shadowOf((VideoView) screen.findViewById(R.id.videoView));
        assertEquals(Uri.fromFile(clip).toString(), player.getVideoURIString());
        // playAction sets the clip's Uri on the player and starts it.
        assertEquals(ShadowVideoView.START, player.getCurrentVideoState());

        screen.retakeAction(null);
        assertTrue(screen.isFinishing());
        // Retake finishes the use screen; the home screen's resume opens the camera again.
        home.pause().resume();
        assertEquals(AOVOpenCameraV2.class.getName(), nextStarted().getComponent().getClassName());

        screen = this.<CameraUseActivity>launch(use).get();
        screen.useAction(null);
        VLRDetailsActivity details = this.<VLRDetailsActivity>launch(nextStarted()).get();
        ((TextView) details.findViewById(R.id.customerFirstName)).setText("Dana");
        ((TextView) details.findViewById(R.id.make)).setText("Honda");
        details.saveAction(null);
        // Saving compresses on a background job, so the test waits for the error alert.
        later(2);
        // The alert must name the compression error and the library's "not unlocked" refusal.
        assertTrue(waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null && String.valueOf(shadowOf(
                ShadowAlertDialog.getLatestAlertDialog()).getMessage()).matches("Error compressing files: .*not unlocked.*")));
        String vk = new String(Files.readAllBytes(new File(App.getInstance().getPathToAOVFolder(), "vk.log").toPath()));
        assertTrue(vk.contains("_compressed.mp4") && vk.contains("License check failed"));
        // a clip held upside down keeps its 160x120 landscape size
        assertTrue(vk, vk.contains(" -s 160x120 -aspect 4:3 "));
        // The make typed on the details screen reaches the session's current stock item, even
        // though compression failed.
        assertEquals("Honda", session.getCurrentStockItem().getMake());
    }
}
