/*
 * Runs the second video step, where the user adds intro and outro sequences, previews the result
 * and combines the work items. It moves on to Step3Activity only once the session reports a
 * combined video. The views and thumb sizes set in onCreate are fields shared with base-class
 * helpers such as showIntroOutroOptions, combine and setThumb. onResume writes the session state
 * back onto the Combine button. goToNextScreen routes through nextAction, so both ways forward
 * apply the same combined-video check.
 */
package com.dormetia.activities.video;

import android.media.MediaPlayer;
import android.os.Bundle;
import android.util.Log;
import android.view.DragEvent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.Toast;
import android.widget.VideoView;

import com.dormetia.R;
import com.dormetia.helpers.Helpers;
import com.dormetia.helpers.StorageHelper;
import com.jaltelix.util.Crashlytics;

public class Step2Activity extends StepBaseActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		setContentView(R.layout.activity_step2);
		super.onCreate(savedInstanceState);

		mInflater = app.getLayoutInflater ();

		mVideoSequences = (LinearLayout) findViewById(R.id.videoSequences);

		//--- Button Intro
		mButtonIntro = (FrameLayout) findViewById(R.id.btnIntro);
		mButtonIntro.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				Crashlytics.log(Log.INFO, TAG, "Button intro");
				// Free space is measured on every tap rather than once, so a user who frees
				// storage can retry without leaving the screen; the intro and outro handlers
				// differ only in the pair passed to showIntroOutroOptions.
				long availFreeSize = StorageHelper.getFreeExternalMemory ();
				// require at least 50 MB of free storage
				if (availFreeSize < MINIMAL_ACCEPTABLE_STORAGE_AVAILABLE) {
					showMessage ("There's only " + StorageHelper.bytesToHuman (availFreeSize) + " available in file system. Please, release more space to be able to add more sequences.", "Low Storage Availability");
				} else {
					showIntroOutroOptions (8, 4);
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
					showIntroOutroOptions (9, 5);
				}
			}
		});

		//--- Button Review
		mButtonReview = (Button) findViewById(R.id.btnReview);
		// Review starts disabled and nothing in this class enables it; the handler still refuses
		// to play while mVideoUri is null.
		mButtonReview.setEnabled (false);
		mButtonReview.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				Crashlytics.log(Log.INFO, TAG, "Button review");
				if (mVideoUri == null) {
					Toast.makeText(getApplicationContext(), "No video to preview", Toast.LENGTH_SHORT).show();
					return;
				}
				try {
					// The same VideoView is reused on every tap: it is hidden, given fresh
					// listeners, shown, loaded and then started, so the URI is in place before
					// start() asks it to play.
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
							// touch handling still runs after playback is stopped.
							return false;
						}
					});
				} catch (Exception e) {
					// Any failure while setting up playback is only printed, and the preview keeps
					// whatever visibility it had reached.
					e.printStackTrace();
				}
			}
		});

		//--- Button Combine
		mButtonCombine = (Button) findViewById(R.id.btnCombine);
		mButtonCombine.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				Crashlytics.log(Log.INFO, TAG, "Button combine");
				// Combining is refused with a toast when the session holds no work items;
				// otherwise combine runs with a null argument.
				if (session.getCurrentWorkItems ().size () == 0) {
					Toast.makeText(getApplicationContext(), "No sequences to combine", Toast.LENGTH_SHORT).show();
					return;
				}
				combine (null);
			}
		});

		// Thumbnails are sized at 99 x 73 dp, converted to pixels with Helpers.dpToPixel before
		// any slot is reset.
		mThumbWidth = (int) Helpers.dpToPixel (this, 99);
		mThumbHeight = (int) Helpers.dpToPixel (this, 73);

		final LinearLayout rows = mVideoSequences;
		LinearLayout row;
		FrameLayout layout;
		int r, j;

		// Every slot is reset to an empty thumb; each child of mVideoSequences must be a
		// LinearLayout row whose children are FrameLayouts, or the casts throw ClassCastException.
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
					// The local state is the dragged view, hidden while the drag runs; on drop it
					// is shown again. Returning true from the start on keeps the drop coming here.
					view.setVisibility (View.VISIBLE);
				}
				return true;
			}
		});

		findViewById (R.id.btnCancel).setOnClickListener (new View.OnClickListener() {
			public void onClick (View v) {
				showCancelDialog ();
			}
		});
	}


	@Override
	protected void onResume() {
		super.onResume ();

		// Checked on every resume, so Combine is disabled and dimmed to half opacity whenever the
		// session already holds a combined video; this method never turns it back on.
		if (session.hasVideoCombined ()) {
			mButtonCombine.setEnabled (false);
			mButtonCombine.setAlpha (0.5f);
		}

		// When the app-wide cancel flag is set, the screen closes itself on resume, after the
		// button state has been applied.
		if (app.isCancel ()) {
			finish();
		}
	}


	@Override
	protected void goToNextScreen () {
		// Delegates to nextAction so this path gets the same combined-video check as the button.
		nextAction (null);
	}


	public void nextAction (View v) {
		Crashlytics.log(Log.INFO, TAG, "nextAction");
		if (session.hasVideoCombined ()) {
			// go to next screen
			session.setStepNumber (3);
			sessionManager.save (getApplicationContext (), session);
			app.showActivity (this, Step3Activity.class);
		} else {
			// Without a combined video, the session's continue-work flag is cleared and the user
			// is told to press COMBINE; no navigation happens.
			session.setContinueWorkInProgress (false);
			showAlert ("Please, review your sequences and press COMBINE button before go to the next step.");
		}
	}

}
