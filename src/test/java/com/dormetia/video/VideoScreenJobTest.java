package com.dormetia.video;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;

import com.dormetia.activities.opencamera.AOVOpenCameraV2;
import com.dormetia.activities.video.VideoActivity;

import org.junit.Test;

import java.io.File;
import java.util.Arrays;

public class VideoScreenJobTest extends VideoJobBase {

    @Test
    public void recordedAndGalleryClipsBecomeSequences() throws Exception {
        selectDealer();
        VideoActivity screen = open(VideoActivity.class);
        screen.takeVideoAction(null);
        Intent camera = nextStarted();
        assertEquals(AOVOpenCameraV2.class.getName(), camera.getComponent().getClassName());
        File recorded = clip("clip2s.mp4", 2000);
        shadowOf(screen).receiveResult(camera, Activity.RESULT_OK, result(recorded));

        screen.libraryAction(null);
        choose(0);
        Intent pick = nextStarted();
        File gallery = clip("clip2s.mp4", 2000);
        shadowOf(screen).receiveResult(pick, Activity.RESULT_OK, result(gallery));
        assertTrue(waitFor(() -> session.getCurrentWorkItems().size() == 2));
        assertEquals(Arrays.asList(recorded.getPath(), gallery.getPath()), session.getCurrentWorkItems());
    }

    @Test
    public void aClipUnderTheMinimumIsRefused() throws Exception {
        selectDealer();
        VideoActivity screen = open(VideoActivity.class);
        screen.takeVideoAction(null);
        shadowOf(screen).receiveResult(nextStarted(), Activity.RESULT_OK, result(clip("clip1s.mp4", 1000)));
        assertEquals("Video is too small. Shoot a video with at least 2 seconds.", dialogText());
        assertTrue(session.getCurrentWorkItems().isEmpty());
    }
}
