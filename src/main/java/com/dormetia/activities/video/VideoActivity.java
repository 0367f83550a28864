/*
 * Drives the screen where recorded video sequences are previewed, combined into one video, given a
 * sound track, paired with photos, and then exported or uploaded. The state shown on the four
 * video buttons comes from the session's work items and is recomputed by updateVideoButtons after
 * the first layout, on resume and after each processing step; each recompute also saves the
 * session. Export runs in a fixed order: the export dialog, onExportStart polling until the 360
 * extraction ends, processFinalSequence combining and choosing audio, continueExporting adding
 * default music if none was chosen, then prepareUpload. Sound paths started during an export
 * resume it through the stored processFinalSequencesCallback.
 */
package com.dormetia.activities.video;

import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.AdapterView;
import android.widget.FrameLayout;
import android.widget.Toast;
import android.widget.VideoView;

import com.dormetia.R;
import com.dormetia.activities.apps.PhotosActivity;
import com.dormetia.activities.apps.VoiceOverActivity;
import com.dormetia.dialog.AudioDialog;
import com.dormetia.dialog.ExportAlertDialog;
import com.dormetia.helpers.Helpers;
import com.dormetia.helpers.MediaHelpers;
import com.dormetia.helpers.StorageHelper;
import com.dormetia.logic.PhotoItem;
import com.dormetia.logic.Session;
import com.dormetia.logic.Silhouette;
import com.dormetia.ui.VideoButton;
import com.jaltelix.util.Crashlytics;

import java.io.File;
import java.io.IOException;
import java.util.Arrays;
import java.util.Timer;
import java.util.TimerTask;

public class VideoActivity extends StepBaseActivity {

    /**
     * Set by the "ORIGINAL AUDIO" export choice; when true, continueExporting skips adding the
     * default music track. onCreate resets it to false.
     */
    private boolean useOriginalAudio;
    /**
     * Set once continueExporting runs; showOrientationWarning returns its negation, so the
     * orientation warning stops after an export has started.
     */
    private boolean didExport;
    /**
     * Guards the "Preparing to export..." message so the polling in onExportStart dispatches it
     * only on the first pass, not every two seconds.
     */
    private boolean waitingView360extracting = false;
    /**
     * Refreshed from session.isWithAudio on resume and set true by every sound path; when true,
     * processFinalSequence skips the export sound prompt.
     */
    private boolean hasAddedSound;
    /**
     * Set only after a manual combine; the combine button shows as completed when this is true and
     * exactly one non-informational work item is left.
     */
    private boolean hasCombined;
    /**
     * True from the export dialog's confirmation until continueExporting runs. While true, each
     * finished sound path resumes the export through processFinalSequencesCallback, and cancelling
     * the music dialog reopens the sound options.
     */
    private boolean exporting;
    /**
     * Kept in a field so the item-click and cancel listeners, which are created before the dialog
     * exists, can dismiss it.
     */
    private AudioDialog audioDialog;
    /**
     * Stored when the user picks "MORE SOUND OPTIONS" during export. Sound paths call it when
     * exporting; combineAudioDone calls it and then clears it.
     */
    private VideoProcessCallback processFinalSequencesCallback;

    protected void onCreate(Bundle savedInstanceState) {
        setContentView(R.layout.activity_video);
        // The layout is set before super.onCreate runs.
        super.onCreate(savedInstanceState);
        // The first screen of a video starts without an earlier combined video and audio, unless
        // it resumes work in progress.
        if (!session.isContinueWorkInProgress()) {
            session.setVideoCombined(null);
            session.setWithAudio(false);
        }
        exporting = false;
        useOriginalAudio = false;

        // Informational items are cleared on every creation, so counts below start with recorded
        // sequences only.
        session.clearInformationalItems();

        final FrameLayout layout = (FrameLayout) findViewById(R.id.videoProductionLayout);
        // The listener removes itself on its first call, so the buttons are refreshed exactly
        // once, after the layout has been measured.
        layout.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                // Below Jelly Bean only the older removeGlobalOnLayoutListener name exists.
                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
                    layout.getViewTreeObserver().removeGlobalOnLayoutListener(this);
                } else {
                    layout.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                }
                updateVideoButtons();
            }
        });

        Log.d(TAG, "onCreate - current work items: " + session.getCurrentWorkItems().size());

        // Open file picker if coming back from library
        if (session.isVideoFromCameraRoll()) {
            // The flag is cleared before opening the picker so a later recreation of the screen
            // does not open it again.
            session.setVideoFromCameraRoll(false);
            libraryAction(null);
        }

        // Fill in dealership info and stock number on layout
        setTextViewValue(R.id.textDealershipName, "DEALERSHIP: " + session.getSelectedDealer().getName());
        setTextViewValue(R.id.textDealershipNameCollapsed, "DEALERSHIP: " + session.getSelectedDealer().getName());
        String stockNumber, title;
        // OMR and CMH work on a repair item and show its RO value, titled "RO NUMBER" for OMR and
        // "MLS NUMBER" for CMH; every other app shows the current stock item's stock number.
        if(session.getSelectedApp() != Session.App.OMR && session.getSelectedApp() != Session.App.CMH) {
            stockNumber = session.getCurrentStockItem().getStockNumber();
            title = "STOCK NUMBER: ";
        } else {
            title = session.getSelectedApp() == Session.App.OMR
                    ? "RO NUMBER: "
                    : "MLS NUMBER: ";
            stockNumber = session.getRepairItem().getRo();
        }
        setTextViewValue(R.id.textStockNumber, title + stockNumber);

        // Shows versionName followed by versionCode in parentheses; if the package lookup fails
        // the trace is printed and the version text is left as it was.
        try {
            PackageInfo pInfo = app.getPackageManager().getPackageInfo(app.getPackageName(), 0);
            setTextViewValue(R.id.textVersion, "V " + pInfo.versionName + " (" + pInfo.versionCode + ")");
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
    }

    protected void onResume() {
        super.onResume();

        // Re-read on every resume so a sound state stored in the session while another screen was
        // on top is reflected in the buttons.
        hasAddedSound = session.isWithAudio();

        updateVideoButtons();

        VideoButton button = (VideoButton) findViewById(R.id.video_button_preview);
        // If the preview button has not finished initialising, the refresh is tried once more
        // after 1000 ms.
        if(!button.isInited()) {
            uiHandler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    updateVideoButtons();
                }
            }, 1000);
        }
    }

    protected boolean showOrientationWarning() { return !didExport; }

    protected void updateVideoButtons() {
        // Posted to the UI thread so processing callbacks that may finish elsewhere can call it
        // safely.
        runOnUiThread(new Runnable() {

            @Override
            public void run() {
                Crashlytics.log(Log.INFO, TAG, "updateVideoButtons session.getCurrentWorkItems().size(): " + session.getCurrentWorkItems().size());

                try {
                    VideoButton previewButton = (VideoButton) findViewById(R.id.video_button_preview);
                    VideoButton combineButton = (VideoButton) findViewById(R.id.video_button_combine);
                    VideoButton soundButton = (VideoButton) findViewById(R.id.video_button_sound);
                    VideoButton photosButton = (VideoButton) findViewById(R.id.video_button_photos);

                    // Preview counts all work items, informational ones included; the other
                    // buttons count only non-informational items.
                    previewButton.setActive(session.getCurrentWorkItems().size() > 0);

                    // Combining needs at least two sequences: with 3 the combine button is active
                    // and sound is inactive; with 1, combine is inactive and sound becomes active.
                    combineButton.setActive(session.getCurrentWorkItemsNotInformational().size() > 1);
                    combineButton.setCompleted(session.getCurrentWorkItemsNotInformational().size() == 1 && hasCombined);

                    if (!session.isUnityWorksVideo()) {
                        soundButton.setActive(session.getCurrentWorkItemsNotInformational().size() == 1);
                        // With exactly one sequence the session's audio flag overrides
                        // hasAddedSound; otherwise the local flag is shown.
                        soundButton.setCompleted(hasAddedSound);
                        if (session.getCurrentWorkItemsNotInformational().size() == 1) {
                            soundButton.setCompleted(session.isWithAudio());
                        }
                    } else {
                        // For UnityWorks videos the sound button is always inactive, which makes
                        // soundAction show the UWM message.
                        soundButton.setActive(false);
                    }

                    photosButton.setActive(session.getCurrentWorkItemsNotInformational().size() >= 1);
                    // The photo count is only shown once at least one sequence exists; the label
                    // reads "PHOTOS (n)" when n is above zero.
                    if(session.getCurrentWorkItemsNotInformational().size() >= 1) {
                        int imagesAmount = getImagesCount();
                        photosButton.setCompleted(imagesAmount > 0);
                        if (imagesAmount > 0) {
                            photosButton.setText(String.format("PHOTOS (%d)", imagesAmount));
                        } else {
                            photosButton.setText("PHOTOS");
                        }
                    }

                    // The session is saved on every refresh, so button updates also persist the
                    // current work state.
                    sessionManager.save(getApplicationContext(), session);
                } catch (Exception e) {
                    // Any failure, such as a missing view, is only logged so a refresh cannot
                    // crash the screen.
                    Crashlytics.log(Log.ERROR, TAG, e.getMessage());
                }
            }
        });
    }

    /**
     * Counts checked additional pictures, checked pictures and silhouettes whose image file exists
     * on disk. Example: 1 checked additional picture, 2 of 4 pictures checked and 3 silhouettes
     * with 2 files present give 5, shown as "PHOTOS (5)".
     */
    private int getImagesCount() {
        int imagesAmount = 0;
        for (PhotoItem photoItem : session.getAdditionalPictures()) {
            if(photoItem.isChecked())
                imagesAmount++;
        }
        for (PhotoItem photoItem : session.getPictures()) {
            if(photoItem.isChecked())
                imagesAmount++;
        }
        for (Silhouette silhouette : session.getSilhouettePictures().values()) {
            if(new File(silhouette.getImagePath()).exists()) {
                imagesAmount++;
            }
        }
        return imagesAmount;
    }

    public void cancelAction(View target) { showCancelDialog(); }

    public void editAction(View target) {
        Crashlytics.log(Log.INFO, TAG, "editAction");
        // false is passed to the base class's sequence editor.
        handleEditSequences(false);
    }

    /**
     * Two stages share this button: once upload data exists it sends or finishes; before that it
     * starts the export flow.
     */
    public void exportAction(View target) {
        Crashlytics.log(Log.INFO, TAG, "exportAction" + " CurrentWorkItems: " + session.getCurrentWorkItemsNotInformational().size());

        // Upload data ready: AOV goes back to main menu, the other apps upload it
        if (mUploadJson != null) {
            // AOV returns to the main menu and closes this screen; CMA, OMR and CMH show a
            // progress dialog and upload the JSON in the background; any other app does nothing.
            switch (session.getSelectedApp()) {
                case AOV:
                    app.setGoBackToMenu(true);
                    finish();
                    break;
                case CMA:
                case OMR:
                case CMH:
                    showProgressDialog("Uploading");
                    new DoUpload().execute(mUploadJson);
                    break;
                default:
                    break;
            }
        } else if (canCombine()) {
            new ExportAlertDialog(this, new ExportAlertDialog.ExportAlertDialogListener() {
                @Override
                public void onCancel() {
                    Log.d(TAG, "export cancelled");
                }

                @Override
                public void onExport() {
                    // Set before onExportStart so every later sound callback knows an export is
                    // waiting on it.
                    exporting = true;
                    onExportStart();
                }
            }).show();
        }
    }

    /**
     * Polls every 2000 ms while the 360 extraction flag is set, re-running itself on the UI
     * thread; each pass schedules a new one-shot Timer. Once extraction is done it runs the final
     * processing, saves the session and calls prepareUpload on the job handler after 1000 ms.
     */
    private void onExportStart() {
        if (view360extracting) {
            Log.d(TAG, "View360Manager - waiting extract completion");
            if (!waitingView360extracting) {
                waitingView360extracting = true;
                app.dispatchMessage(1002, "Preparing to export...");
            }
            new Timer().schedule(new TimerTask() {
                @Override
                public void run() {
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            onExportStart();
                        }
                    });
                }
            }, 2000);
        } else {
            Log.d(TAG, "View360Manager - extract completed");
            // Reset so a later export shows the preparing message again.
            waitingView360extracting = false;
            processFinalSequence(new VideoProcessCallback() {
                @Override
                public void onProcessDone() {
                    sessionManager.save(getApplicationContext(), session);
                    app.dispatchMessage(1002, "Preparing video...");
                    app.getJobHandler().postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            prepareUpload();
                        }
                    }, 1000);
                }
            });
        }
    }

    public void takeVideoAction(View target) {
        Crashlytics.log(Log.INFO, TAG, "takeVideoAction");
        // Stops recording once the maximum duration flag is set and reports the 5 minute limit
        // instead.
        if(maxVideoDuration) {
            app.dispatchMessage(1000, "The maximum video duration is 5 minutes.");
            return;
        }

        long freeSpace = StorageHelper.getFreeExternalMemory();
        // Recording is refused when free external storage is below the minimum and the user is
        // told how much space is left.
        if(freeSpace < MINIMAL_ACCEPTABLE_STORAGE_AVAILABLE) {
            showMessage(
                "There's only "+StorageHelper.bytesToHuman(freeSpace)+" available in file system. Please, release more space to be able to record more sequences.",
                "Low Storage Availability"
            );
        } else {
            // The combined video and audio flag are cleared before recording, so later sound steps
            // start from uncombined sequences.
            session.setVideoCombined(null);
            session.setWithAudio(false);
            dispatchTakeVideoIntent();
        }
    }

    /**
     * Plays mVideoUri in the video view; the view is hidden when playback completes or when it is
     * touched.
     */
    public void previewAction(View target) {
        Crashlytics.log(Log.INFO, TAG, "previewAction");
        if (((VideoButton) target).isActive()) {
            try {
                final VideoView mVideoView = (VideoView) findViewById(R.id.videoView);
                mVideoView.setVisibility(View.INVISIBLE);
                mVideoView.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                    public void onCompletion(MediaPlayer mp) {
                        mVideoView.setVisibility(View.INVISIBLE);
                    }
                });
                mVideoView.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
                    @Override
                    public void onPrepared(MediaPlayer mp) {
                        // Seeking to 1 ms once prepared moves playback to the start of the video.
                        mp.seekTo(1);
                    }
                });
                mVideoView.setVisibility(View.VISIBLE);
                mVideoView.setVideoURI(mVideoUri);
                mVideoView.start();
                mVideoView.setOnTouchListener(new View.OnTouchListener() {

                    public boolean onTouch(View view, MotionEvent event) {
                        mVideoView.stopPlayback();
                        mVideoView.setVisibility(View.INVISIBLE);
                        // Returning false leaves the touch event unconsumed after stopping
                        // playback.
                        return false;
                    }
                });
            } catch (Exception e) {
                e.printStackTrace();
            }
        } else {
            Toast.makeText(getApplicationContext(), "Take a video sequence to preview.", Toast.LENGTH_SHORT).show();
        }
    }

    public void combineAction(View target) {
        Crashlytics.log(Log.INFO, TAG, "combineAction");
        if (((VideoButton) target).isActive()) {
            // On success the combine button can show as completed, and the session is saved.
            combine(new VideoProcessCallback() {

                @Override
                public void onProcessDone() {
                    hasCombined = true;
                    updateVideoButtons();
                    sessionManager.save(getApplicationContext(), session);
                }
            });
        } else {
            // An inactive button means fewer than two sequences, so only a hint is shown.
            Toast.makeText(getApplicationContext(), "Use this function to combine 2 or more video sequences.", Toast.LENGTH_SHORT).show();
        }
    }

    public void soundAction(View target) {
        Crashlytics.log(Log.INFO, TAG, "soundAction");
        if (((VideoButton) target).isActive()) {
            showSoundOptions();
        } else {
            // The message depends on why the button is inactive: UnityWorks videos never allow
            // sound, otherwise the sequences still need combining.
            if (session.isUnityWorksVideo()) {
                Toast.makeText(getApplicationContext(), "The sound option is not available when using UWM.", Toast.LENGTH_SHORT).show();
            } else {
                Toast.makeText(getApplicationContext(), "Combine your sequences before set sound.", Toast.LENGTH_SHORT).show();
            }
        }
    }

    public void photosAction(View target) {
        Crashlytics.log(Log.INFO, TAG, "photosAction");
        if (((VideoButton) target).isActive()) {
            // Photos open as a modal screen; the button is active once at least one sequence
            // exists.
            app.showModalActivity(this, PhotosActivity.class);
        } else {
            Toast.makeText(getApplicationContext(), "Take a video sequence before start taking photos.", Toast.LENGTH_SHORT).show();
        }
    }

    /***
     * Shows a dialog with options to add sound to the video
     */
    private void showSoundOptions() {
        Crashlytics.log(Log.INFO, TAG, "Button audio");
        if (session.getVideoCombinedUri() == null) {
            Toast.makeText(getApplicationContext(), "Combine video first", Toast.LENGTH_SHORT).show();
            return;
        }
        File videoCombined = new File(session.getVideoCombinedUri());
        Log.d(TAG, "File size: " + videoCombined.length());
        long freeSpace = StorageHelper.getFreeExternalMemory();
        long RAW_SONG_SIZE = 0L;
        long diskMemoryNeeded = (videoCombined.length() + RAW_SONG_SIZE) * 2L;

        if(freeSpace < diskMemoryNeeded) {
            showMessage(
                "There's only "+StorageHelper.bytesToHuman(freeSpace)+" available in file system. Please, release more space to continue.",
                "Low Storage Availability"
            );
        } else {
            createOptionsDialog(
                "Action",
                Arrays.asList("Record Voice Over", "Record Voice Over With Music", "Select Music", "Silence", "Keep Original Audio"),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case 0:
                                Crashlytics.log(Log.INFO, TAG, "showSoundOptions - Record Voice Over - CurrentWorkItems: " + session.getCurrentWorkItems().size());
                                if (session.hasVideoCombined()) {
                                    session.setVoiceOverWithMusic(false);
                                    // Both voice-over options set the music flag in the session
                                    // and then open VoiceOverActivity with request code 1.
                                    startActivityForResult(VoiceOverActivity.class, 1);
                                } else {
                                    combine(new VideoProcessCallback() {
                                        @Override
                                        public void onProcessDone() {
                                            session.setVoiceOverWithMusic(false);
                                            startActivityForResult(VoiceOverActivity.class, 1);
                                        }
                                    });
                                }
                                break;
                            case 1:
                                Crashlytics.log(Log.INFO, TAG, "showSoundOptions - Record Voice Over With Music - CurrentWorkItems: " + session.getCurrentWorkItems().size());
                                if (session.hasVideoCombined()) {
                                    session.setVoiceOverWithMusic(true);
                                    startActivityForResult(VoiceOverActivity.class, 1);
                                } else {
                                    combine(new VideoProcessCallback() {
                                        @Override
                                        public void onProcessDone() {
                                            session.setVoiceOverWithMusic(true);
                                            startActivityForResult(VoiceOverActivity.class, 1);
                                        }
                                    });
                                }
                                break;
                            case 2:
                                Crashlytics.log(Log.INFO, TAG, "showSoundOptions - Select Music - CurrentWorkItems: " + session.getCurrentWorkItems().size());
                                if (session.hasVideoCombined()) {
                                    // Music choice opens the song list; the selection then goes
                                    // through combineAudio.
                                    showMusicOptions();
                                } else {
                                    combine(new VideoProcessCallback() {
                                        @Override
                                        public void onProcessDone() {
                                            showMusicOptions();
                                        }
                                    });
                                }
                                break;
                            case 3:
                                Crashlytics.log(Log.INFO, TAG, "showSoundOptions - Silence - CurrentWorkItems: " + session.getCurrentWorkItems().size());
                                if (session.hasVideoCombined()) {
                                    // Silence is added as a real audio track, not by removing the
                                    // sound.
                                    setSilentAudio();
                                } else {
                                    combine(new VideoProcessCallback() {
                                        @Override
                                        public void onProcessDone() {
                                            setSilentAudio();
                                        }
                                    });
                                }
                                break;

                            case 4:
                                Crashlytics.log(Log.INFO, TAG, "showSoundOptions - Original sound - CurrentWorkItems: " + session.getCurrentWorkItems().size());
                                if (session.hasVideoCombined()) {
                                    // Original audio keeps the combined file's own sound.
                                    keepOriginalAudio();
                                } else {
                                    combine(new VideoProcessCallback() {
                                        @Override
                                        public void onProcessDone() {
                                            keepOriginalAudio();
                                        }
                                    });
                                }
                                break;
                        }
                    }
                }
            ).show();
        }
    }

    /**
     * Creates a options dialog to set music to the video
     */
    private void showMusicOptions() {
        Crashlytics.log(Log.INFO, TAG, "showMusicOptions - CurrentWorkItems: " + session.getCurrentWorkItems().size());
        audioDialog = new AudioDialog(app, this, new AdapterView.OnItemClickListener() {
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                audioDialog.dismiss();
                Crashlytics.log(Log.INFO, TAG, "showMusicOptions - selected: " + position);
                int songRawResource = -1;
                switch (position) {
                    case 0: songRawResource = R.raw.successful_revolution; break;
                    case 1: songRawResource = R.raw.morning_moon;          break;
                    case 2: songRawResource = R.raw.platinum;              break;
                    case 3: songRawResource = R.raw.successful_team;       break;
                    case 4: songRawResource = R.raw.ambience;              break;
                    case 5: songRawResource = R.raw.sign_of_the_cross;     break;
                    case 6: songRawResource = R.raw.step_into_the_sunshine;
                }
                stopSound();
                final String filePath = app.getNewAudioFileName();
                try {
                    copyRAWtoSDCard(songRawResource, filePath);
                } catch (IOException e1) {
                    e1.printStackTrace();
                }

                combineAudio(true, false, new VideoProcessCallback() {
                    @Override
                    public void onProcessDone() {
                        hasAddedSound = true;
                        updateVideoButtons();
                        // When this sound choice was made from the export prompt, the stored
                        // export callback resumes the export.
                        if (exporting && processFinalSequencesCallback != null) {
                            processFinalSequencesCallback.onProcessDone();
                        }
                    }
                });
            }
        });
        audioDialog.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // Cancelling stops the preview and drops the dialog; during an export the sound
                // options reopen so the export still gets a sound choice.
                stopSound();
                audioDialog.dismiss();
                audioDialog = null;
                if(exporting)
                    showSoundOptions();
            }
        });
        audioDialog.show();
    }

    /**
     * Copies the bundled silent track to a new audio file and combines it like a music track,
     * resuming a waiting export on completion; a failed copy is only printed.
     */
    private void setSilentAudio() {
        Crashlytics.log(Log.INFO, TAG, "setSilentAudio - CurrentWorkItems: " + session.getCurrentWorkItems().size());
        final String filePath = app.getNewAudioFileName();
        try {
            copyRAWtoSDCard(R.raw.silent, filePath);
        } catch (IOException e1) {
            e1.printStackTrace();
        }
        combineAudio(true, false, new VideoProcessCallback() {
            @Override
            public void onProcessDone() {
                hasAddedSound = true;
                updateVideoButtons();
                if (exporting && processFinalSequencesCallback != null) {
                    processFinalSequencesCallback.onProcessDone();
                }
            }
        });
    }

    /**
     * Posted to the UI handler. The first non-informational work item is moved to a new
     * "with_audio" file, recorded as the combined video with audio, and the sequence list is
     * replaced by that one file. It relies on at least one work item, which the preceding combine
     * provides.
     */
    private void keepOriginalAudio() {
        Crashlytics.log(Log.INFO, TAG, "keepOriginalAudio - CurrentWorkItems: " + session.getCurrentWorkItems().size());
        uiHandler.post(new Runnable() {
            @Override
            public void run() {
                String destination = app.newFileName("with_audio", MediaHelpers.MEDIA_TYPE_VIDEO);
                Uri destinationUri = Uri.parse(destination);
                Helpers.moveFile(session.getCurrentWorkItemsNotInformational().get(0), destination);
                session.setVideoCombined(destination);
                session.setWithAudio(true);
                removeSequences();
                addSequence(destinationUri);
                hasAddedSound = true;
                updateVideoButtons();
                if (exporting && processFinalSequencesCallback != null) {
                    processFinalSequencesCallback.onProcessDone();
                }
            }
        });
    }

    /**
     * When exporting the video this will get called and based on options/flags show various dialogs for the end-user
     *
     * @param callback what will be called when dialogs and logic are finished
     */
    private void processFinalSequence(final VideoProcessCallback callback) {
        Crashlytics.log(Log.INFO, TAG, "processFinalSequence - CurrentWorkItems: " + session.getCurrentWorkItems().size());
        // The sequences are always combined first, so the export prompt and the music step work on
        // one file.
        combine(new VideoProcessCallback() {

            @Override
            public void onProcessDone() {
                // If sound was already chosen the prompt is skipped and export continues directly.
                if (hasAddedSound || session.isWithAudio()) {
                    continueExporting(callback);
                } else {
                    createOptionsDialog(
                        "EXPORT WITH",
                        Arrays.asList("MUSIC ONLY", "ORIGINAL AUDIO", "MORE SOUND OPTIONS"),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                switch (which) {
                                    case 0:
                                        // "MUSIC ONLY" leaves useOriginalAudio false, so
                                        // continueExporting adds the default track.
                                        useOriginalAudio = false;
                                        continueExporting(callback);
                                        break;
                                    case 1:
                                        useOriginalAudio = true;
                                        continueExporting(callback);
                                        break;
                                    case 2:
                                        // Show Sounds options
                                        processFinalSequencesCallback = callback;
                                        runOnUiThread(new Runnable() {
                                            @Override
                                            public void run() {
                                                showSoundOptions();
                                            }
                                        });
                                        break;
                                }
                            }
                        }
                    ).show();
                }
            }
        });
    }

    /**
     * Without audio, outside UnityWorks and without the original-audio choice, the default track
     * is copied and combined, and combineAudio receives the export callback. Otherwise the session
     * is marked as having audio and the callback runs at once; a copy failure shows an error and
     * the callback is not called.
     */
    private void continueExporting(final VideoProcessCallback callback) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (!session.isWithAudio() && !session.isUnityWorksVideo() && !useOriginalAudio) {
                    String filePath = app.getNewAudioFileName();
                    try {
                        copyRAWtoSDCard(R.raw.successful_revolution, filePath);
                        combineAudio(true, false, callback);
                    } catch (IOException e) {
                        showError(e.getMessage());
                    }
                } else {
                    session.setWithAudio(true);
                    callback.onProcessDone();
                }
                // Both flags are set on the UI thread as soon as a branch has been started.
                didExport = true;
                exporting = false;
            }
        });
    }

    @Override
    public void combineAudioDone() {
        if (exporting) {
            if (processFinalSequencesCallback != null) {
                processFinalSequencesCallback.onProcessDone();
                processFinalSequencesCallback = null;
            }
        }
    }

    /***
     * Shows an info message when there are no sequences to combine yet.
     */
    private boolean canCombine() {
        // Only non-informational items count as sequences here.
        if (session.getCurrentWorkItemsNotInformational().size() == 0) {
            showMessage("You need to take one or more sequences before select this option. Press video button to take a new sequence or press the PLUS button to get a video from your library.", "INFO");
            return false;
        }
        return true;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // The result is handled by the base class; this override only logs the work item count.
        super.onActivityResult(requestCode, resultCode, data);
        Log.d(TAG, "onActivityResult - current work items: " + session.getCurrentWorkItems().size());
    }

    /**
     * Shows the expanded dealer panel and hides the collapsed one; collapseDealerInfoAction does
     * the reverse.
     */
    public void expandDealerInfoAction(View target) {
        findViewById(R.id.frameDealerInfoExpanded).setVisibility(View.VISIBLE);
        findViewById(R.id.frameDealerInfoCollapsed).setVisibility(View.GONE);
    }

    public void collapseDealerInfoAction(View target) {
        findViewById(R.id.frameDealerInfoExpanded).setVisibility(View.GONE);
        findViewById(R.id.frameDealerInfoCollapsed).setVisibility(View.VISIBLE);
    }
}
