/*
 * Follows a tutorial from the settings list to the video player. It checks that closing the player
 * saves a watch-time row, and that resuming the tutorials screen uploads that row and removes it.
 * It then starts a second, failing upload while the first reply is still queued on the main
 * looper, and shows that handling that reply deletes only the metric it sent.
 */
package com.dormetia.home;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.media.MediaPlayer;
import android.os.Looper;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.dormetia.R;
import com.dormetia.activities.apps.SettingsActivity;
import com.dormetia.activities.tutorials.TutorialsActivity;
import com.dormetia.activities.tutorials.TutorialsManager;
import com.dormetia.activities.video.VideoPlayerActivity;
import com.dormetia.db.TutorialMetric;
import com.dormetia.db.TutorialMetricDaoImpl;

import org.junit.Test;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.util.ReflectionHelpers;

import java.net.ServerSocket;
import java.util.Date;
import java.util.List;

public class TutorialsJobTest extends HomeTestBase {

    @Test
    public void tappedTutorialPlaysAndTheTimeWatchedIsSavedThenUploadedOnTheNextVisit() throws Exception {
        home().get().settingsAction(null);
        this.<SettingsActivity>launch(nextStarted()).get().tutorialsAction(null);
        ActivityController<TutorialsActivity> tutorials = launch(nextStarted());
        ListView list = tutorials.get().findViewById(R.id.listView);
        // The list fills asynchronously, so the test waits for all three tutorials before reading
        // rows.
        assertTrue(waitFor(() -> list.getAdapter().getCount() == 3));
        // Position 1 is the second tutorial; the tap below carries tutorial id 2 and the
        // tutorial-2 video URL.
        View row = list.getAdapter().getView(1, null, list);
        assertEquals("Sharing a video by text", ((TextView) row.findViewById(R.id.text)).getText().toString());

        list.performItemClick(row, 1, 1);
        Intent play = nextStarted();
        assertEquals(VideoPlayerActivity.class.getName(), play.getComponent().getClassName());
        assertEquals(2, play.getIntExtra("tutorial_id", 0));
        assertEquals(SERVER.url() + "/media/video/tutorial-2.mp4", play.getStringExtra("url"));

        VideoPlayerActivity player = this.<VideoPlayerActivity>launch(play).get();
        // The player reports the first rendered frame, as the device's media player would.
        MediaPlayer.OnInfoListener info = ReflectionHelpers.getField(player.findViewById(R.id.videoView), "mOnInfoListener");
        info.onInfo(null, MediaPlayer.MEDIA_INFO_VIDEO_RENDERING_START, 0);
        // Just over one second passes between the first rendered frame and closing, so the saved
        // duration is at least 1.
        Thread.sleep(1100);
        player.closeAction(null);
        List<TutorialMetric> saved = new TutorialMetricDaoImpl().fetchAll();
        assertEquals(1, saved.size());
        assertEquals(2, saved.get(0).getTutorialId());
        assertEquals(7, saved.get(0).getUserId());
        assertTrue(saved.get(0).getHowLong() >= 1);

        // Resuming the tutorials screen starts the upload, and the row disappears once the reply
        // has been handled.
        tutorials.pause().resume();
        assertTrue(waitFor(() -> new TutorialMetricDaoImpl().fetchAll().isEmpty()));

        // A second upload starts before the first reply is handled and fails: the first reply
        // deletes only the metric it sent, so the newer one stays for the next visit.
        TutorialMetricDaoImpl dao = new TutorialMetricDaoImpl();
        dao.save(new TutorialMetric(null, 1, 7, 2, new Date()));
        // The loop spins while the main looper is idle, for up to 15 seconds. It stops as soon as
        // the upload's reply has been posted to the looper, which has not yet handled it.
        tutorials.pause().resume();
        for (long end = System.currentTimeMillis() + 15000; shadowOf(Looper.getMainLooper()).isIdle() && System.currentTimeMillis() < end; ) {
            Thread.sleep(20);
        }
        // This row is saved after the first upload went out, so that reply must not delete it.
        dao.save(new TutorialMetric(null, 3, 7, 4, new Date()));
        int closed;
        // Binding port 0 returns a free port, and the socket is closed at once, so requests sent
        // there are refused and the second upload fails.
        try (ServerSocket socket = new ServerSocket(0)) {
            closed = socket.getLocalPort();
        }
        System.setProperty("aov.server", SERVER.url().replaceFirst(":\\d+$", ":" + closed));
        try {
            // The upload is called directly rather than through a resume. The finally block points
            // the property back at the test server for later requests.
            ReflectionHelpers.<TutorialsManager>getField(tutorials.get(), "tutorialsManager").checkAndUploadMetrics();
            Thread.sleep(1000);
        } finally {
            System.setProperty("aov.server", SERVER.url());
        }
        // Only now does the looper handle the queued reply, so the check below sees what that
        // reply deleted.
        shadowOf(Looper.getMainLooper()).idle();
        saved = dao.fetchAll();
        assertEquals(1, saved.size());
        assertEquals(3, saved.get(0).getTutorialId());
    }
}
