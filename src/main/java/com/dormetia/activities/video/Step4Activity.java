/*
 * Final step of video production, where the user previews the video at mVideoUri, opens photos,
 * picks intro/outro options and exports. Export asks for confirmation, shows a progress dialog and
 * runs prepareUpload on an AsyncTask background thread. An app-wide exported flag locks the
 * screen. onResume reapplies that lock through setExported, and finish clears the flag so the next
 * production starts unlocked.
 */
package com.dormetia.activities.video;

import android.content.DialogInterface;
import android.media.MediaPlayer;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.DragEvent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.Toast;
import android.widget.VideoView;

import com.dormetia.R;
import com.dormetia.activities.apps.PhotosActivity;
import com.dormetia.helpers.Helpers;
import com.jaltelix.util.Crashlytics;

public class Step4Activity extends StepBaseActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// The layout is set before super.onCreate, so any view lookup made during the base
		// onCreate already finds this screen's views.
		setContentView(R.layout.activity_step4);
		super.onCreate(savedInstanceState);
		
		checkBoxWatermark = (CheckBox)findViewById(R.id.checkbox_watermark);
		
		mInflater = app.getLayoutInflater();
		mVideoSequences = (LinearLayout)findViewById(R.id.videoSequences);
		
		mButtonIntro = (FrameLayout)findViewById(R.id.btnIntro);
		mButtonIntro.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				Crashlytics.log(Log.INFO, TAG, "Button intro");
				showIntroOutroOptions(8, 4);
			}
		});
		mButtonOutro = (FrameLayout)findViewById(R.id.btnOutro);
		mButtonOutro.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				Crashlytics.log(Log.INFO, TAG, "Button outro");
				showIntroOutroOptions(9, 5);
			}
		});
		
		mButtonReview = (Button)findViewById(R.id.btnReview);
		mButtonReview.setEnabled(false);
		mButtonReview.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				Crashlytics.log(Log.INFO, TAG, "Button review");
				// With no video URI there is nothing to play, so only a toast is shown.
				if (mVideoUri == null) {
					Toast.makeText(getApplicationContext(), "No video to preview", Toast.LENGTH_SHORT).show();
				} else {
					try {
						// Each click looks up the VideoView again and sets new listeners,
						// replacing those from the previous click. The view stays hidden until the
						// listeners are attached and is shown just before the URI is set and
						// playback starts.
						final VideoView mVideoView = (VideoView)findViewById(R.id.videoView);
						mVideoView.setVisibility(View.INVISIBLE);
						mVideoView.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
							
							@Override
							public void onCompletion(MediaPlayer mp) {
								// When playback ends the player is hidden again, so the screen
								// returns to its normal layout.
								mVideoView.setVisibility(View.INVISIBLE);
							}
						});
						mVideoView.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {

							@Override
							public void onPrepared(MediaPlayer mp) {
								//Grab first frame (void black)
								mp.seekTo(1);
							}
						});
						mVideoView.setVisibility(View.VISIBLE);
						mVideoView.setVideoURI(mVideoUri);
						mVideoView.start();
						mVideoView.setOnTouchListener(new View.OnTouchListener() {
							
							@Override
							public boolean onTouch(View v, MotionEvent event) {
								//Touching the video stops playback and hides it
								mVideoView.stopPlayback();
								mVideoView.setVisibility(View.INVISIBLE);
								// Returning false lets the touch carry on to any other handler on
								// the view.
								return false;
							}
						});
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
			}
		});
		mButtonPictures = (Button)findViewById(R.id.btnPictures);
		// Pictures is enabled only when a stock item is in the session. Even then, a click needs a
		// combined video URI, or it only shows a toast.
		if (session.getCurrentStockItem() == null) {
			mButtonPictures.setEnabled(false);
		} else {
			mButtonPictures.setEnabled(true);
		}
		mButtonPictures.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				Crashlytics.log(Log.INFO, TAG, "Button pictures");
				if (session.getVideoCombinedUri() == null) {
					Toast.makeText(getApplicationContext(), "Combine video first", Toast.LENGTH_SHORT).show();
				} else {
					app.showModalActivity(Step4Activity.this, PhotosActivity.class);
				}
			}
		});
		
		mButtonUpload = (Button) findViewById(R.id.right_button);
        mButtonUpload.setOnClickListener(new View.OnClickListener() {
 			
 			@Override
 			public void onClick(View v) {
 				Crashlytics.log(Log.INFO, TAG, "Button upload");
 				
 				// "Yes" shows the progress dialog on the UI thread first, then moves prepareUpload
 				// off the main thread, so the dialog is visible while it runs. "No" only dismisses
 				// the dialog.
 				createDialog("Alert", "This action will prepare the video to upload. Are you sure you're ready to export?", "Yes", "No", new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						showProgressDialog("Preparing video...");
						Crashlytics.log(Log.INFO, TAG, "Button upload yes");
						new AsyncTask<Void, Void, Void>() {
			 				@Override
							protected Void doInBackground(Void... params) {
			 					prepareUpload();
								return null;
			 				}
			 			}.execute();
					}
 				}, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						Crashlytics.log(Log.INFO, TAG, "Button upload no");
						dialog.dismiss();
					}
 				}).show();
 			}
 		});
		
		mThumbWidth = (int)Helpers.dpToPixel(this, 99);
		mThumbHeight = (int)Helpers.dpToPixel(this, 73);
		
		//Init thumbnails view
		for (int i = 0; i < mVideoSequences.getChildCount(); i++) {
			LinearLayout row = (LinearLayout)mVideoSequences.getChildAt(i);
			for (int j = 0; j < row.getChildCount(); j++) {
				FrameLayout frame = (FrameLayout)row.getChildAt(j);
				setThumb(frame, null, null);
			}
		}
		
		FrameLayout videoPL = (FrameLayout)findViewById(R.id.videoProductionLayout);
		
		videoPL.setOnDragListener(new View.OnDragListener() {
			
			@Override
			public boolean onDrag(View v, DragEvent event) {
				final int action = event.getAction();
				switch(action) {
					case DragEvent.ACTION_DROP:
						// The dragged view travels as the drag's local state. A drop over the
						// production layout makes it visible again.
						View view = (View)event.getLocalState();
						view.setVisibility(View.VISIBLE);
						break;
					default:
						break;
				}
				return false;
			}
		});
		
		findViewById(R.id.btnCancel).setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				showCancelDialog();
			}
		});
		
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		// Returning from another screen after export reapplies the lock, because the flag lives on
		// app rather than on this activity.
		if( app.isExported() ){
			setExported();
		}
	}
	
	@Override
	protected void setExported() {
		// Photos are disabled and dimmed to half opacity, intro and outro are disabled and removed
		// from the layout, and upload is disabled. Review is left untouched.
		app.setExported(true);
		mButtonPictures.setEnabled(false);
		mButtonPictures.setAlpha(.5f);
		mButtonIntro.setEnabled(false);
		mButtonIntro.setVisibility(View.GONE);
		mButtonOutro.setEnabled(false);
		mButtonOutro.setVisibility(View.GONE);
		mButtonUpload.setEnabled(false);
	}
	
	@Override
	public void finish() {
		// Clearing the flag here means leaving the screen ends the exported lock for the next
		// production.
		app.setExported(false);
		super.finish();
	}

}
