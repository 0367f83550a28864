/*
 * Records a microphone voice-over while the combined video plays muted, for at most the video's
 * length. The record button toggles recording. Starting takes a new file name from the app, starts
 * the recorder, plays the video, mutes the music stream and starts a one-second countdown that
 * stops recording at zero. The "use" button is enabled only after a recording stops; it sets
 * audioRecorded and returns RESULT_OK, while cancel clears the flags and returns RESULT_CANCELED.
 * When the session asks for voice-over with music, onResume first sends the user to music
 * selection and checks the result on return.
 */
package com.dormetia.activities.apps;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.media.MediaRecorder;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.TextView;
import android.widget.VideoView;

import com.dormetia.R;
import com.dormetia.activities.common.BaseActivity;
import com.dormetia.helpers.MediaHelpers;
import com.dormetia.support.MediaMetadata;

import java.io.IOException;
import java.util.Timer;
import java.util.TimerTask;

public class VoiceOverActivity extends BaseActivity
{
    /**
     * Holds a recorder only between startRecording and stopRecording or onPause; both set it back
     * to null.
     */
    private MediaRecorder mRecorder = null;
    /**
     * Static, so it is shared by all instances. It is set on each record start, just before
     * startRecording reads it.
     */
    private static String mFileName = null;
    private TextView remainingSeconds;
    private MediaMetadata metadata = null;
    /**
     * Milliseconds left to record; reset from the video metadata on each start and reduced by 1000
     * on each timer tick.
     */
    private long duration;
    private Timer timer;
    /**
     * True while the music selection screen is open, so the next onResume treats the resume as a
     * return from it.
     */
    private boolean waitingMusic;
    private boolean recording = false;

    private void onRecord(boolean start)
    {
        if (start)
        {
            startRecording();
        }
        else
        {
            stopRecording();
        }
    }

    private void startRecording()
    {
        // MediaRecorder needs this order: audio source, then output format, then output file and
        // encoder. Other orders throw IllegalStateException.
        mRecorder = new MediaRecorder();
        mRecorder.setAudioSource(MediaRecorder.AudioSource.MIC);
        mRecorder.setOutputFormat(MediaRecorder.OutputFormat.MPEG_4);
        mRecorder.setOutputFile(mFileName);
        mRecorder.setAudioEncoder(MediaRecorder.AudioEncoder.DEFAULT);

        try {
            // A failed prepare is only logged; start is still tried, and its failure is logged as
            // well.
            mRecorder.prepare();
        } catch (IOException e) {
            logError(e);
        }
        try {
            mRecorder.start();
        } catch (Exception e) {
            logError(e);
        }
    }

    private void stopRecording()
    {
        try {
            if (mRecorder != null) {
                // stop can throw, for example when called right after start with nothing recorded;
                // the exception is then logged.
                mRecorder.stop();
                mRecorder.release();
                mRecorder = null;
            }
        } catch (Exception e) {
            logError(e);
        }
    }

    @Override
    public void onCreate(Bundle icicle)
    {
        super.onCreate(icicle);
        setContentView(R.layout.activity_record_audio);
        remainingSeconds = (TextView)findViewById(R.id.remainingSeconds);
        final Button use = (Button)findViewById(R.id.btnUseAudio);
        // Disabled until a recording has stopped, so there is always a file to use.
        use.setEnabled(false);
        use.setOnClickListener( new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                session.setAudioRecorded(true);
                setResult(Activity.RESULT_OK, new Intent());
                finish();
            }
        });
        ((Button)findViewById(R.id.btnCancel)).setOnClickListener( new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                cancelAction();
            }
        });
        final VideoView mVideoView = (VideoView)findViewById(R.id.videoView);
        mVideoView.setOnCompletionListener( new MediaPlayer.OnCompletionListener() {
            @Override
            public void onCompletion(MediaPlayer mp)
            {
                mVideoView.setVisibility(View.INVISIBLE);
            }
        });

        mVideoView.setOnPreparedListener( new MediaPlayer.OnPreparedListener()
        {
            @Override
            public void onPrepared(MediaPlayer mediaPlayer)
            {
                // Once prepared, the video seeks to 1 ms.
                mediaPlayer.seekTo(1);
            }
        });

        final ImageButton record = (ImageButton)findViewById(R.id.btnRecordAudio);
        record.setOnClickListener( new View.OnClickListener() {
            @Override
            public void onClick(View v)
            {
                try
                {
                    if (recording)
                    {
                        // The flag is cleared before onRecord, which takes its action from the
                        // flag's new value.
                        recording = false;
                        onRecord(recording);
                        record.setImageResource(R.drawable.audio_record_button);
                        timer.cancel();
                        mVideoView.stopPlayback();
                        mVideoView.setVisibility(View.INVISIBLE);
                        use.setEnabled(true);
                    }
                    else
                    {
                        recording = true;
                        // A fresh file name is set before onRecord, because startRecording writes
                        // to mFileName.
                        mFileName = app.getNewAudioFileName();
                        record.setImageResource(R.drawable.audio_recording_button);
                        onRecord(recording);
                        use.setEnabled(false);
                        // Each recording starts from the full video length, not from what an
                        // earlier recording left.
                        duration = metadata.getDuration();
                        timer = new Timer();
                        // Counts down the remaining time once per second and stops recording at zero.
                        timer.schedule(new TimerTask()
                        {
                            @Override
                            public void run()
                            {
                                uiHandler.post(new Runnable()
                                {
                                    @Override
                                    public void run()
                                    {
                                        duration -= 1000L;
                                        if (duration <= 0)
                                        {
                                            record.setImageResource(R.drawable.audio_record_button);
                                            recording = false;
                                            onRecord(recording);
                                            timer.cancel();
                                            duration = 0;
                                            use.setEnabled(true);
                                            record.setEnabled(true);
                                        }
                                        remainingSeconds.setText((duration / 1000) + "s");
                                    }
                                });
                            }
                        }, 1000, 1000);
                        mVideoView.setVisibility(View.VISIBLE);
                        mVideoView.setVideoURI(Uri.parse(session.getVideoCombinedUri()));
                        mVideoView.start();
                        AudioManager lManager = (AudioManager) getSystemService(Activity.AUDIO_SERVICE);
                        // The music stream stays muted after recording stops; only onDestroy
                        // unmutes it.
                        lManager.setStreamMute(AudioManager.STREAM_MUSIC, true);
                    }
                }
                catch (Exception e)
                {
                    // Any failure in the toggle, such as missing metadata, is only printed.
                    e.printStackTrace();
                }
            }
        });
        // Metadata is read once, when the screen is created. The first label shows the full
        // length, for example 12000 ms as "12s".
        metadata = MediaHelpers.getMediaMetadata(Uri.parse(session.getVideoCombinedUri()), this);
        duration = metadata.getDuration();
        remainingSeconds.setText((duration / 1000) + "s");
    }

    private void cancelAction()
    {
        // A voice-over with music is cancelled as a whole: the music and audio flags are cleared
        // and the session is saved through sessionManager. audioRecorded is cleared in every case.
        if (session.isVoiceOverWithMusic())
        {
            session.setVoiceOverWithMusic(false);
            session.setWithAudio(false);
            sessionManager.save(this, session);
        }
        session.setAudioRecorded(false);
        setResult(Activity.RESULT_CANCELED);
        finish();
    }

    @Override
    protected void onResume()
    {
        super.onResume();
        // This works in two steps. The first resume opens music selection and sets waitingMusic;
        // the resume on return clears it and checks isWithAudio. False means no music was chosen,
        // and the dialog offers to reopen selection (YES) or cancel the voice-over (NO).
        if (session.isVoiceOverWithMusic())
        {
            if (!waitingMusic)
            {
                waitingMusic = true;
                app.showModalActivity(this, SelectMusicActivity.class);
            }
            else
            {
                waitingMusic = false;
                if (!session.isWithAudio())
                {
                    createDialog("Alert", "In order to use the option 'RECORD VOICE OVER WITH MUSIC' you " +
                            "must to select music first and then record voice over. You cancelled music selection. " +
                            "Would you like to select music now?", "YES", "NO", new DialogInterface.OnClickListener()
                    {
                        @Override
                        public void onClick(DialogInterface dialog, int which)
                        {
                            waitingMusic = true;
                            app.showModalActivity(VoiceOverActivity.this, SelectMusicActivity.class);
                        }
                    }, new DialogInterface.OnClickListener()
                    {

                        @Override
                        public void onClick(DialogInterface dialog, int which)
                        {
                            cancelAction();
                        }
                    }).show();
                }
            }
        }
    }

    @Override
    protected void onDestroy()
    {
        AudioManager lManager = (AudioManager) getSystemService(Activity.AUDIO_SERVICE);
        // The music stream is unmuted before super.onDestroy, undoing the mute set when recording
        // starts.
        lManager.setStreamMute(AudioManager.STREAM_MUSIC, false);
        super.onDestroy();
    }

    @Override
    public void onPause()
    {
        super.onPause();
        try {
            // Pausing releases the recorder without calling stop, which ends any recording in
            // progress. The recording flag and the timer are left as they were; a later tick then
            // finds no recorder to stop.
            if (mRecorder != null) {
                mRecorder.release();
                mRecorder = null;
            }
        } catch (Exception e) {
            logError(e);
        }
    }
}
