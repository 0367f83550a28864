package com.dormetia.home;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.media.MediaPlayer;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.dormetia.R;
import com.dormetia.activities.apps.SettingsActivity;
import com.dormetia.activities.tutorials.TutorialsActivity;
import com.dormetia.activities.video.VideoPlayerActivity;
import com.dormetia.db.TutorialMetric;
import com.dormetia.db.TutorialMetricDaoImpl;

import org.junit.Test;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.util.ReflectionHelpers;

import java.util.List;

public class TutorialsJobTest extends HomeTestBase {

    @Test
    public void tappedTutorialPlaysAndTheTimeWatchedIsSavedThenUploadedOnTheNextVisit() throws Exception {
        home().get().settingsAction(null);
        this.<SettingsActivity>launch(nextStarted()).get().tutorialsAction(null);
        ActivityController<TutorialsActivity> tutorials = launch(nextStarted());
        ListView list = tutorials.get().findViewById(R.id.listView);
        assertTrue(waitFor(() -> list.getAdapter().getCount() == 3));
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
        Thread.sleep(1100);
        player.closeAction(null);
        List<TutorialMetric> saved = new TutorialMetricDaoImpl().fetchAll();
        assertEquals(1, saved.size());
        assertEquals(2, saved.get(0).getTutorialId());
        assertEquals(7, saved.get(0).getUserId());
        assertTrue(saved.get(0).getHowLong() >= 1);

        tutorials.pause().resume();
        assertTrue(waitFor(() -> new TutorialMetricDaoImpl().fetchAll().isEmpty()));
    }
}
