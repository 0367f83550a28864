/*
 * Runs the third video step, where the user picks the soundtrack for the combined video: a
 * voice-over with or without music, a bundled music track, silence, or the original audio. The
 * Sound button checks for a combined video and enough storage, then opens an options dialog. Each
 * choice either starts VoiceOverActivity, copies a raw track to a new audio file and calls
 * combineAudio, or moves the first work item to a with_audio file. The audioDialog field is shared
 * by the music picker's listeners and by handleMessage, which plays preview tracks on message 1005
 * and notifies the dialog on 1006. Moving on to Step4Activity requires the session to be marked
 * with audio.
 */
package com.dormetia.activities.video;

import android.content.DialogInterface;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.os.Message;
import android.util.Log;
import android.view.DragEvent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.Toast;
import android.widget.VideoView;

import com.dormetia.R;
import com.dormetia.activities.apps.VoiceOverActivity;
import com.dormetia.dialog.AudioDialog;
import com.dormetia.helpers.Helpers;
import com.dormetia.helpers.MediaHelpers;
import com.dormetia.helpers.StorageHelper;
import com.jaltelix.util.Crashlytics;

import java.io.File;
import java.io.IOException;
import java.util.Arrays;

public class Step3Activity extends StepBaseActivity {

	/**
	 * Music picker for the Select Music option: it is created anew each time that option is
	 * chosen, set to null by its Cancel button, and checked for null before handleMessage forwards
	 * a stop notice to it.
	 */
	private AudioDialog audioDialog;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		setContentView(R.layout.activity_step3);
		super.onCreate(savedInstanceState);

		mInflater = app.getLayoutInflater ();

		mVideoSequences = (LinearLayout) findViewById(R.id.videoSequences);

		//--- Button Intro
		mButtonIntro = (FrameLayout) findViewById(R.id.btnIntro);
		mButtonIntro.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				Crashlytics.log(Log.INFO, TAG, "Button intro");
				// Same storage gate as in the intro handler of the previous step; the intro and
				// outro handlers differ only in the pair passed to showIntroOutroOptions.
				long availFreeSize = StorageHelper.getFreeExternalMemory ();
				// require at least 50 MB of free storage
				if (availFreeSize < MINIMAL_ACCEPTABLE_STORAGE_AVAILABLE) {
					showMessage ("There's only " + StorageHelper.bytesToHuman (availFreeSize) + " available in file system. Please, release more space to be able to add more sequences.", "Low Storage Availability");
				} else {
					showIntroOutroOptions(8, 4);
				}
			}
		});

		//--- Button Outro
		mButtonOutro = (FrameLayout) findViewById(R.id.btnOutro);
		mButtonOutro.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				Crashlytics.log(Log.INFO, TAG, "Button outro");
				long availFreeSize = StorageHelper.getFreeExternalMemory ();
				// require at least 50 MB of free storage
				if (availFreeSize < MINIMAL_ACCEPTABLE_STORAGE_AVAILABLE) {
					showMessage ("There's only " + StorageHelper.bytesToHuman (availFreeSize) + " available in file system. Please, release more space to be able to add more sequences.", "Low Storage Availability");
				} else {
					showIntroOutroOptions(9, 5);
				}
			}
		});

		//--- Button Review
		mButtonReview = (Button) findViewById(R.id.btnReview);
		// Review starts disabled and nothing in this class enables it; the handler below still
		// refuses to play while mVideoUri is null.
		mButtonReview.setEnabled (false);
		mButtonReview.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				Crashlytics.log(Log.INFO, TAG, "Button review");
				if (mVideoUri == null) {
					Toast.makeText(getApplicationContext(), "No video to preview", Toast.LENGTH_SHORT).show();
					return;
				}
				try {
					// The VideoView is hidden, given new listeners, shown, loaded and then
					// started, so the URI is set before start() asks it to play.
					final VideoView mVideoView = (VideoView) findViewById (R.id.videoView);
					mVideoView.setVisibility (View.INVISIBLE);
					mVideoView.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
						@Override
						public void onCompletion(MediaPlayer mp) {
							// after the video finishes playing, go back to the current activity
							mVideoView.setVisibility (View.INVISIBLE);
						}
					});
					mVideoView.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
						@Override
						public void onPrepared(MediaPlayer mp) {
							// When preparation finishes, the player is moved to the 1 ms position.
							mp.seekTo (1);
						}
					});
					mVideoView.setVisibility (View.VISIBLE);
					mVideoView.setVideoURI (mVideoUri);
					mVideoView.start();

					mVideoView.setOnTouchListener(new View.OnTouchListener() {
						@Override
						public boolean onTouch(View v, MotionEvent event) {
							// stop the preview on touch and go back to the current activity
							mVideoView.stopPlayback ();
							mVideoView.setVisibility (View.INVISIBLE);
							// Returning false leaves the touch unconsumed, so the VideoView's own
							// touch handling still runs after playback stops.
							return false;
						}
					});
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		});


		//--- Button Audio
		mButtonAudio = (Button) findViewById(R.id.btnAudio);
		mButtonAudio.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick (View view) {
				Crashlytics.log(Log.INFO, TAG, "Button audio");
				// Audio can only be chosen once the session has a combined video path; the
				// voice-over options check hasVideoCombined again before starting.
				if (session.getVideoCombinedUri () == null) {
					Toast.makeText (getApplicationContext (), "Combine video first", Toast.LENGTH_SHORT).show ();
					return;
				}
				File videoCombined = new File (session.getVideoCombinedUri ());
				Log.d (TAG, "File size: " + videoCombined.length ());
				// require twice the size of the combined video
				long requiredSize = 0L;
				requiredSize += videoCombined.length ();
				// Required space is twice the combined file's length, e.g. a 120 MB video needs
				// 240 MB free; File.length() returns 0 for a missing file, which makes the
				// requirement 0 so the check passes.
				requiredSize *= 2;
				long availFreeSize = StorageHelper.getFreeExternalMemory ();
				if (availFreeSize < requiredSize) {
					showMessage ("There's only " + StorageHelper.bytesToHuman (availFreeSize) + " available in file system. Please, release more space to continue.", "Low Storage Availability");
					return;
				}

				// The index passed to the click listener follows this list order: 0 voice over, 1
				// voice over with music, 2 music picker, 3 silence, 4 keep original audio.
				createOptionsDialog ("Action", Arrays.asList ("Record Voice Over", "Record Voice Over With Music", "Select Music", "Silence", "Keep Original Audio"),
						//-- OnClick
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick (DialogInterface dialog, int which) {
								String filePath;
								switch (which) {
									case 0:
										// The two voice-over options differ only in the
										// voiceOverWithMusic flag written to the session before
										// VoiceOverActivity is started with request code 1;
										// without a combined video, message 1000 is dispatched
										// with the combine-first alert instead.
										if (session.hasVideoCombined () ) {
											session.setVoiceOverWithMusic (false);
											// Call Activity for Result
											startActivityForResult (VoiceOverActivity.class, 1);
										} else {
											app.dispatchMessage (1000, getResourceString (R.string.alert_first_combine_videos));
										}
										break;
									case 1:
										if (session.hasVideoCombined () ) {
											session.setVoiceOverWithMusic (true);
											startActivityForResult (VoiceOverActivity.class, 1);
										} else {
											app.dispatchMessage (1000, getResourceString (R.string.alert_first_combine_videos));
										}
										break;
									case 2:
										// Picker positions 0 to 6 map to the bundled raw tracks in
										// the same order as the preview table in handleMessage;
										// any other position leaves selectedAudio at -1.
										audioDialog = new AudioDialog (app, Step3Activity.this, new AdapterView.OnItemClickListener () {
											public void onItemClick (AdapterView<?> parent, View view, int position, long id) {
												int selectedAudio = -1;
												audioDialog.dismiss ();
												switch (position) {
													case 0:
														selectedAudio = R.raw.successful_revolution;
														break;
													case 1:
														selectedAudio = R.raw.morning_moon;
														break;
													case 2:
														selectedAudio = R.raw.platinum;
														break;
													case 3:
														selectedAudio = R.raw.successful_team;
														break;
													case 4:
														selectedAudio = R.raw.ambience;
														break;
													case 5:
														selectedAudio = R.raw.sign_of_the_cross;
														break;
													case 6:
														selectedAudio = R.raw.step_into_the_sunshine;
														break;
												}

												// Any preview started through message 1005 is
												// stopped before the chosen track is copied.
												stopSound ();

												// The selected track is copied to a fresh path from
												// getNewAudioFileName; if the copy throws, the error
												// is only printed and combineAudio still runs.
												String copiedFilePath = app.getNewAudioFileName ();
												try {
													copyRAWtoSDCard (selectedAudio, copiedFilePath);
												} catch (IOException ioe) {
													ioe.printStackTrace ();
												}
												combineAudio (true, false);
											}
										});
										audioDialog.setNegativeButton (R.string.cancel, new DialogInterface.OnClickListener () {
											@Override
											public void onClick (DialogInterface dialog, int which) {
												stopSound ();
												audioDialog.dismiss ();
												// Cancel stops the preview and clears the field, so
												// later 1006 messages are not forwarded to this
												// dismissed dialog.
												audioDialog = null;
											}
										});
										audioDialog.show ();
										break;
									case 3:
										// Silence takes the same path as a music choice, copying
										// the raw silent track to a new audio file before
										// combineAudio; a failed copy is printed and the combine
										// still runs.
										filePath = app.getNewAudioFileName ();
										try {
											copyRAWtoSDCard (R.raw.silent, filePath);
										} catch (IOException ioe) {
											ioe.printStackTrace ();
										}
										combineAudio (true, false);
										break;
									case 4:
										// Keeping the original audio skips combineAudio entirely;
										// the work is posted to uiHandler, which disables the
										// Sound button and turns the first work item into the
										// with-audio result.
										uiHandler.post (new Runnable() {
											@Override
											public void run() {
												String filePath = app.newFileName ("with_audio", MediaHelpers.MEDIA_TYPE_VIDEO);
												Uri addingUri = Uri.parse (filePath);
												mButtonAudio.setEnabled (false);
												mButtonAudio.setAlpha (0.5f);
												// The first work item is moved to the new with_audio
												// path, which becomes the session's combined video;
												// setting withAudio is what lets nextAction proceed
												// to step 4.
												Helpers.moveFile (session.getCurrentWorkItems ().get (0), filePath);
												session.setVideoCombined (filePath);
												session.setWithAudio (true);
												// The sequence list is cleared and rebuilt with only
												// the moved file, its Uri parsed from the same path
												// string.
												removeSequences ();
												addSequence (addingUri);
											}
										});
										break;
								}
							}
						}).show ();
			}
		});

		mThumbWidth = (int) Helpers.dpToPixel (this, 99);
		mThumbHeight = (int) Helpers.dpToPixel (this, 73);

		final LinearLayout rows = mVideoSequences;
		LinearLayout row;
		FrameLayout layout;
		int r, j;

		// Every slot is reset to an empty thumb; the children must be LinearLayout rows of
		// FrameLayouts, or the casts throw ClassCastException.
		for (r = 0; r < rows.getChildCount (); r++) {
			row = (LinearLayout) rows.getChildAt (r);
			for (j = 0; j < row.getChildCount (); j++) {
				layout = (FrameLayout) row.getChildAt (j);
				setThumb (layout, null, null);
			}
		}

		final FrameLayout frameLayout = (FrameLayout) findViewById (R.id.videoProductionLayout);
		frameLayout.setOnDragListener(new View.OnDragListener () {
			public boolean onDrag (View v, DragEvent event) {
				if (event.getAction () == DragEvent.ACTION_DROP) {
					// Restore the visibility of the dragged view
					View view = (View) event.getLocalState ();
					view.setVisibility (View.VISIBLE);
				}
				return false;
			}
		});

		findViewById (R.id.btnCancel).setOnClickListener (new View.OnClickListener () {
			public void onClick (View v) {
				showCancelDialog ();
			}
		});
	}

	@Override
	protected void onResume() {
		super.onResume ();
		// Checked on every resume, so the Sound button is disabled and dimmed once the session has
		// audio; this method never re-enables it.
		if (session.isWithAudio ()) {
			mButtonAudio.setEnabled (false);
			mButtonAudio.setAlpha (0.5f);
		}

		// When the app-wide cancel flag is set, the screen closes after the button state is
		// applied.
		if (app.isCancel ()) {
			finish();
		}
	}


	@Override
	protected void goToNextScreen () {
		// Delegates to nextAction so this path gets the same with-audio check as the button.
		nextAction (null);
	}


	public void nextAction (View v) {
		Crashlytics.log(Log.INFO, TAG, "nextAction");
		if (session.isWithAudio ()) {
			// go to next screen
			session.setStepNumber (4);
			sessionManager.save (getApplicationContext (), session);
			app.showActivity (this, Step4Activity.class);
		} else {
			// Without audio, the continue-work flag is cleared and the user is sent back to the
			// SOUND button; the screen stays put.
			session.setContinueWorkInProgress (false);
			showAlert ("Please, press SOUND button to choose the audio before go to the next step.");
		}
	}


	@Override
	public boolean handleMessage (Message msg) {
		// This -1 is what reaches playSound when the position in message 1005 is outside 0 to 6.
		int audioResId = -1;
		switch (msg.what) {
			case 1005:
				// play the audio chosen in the dialog
				int position = (int) msg.obj;
				switch (position) {
					case 0:
						audioResId = R.raw.successful_revolution;
						break;
					case 1:
						audioResId = R.raw.morning_moon;
						break;
					case 2:
						audioResId = R.raw.platinum;
						break;
					case 3:
						audioResId = R.raw.successful_team;
						break;
					case 4:
						audioResId = R.raw.ambience;
						break;
					case 5:
						audioResId = R.raw.sign_of_the_cross;
						break;
					case 6:
						audioResId = R.raw.step_into_the_sunshine;
						break;
				}
				playSound (audioResId);
				return true;
			case 1006:
				// audio playback stopped
				if (audioDialog != null) {
					audioDialog.onAudioStopped ();
				}
				return true;
			default:
				// Any other message code goes to the base handler.
				return super.handleMessage (msg);
		}
	}
}
