/*
 * Runs the first step of a video-building flow, where the user records or picks video sequences,
 * adds intro and outro clips, previews the current video and then moves on. onCreate resets
 * per-screen state, wires each button and fills the sequence grid with default thumbnails. It
 * relies on fields and helpers inherited from StepBaseActivity such as mVideoUri, combine and
 * combineAudio. Each action that adds video first checks free external storage against
 * MINIMAL_ACCEPTABLE_STORAGE_AVAILABLE. The step is left through nextAction, which needs at least
 * one work item in the session, or through the floating menu, which combines the sequences, adds a
 * bundled music track and jumps to photos or to export.
 */
package com.dormetia.activities.video;

import android.content.Intent;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.util.Log;
import android.view.DragEvent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.Toast;
import android.widget.VideoView;

import com.dormetia.R;
import com.dormetia.helpers.Helpers;
import com.dormetia.helpers.StorageHelper;
import com.jaltelix.util.Crashlytics;
import com.netcompss.ffmpeg4android.GeneralUtils;

import java.io.IOException;

public class Step1Activity extends StepBaseActivity {

    private ImageView buttonFloatingMenu;
    private ScrollView viewFloatingMenu;
    /**
     * Starts false, matching the menu being hidden at the end of onCreate; only toggleFloatingMenu
     * flips it.
     */
    private boolean floatingMenuOpen;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The layout is set before super.onCreate, so the views are already in place while the
        // inherited setup runs.
        setContentView(R.layout.activity_step1);

        super.onCreate(savedInstanceState);

        GeneralUtils.copyLicenseFromAssetsToSDIfNeeded(this, app.getPathToAOVFolder());

        // A fresh screen starts as not yet uploaded.
        uploaded = false;
        checkBoxWatermark = (CheckBox) findViewById(R.id.checkbox_watermark);
        buttonFloatingMenu = (ImageView) findViewById(R.id.buttonFloatingMenu);


        // Keeps an earlier combined video and its audio only when resuming work in progress.
        if (!session.isContinueWorkInProgress()) {
            session.setVideoCombined(null);
            session.setWithAudio(false);
        }
        // Clears the duration-limit flag, the summed sequence durations and the preview URI, so
        // recording is allowed again and the review has nothing to play until a new video is set.
        maxVideoDuration = false;
        session.resetVideoSequencesDuration();
        mVideoUri = null;

        mInflater = app.getLayoutInflater();

        mVideoSequences = (LinearLayout) findViewById(R.id.videoSequences);

        mButtonIntro = (FrameLayout) findViewById(R.id.btnIntro);
        mButtonIntro.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                Crashlytics.log(Log.INFO,TAG,"Button Intro");
                final long bytesLeft = StorageHelper.getFreeExternalMemory();
                // If left free space is less than an average video size
                // (around
                // 50 MB) don't let the user to shot more video
                if (bytesLeft < MINIMAL_ACCEPTABLE_STORAGE_AVAILABLE) {
                    // The free space is shown in human-readable units, and no picker opens.
                    showMessage(
                            "There's only " + StorageHelper.bytesToHuman(bytesLeft)
                                    + " available in file system. Please, release more space to be able to add more sequences.",
                            "Low Storage Availability");
                    return;
                }

                // Intro and outro share one option picker and differ only in the argument pair
                // passed, 8 and 4 here, 9 and 5 for the outro.
                showIntroOutroOptions(8, 4);
            }
        });

        mButtonOutro = (FrameLayout) findViewById(R.id.btnOutro);
        mButtonOutro.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                Crashlytics.log(Log.INFO,TAG,"Button Outro");
                final long bytesLeft = StorageHelper.getFreeExternalMemory();
                if (bytesLeft < MINIMAL_ACCEPTABLE_STORAGE_AVAILABLE) {
                    showMessage(
                            "There's only " + StorageHelper.bytesToHuman(bytesLeft)
                                    + " available in file system. Please, release more space to be able to add more sequences.",
                            "Low Storage Availability");
                    return;
                }
                showIntroOutroOptions(9, 5);
            }
        });

        mButtonReview = (Button) findViewById(R.id.btnReview);
        // Review starts disabled, and its handler also refuses to play while mVideoUri is null.
        mButtonReview.setEnabled(false);
        mButtonReview.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                Crashlytics.log(Log.INFO,TAG,"Button Review");
                if (mVideoUri == null) {
                    Toast.makeText(getApplicationContext(), "No video to preview", Toast.LENGTH_SHORT).show();
                    return;
                }
                try {
                    final VideoView mVideoView = (VideoView) findViewById(R.id.videoView);
                    // The view stays hidden while it is configured and is shown just before
                    // playback starts; reaching the end hides it again.
                    mVideoView.setVisibility(View.INVISIBLE);
                    mVideoView.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                        @Override
                        public void onCompletion(MediaPlayer mp) {
                            mVideoView.setVisibility(View.INVISIBLE);
                        }
                    });

                    mVideoView.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
                        @Override
                        public void onPrepared(MediaPlayer mp) {
                            // Once prepared, playback is moved to 1 ms.
                            mp.seekTo(1);
                        }
                    });

                    mVideoView.setVisibility(View.VISIBLE);
                    mVideoView.setVideoURI(mVideoUri);
                    mVideoView.start();
                    // Any touch on the playing video stops it and hides the view; returning false
                    // leaves the touch unconsumed.
                    mVideoView.setOnTouchListener(new View.OnTouchListener() {
                        @Override
                        public boolean onTouch(View v, MotionEvent event) {
                            mVideoView.stopPlayback();
                            mVideoView.setVisibility(View.INVISIBLE);
                            return false;
                        }
                    });
                } catch (Exception e) {
                    // Failures while setting up the preview are only printed.
                    e.printStackTrace();
                }
            }
        });

        mButtonLibrary = (Button) findViewById(R.id.btnLibrary);
        mButtonLibrary.setVisibility(View.VISIBLE);
        mButtonLibrary.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                Crashlytics.log(Log.INFO,TAG,"Button Library");
                final long bytesLeft = StorageHelper.getFreeExternalMemory();
                if (bytesLeft < MINIMAL_ACCEPTABLE_STORAGE_AVAILABLE) {
                    showMessage(
                            "There's only " + StorageHelper.bytesToHuman(bytesLeft)
                                    + " available in file system. Please, release more space to be able to add more sequences.",
                            "Low Storage Availability");
                    return;
                }
                // Opens the system picker for any video type; the pick comes back through
                // onActivityResult with request code 7, which this class passes on to the
                // inherited handler.
                Intent intent = new Intent(Intent.ACTION_PICK, null);
                intent.setType("video/*");
                startActivityForResult(intent, 7);
            }
        });

        cancelButton = (Button) findViewById(R.id.btnCancel);
        cancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Cancel is the way out of this step, since the back key is ignored below.
                showCancelDialog();
            }
        });

        // Thumbnails are 99 by 73 dp, converted to pixels for the current screen density.
        mThumbWidth = (int) Helpers.dpToPixel(this, 99);
        mThumbHeight = (int) Helpers.dpToPixel(this, 73);

        // setup default photos
        for (int r = 0; r < mVideoSequences.getChildCount(); r++) {
            LinearLayout row = (LinearLayout)mVideoSequences.getChildAt(r);
            for (int f = 0; f < row.getChildCount(); f++) {
                FrameLayout thumbFrame = (FrameLayout) row.getChildAt(f);
                setThumb(thumbFrame, null, null);
            }
        }


        FrameLayout videoProductionLayout = (FrameLayout) findViewById(R.id.videoProductionLayout);
        videoProductionLayout.setOnDragListener(new View.OnDragListener() {
            @Override
            public boolean onDrag(View v, DragEvent event) {
                switch (event.getAction()) {
                    case DragEvent.ACTION_DROP:
                        // On a drop event here, the dragged view, carried as the drag's local
                        // state, is made visible again; the listener returns false for every
                        // event.
                        View view = (View) event.getLocalState();
                        view.setVisibility(View.VISIBLE);
                        break;
                    case DragEvent.ACTION_DRAG_ENDED:
                        break;
                }
                return false;
            }
        });


        // Saved sequence URIs are restored unless the app is on its way back to the menu.
        if (!app.isGoBackToMenu()) {
            reloadVideoURIsOnCreate();
        }

        buttonFloatingMenu = (ImageView) findViewById(R.id.buttonFloatingMenu);
        viewFloatingMenu = (ScrollView) findViewById(R.id.viewFloatingMenu);
        // The floating menu starts fully hidden (GONE); closing it later only makes it INVISIBLE.
        viewFloatingMenu.setVisibility(View.GONE);
    }


    @Override
    protected void onDestroy() {
        // Clears the app-wide cancel flag as this screen goes away, so a new Step1 screen does not
        // finish on a stale value in its onResume.
        app.setCancel(false);
        super.onDestroy();
    }

    @Override
    protected void goToNextScreen() {
        // Moving on from the inherited flow goes through the same checks as the Next button.
        nextAction(null);

    }

    @Override
    protected void onResume() {
        super.onResume();
        // The camera-roll flag is one-shot: it is cleared, then the Library button is clicked in
        // code, which still runs the storage check before opening the picker.
        if (session.isVideoFromCameraRoll()) {
            session.setVideoFromCameraRoll(false);
            mButtonLibrary.performClick();
        }
        // A cancel set while this screen was covered closes it on return, after clearing the flag.
        if (app.isCancel()) {
            app.setCancel(false);
            finish();
        }
    }

    public void editAction(View v) {
        Crashlytics.log(Log.INFO,TAG,"editAction");
        handleEditSequences(false);
    }

    public void nextAction(View v) {
        Crashlytics.log(Log.INFO,TAG,"nextAction");
        // Step 2 is recorded and the session saved before Step2Activity is shown, so the saved
        // session already points at the step being opened. Without any work item, the
        // continue-work-in-progress flag is cleared and the user is told to add a sequence.
        if (session.getCurrentWorkItems() != null && session.getCurrentWorkItems().size() != 0) {
            session.setStepNumber(2);
            sessionManager.save(getApplicationContext(), session);
            app.showActivity(this, Step2Activity.class);
        } else {
            session.setContinueWorkInProgress(false);
            showMessage(
                    "You need to take one or more sequences before go to the next step. Press the center button to take a new sequence or press the LIBRARY button to get a video from your library.",
                    "INFO");
        }
    }

    public void takeVideoAction(View v) {
        Crashlytics.log(Log.INFO,TAG,"takeVideoAction");
        // Once the inherited maxVideoDuration flag is set, recording is refused before the storage
        // is even checked.
        if (maxVideoDuration) {
            app.dispatchMessage(1000,
                    "The maximum video duration is 5 mminutes.");
            return;
        }
        final long bytesLeft = StorageHelper.getFreeExternalMemory();
        // If left free space is less than an average video size (around
        // 50 MB) don't let the user to shot more video
        if (bytesLeft < MINIMAL_ACCEPTABLE_STORAGE_AVAILABLE) {
            showMessage(
                    "There's only " + StorageHelper.bytesToHuman(bytesLeft)
                            + " available in file system. Please, release more space to be able to record more sequences.",
                    "Low Storage Availability");
            return;
        }
        // Recording starts only after both the duration and storage checks pass.
        dispatchTakeVideoIntent();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // A successful result puts the session back at step 1 before the inherited handler
        // processes it; the cancel button is shown after every result, successful or not.
        if (resultCode == RESULT_OK) {
            session.setStepNumber(1);
        }
        super.onActivityResult(requestCode, resultCode, data);
        cancelButton.setVisibility(View.VISIBLE);
    }

    @Override
    public void onBackPressed() {

    }

    public void floatingMenuAction(View v) {
        toggleFloatingMenu();
    }

    private void toggleFloatingMenu() {
        floatingMenuOpen = !floatingMenuOpen;
        // Opening shows the menu and swaps the button to its remove image; closing hides it and
        // restores the normal image.
        if (floatingMenuOpen) {
            viewFloatingMenu.setVisibility(View.VISIBLE);
            buttonFloatingMenu.setImageResource(R.drawable.floating_menu_button_remove_shadow);
        } else {
            viewFloatingMenu.setVisibility(View.INVISIBLE);
            buttonFloatingMenu.setImageResource(R.drawable.floating_menu_button_shadow);
        }
    }

    public void goDirectlyToPhotosAction(View v) {
        // The menu is closed before the check, so it closes even when there are no sequences; with
        // sequences, the final video is built and then Step4Activity is shown.
        toggleFloatingMenu();
        if (canCombine()) {
            processFinalSequence(new VideoProcessCallback() {
                @Override
                public void onProcessDone() {
                    app.showActivity(Step1Activity.this, Step4Activity.class);
                }
            });
        }
    }

    public void goDirectlyToExportAction(View v) {
        toggleFloatingMenu();
        if (canCombine()) {
            processFinalSequence(new VideoProcessCallback() {
                @Override
                public void onProcessDone() {
                    app.dispatchMessage(1002, "Preparing video...");
                    // After the final video is ready, message 1002 is dispatched and prepareUpload
                    // runs on the app's job handler 1000 ms later.
                    app.getJobHandler().postDelayed(new Runnable() {
                                                        @Override
                                                        public void run() {
                                                            prepareUpload();
                                                        }
                                                    }, 1000
                    );
                }
            });
        }
    }

    /**
     * Combines the recorded sequences, then copies the bundled music track from raw resources to a
     * new audio file and mixes it in with combineAudio, which receives the caller's callback. If
     * the copy throws, the error is shown and the callback is never passed on.
     */
    private void processFinalSequence(final VideoProcessCallback callback) {
        combine(new VideoProcessCallback() {
            @Override
            public void onProcessDone() {
                String audioFile = app.getNewAudioFileName();
                try {
                    copyRAWtoSDCard(R.raw.successful_revolution, audioFile);
                    combineAudio(true, false, callback);
                } catch (IOException e) {
                    showError(e.getMessage());
                }
            }
        });
    }

    private boolean canCombine() {
        // An empty work-item list shows an info message and blocks both floating-menu shortcuts.
        if (session.getCurrentWorkItems().size() == 0) {
            showMessage("You need to take one or more sequences before select this option. Press video button to take a new sequence or press the CAMERA ROLL button to get a video from your library.", "INFO");
            return false;
        }
        return true;
    }
}
