/*
 * Checks the sound steps of the video flow: choosing and previewing music on the music list, and
 * recording a voice over on the voice screen. recordedVideo() first makes a 3-second clip the
 * session's work video, as the video screen would. It also makes U1001 the current stock item.
 * ShadowMediaPlayer and ShadowMediaRecorder stand in for playback and recording, and their states
 * are asserted directly.
 */
package com.dormetia.stock;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.media.MediaMetadataRetriever;
import android.media.MediaRecorder;
import android.os.Looper;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.VideoView;

import com.dormetia.R;
import com.dormetia.activities.apps.SelectMusicActivity;
import com.dormetia.activities.apps.VoiceOverActivity;
import com.dormetia.logic.Session;

import org.junit.Test;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowMediaRecorder;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

public class SoundJobTest extends StockTestBase {

    /** Signs in, picks a vehicle and leaves one recorded clip as the work video, as the video screen does. */
    private String recordedVideo() throws Exception {
        tapStock(openStock(launch(openAOV("Harborview Motors")), false), "U1001");
        String video = app.newFileName("clip", 0);
        // 4096 zero bytes, so the clip file exists and is not empty.
        try (FileOutputStream out = new FileOutputStream(video)) {
            out.write(new byte[4096]);
        }
        // The 3000 ms duration is what the voice screen shows as "3s".
        ShadowMediaMetadataRetriever.addMetadata(video, MediaMetadataRetriever.METADATA_KEY_DURATION, "3000");
        app.getSession().addVideoUri(video);
        return video;
    }

    @Test
    public void musicPlaysStopsAndItsSoundTrackStepEndsAtTheFfmpegLicenceRefusal() throws Exception {
        String video = recordedVideo();
        Session session = app.getSession();
        session.setVoiceOverWithMusic(true);
        List<ShadowMediaPlayer> players = new ArrayList<>();
        // Each new MediaPlayer's shadow is recorded in creation order, so players.get(n) is the
        // nth player. Every source reports 30 s of media with no preparation delay.
        ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(shadow));
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(30000, 0));
        ActivityController<VoiceOverActivity> voice = launch(new Intent(app, VoiceOverActivity.class));
        voice.pause();
        // With music set on the session, the voice screen starts the music list, which
        // nextStarted() returns.
        ActivityController<SelectMusicActivity> music = launch(nextStarted());
        ListView list = music.get().findViewById(R.id.listView);
        assertEquals(7, list.getAdapter().getCount());

        row(list, 2).findViewById(R.id.button_play).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(ShadowMediaPlayer.State.STARTED, players.get(0).getState());
        row(list, 2).findViewById(R.id.button_play).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // A second tap on the playing row takes player 0 to END rather than pausing it.
        assertEquals(ShadowMediaPlayer.State.END, players.get(0).getState());
        // Played to its end, the track plays again on the next tap.
        row(list, 2).findViewById(R.id.button_play).performClick();
        // 31 s of idle passes the 30 s length, so player 1 plays to its end. The next tap then
        // makes a third player, which starts, so every play uses a new player.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(31));
        assertEquals(ShadowMediaPlayer.State.END, players.get(1).getState());
        row(list, 2).findViewById(R.id.button_play).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(3, players.size());
        assertEquals(ShadowMediaPlayer.State.STARTED, players.get(2).getState());

        // Choosing row 2 writes the track to the audio file; its 60 s duration is registered
        // afterwards for the sound-track step.
        list.performItemClick(row(list, 2), 2, 2);
        assertTrue(new File(app.getAudioFileName()).length() > 0);
        ShadowMediaMetadataRetriever.addMetadata(app.getAudioFileName(), MediaMetadataRetriever.METADATA_KEY_DURATION, "60000");
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        assertTrue(waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null));
        String message = shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString();
        // The step stops with an alert whose text starts with the error_adding_sound_track string
        // and carries the "License check failed" message.
        assertTrue(message, message.startsWith(app.getString(R.string.error_adding_sound_track)));
        assertTrue(message, message.contains("License check failed"));
        // After the failure the music list stays open, the session has no audio, and the original
        // clip is still the first work item and still on disk.
        assertFalse(music.get().isFinishing());
        assertFalse(session.isWithAudio());
        assertEquals(video, session.getCurrentWorkItems().get(0));
        assertTrue(new File(video).exists());
    }

    @Test
    public void voiceOverIsRecordedIntoTheAudioFileAndUsed() throws Exception {
        String video = recordedVideo();
        ActivityController<VoiceOverActivity> voice = launch(new Intent(app, VoiceOverActivity.class));
        assertEquals("3s", ((TextView) voice.get().findViewById(R.id.remainingSeconds)).getText().toString());
        voice.get().findViewById(R.id.btnRecordAudio).performClick();
        // The recorder is read from the activity's mRecorder field by reflection; its shadow gives
        // its state, source and output path.
        ShadowMediaRecorder recorder = shadowOf((MediaRecorder) ReflectionHelpers.getField(voice.get(), "mRecorder"));
        assertEquals(ShadowMediaRecorder.STATE_RECORDING, recorder.getState());
        assertEquals(MediaRecorder.AudioSource.MIC, recorder.getAudioSource());
        assertEquals(app.getAudioFileName(), recorder.getOutputPath());
        assertTrue(new File(app.getAudioFileName()).exists());
        assertEquals(video, shadowOf((VideoView) voice.get().findViewById(R.id.videoView)).getVideoURIString());
        // Use is disabled while recording is in progress.
        assertFalse(voice.get().findViewById(R.id.btnUseAudio).isEnabled());

        voice.get().findViewById(R.id.btnRecordAudio).performClick();
        // A second tap on the record button stops the recorder and releases it.
        assertEquals(ShadowMediaRecorder.STATE_RELEASED, recorder.getState());
        voice.get().findViewById(R.id.btnUseAudio).performClick();
        // Use closes the screen with RESULT_OK and marks the audio as recorded in the session.
        assertTrue(voice.get().isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(voice.get()).getResultCode());
        assertTrue(app.getSession().isAudioRecorded());
    }
}
