/*
 * Plays a video from the "url" intent extra with a MediaController. A spinner shows until the
 * first frame renders, and touch-downs toggle a close button. Time is measured from the first
 * rendered frame to finish. When both that start time and a positive "tutorial_id" extra exist,
 * the elapsed seconds are saved as a TutorialMetric for the session user.
 */
package com.dormetia.activities.video;

import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageButton;
import android.widget.MediaController;
import android.widget.ProgressBar;

import com.dormetia.R;
import com.dormetia.activities.common.BaseActivity;
import com.dormetia.db.TutorialMetric;
import com.dormetia.db.TutorialMetricDaoImpl;

import java.util.Date;

public class VideoPlayerActivity extends BaseActivity {
	
	/**
	 * Set only when the first frame renders. While it is null, finish saves no metric.
	 */
	private Date startedPlaying;
	private int tutorialId;
	private ImageButton buttonClose;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_video_player);
		
		buttonClose = (ImageButton)findViewById(R.id.button_close);
		final ProgressBar progressBar = (ProgressBar)findViewById(R.id.progressbar);
		
		String link = getIntent().getStringExtra("url");
		// A missing extra gives 0, which fails the tutorialId > 0 check in finish, so no metric is
		// saved.
		tutorialId = getIntent().getIntExtra("tutorial_id", 0);
		
		final AOVVideoView videoView = (AOVVideoView)findViewById(R.id.videoView);
		MediaController controller = new MediaController(this);
		controller.setAnchorView(videoView);
		controller.setMediaPlayer(videoView);
		videoView.setMediaController(controller);
		
		videoView.setVideoURI(Uri.parse(link));
		videoView.setOnInfoListener(new MediaPlayer.OnInfoListener() {
			
			@Override
			public boolean onInfo(MediaPlayer mp, int what, int extra) {
				Log.d(TAG, String.format("what: %d, extra: %d", what, extra));
				// At the first rendered frame the close button and spinner go away and timing
				// starts. Returning true marks this info event as handled. Other info codes return
				// false.
				if (what == MediaPlayer.MEDIA_INFO_VIDEO_RENDERING_START) {
					buttonClose.setVisibility(View.INVISIBLE);
					progressBar.setVisibility(View.GONE);
					startedPlaying = new Date();
					return true;
				}
				return false;
			}
		});
		videoView.setTouchListener(new View.OnTouchListener() {
			
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				if ((event.getAction() == MotionEvent.ACTION_DOWN)) {
					// Only ACTION_DOWN toggles, so one tap flips the button once rather than once
					// per move or up event. Returning false lets the touch still reach the view's
					// own handling.
					buttonClose.setVisibility(buttonClose.getVisibility() == View.INVISIBLE ? View.VISIBLE : View.INVISIBLE );
				}
				return false;
			}
		});
		
		videoView.start();
	}

	@Override
	public void finish() {
		// Integer division drops the remainder. For example, 95,400 ms elapsed is saved as 95
		// seconds.
		if( startedPlaying != null && tutorialId > 0 ){
			Date endedPlaying = new Date();
			long diff = endedPlaying.getTime() - startedPlaying.getTime();
			//convert to seconds
			diff = diff / 1000;
			TutorialMetric metric = new TutorialMetric();
			metric.setTutorialId(tutorialId);
			metric.setUserId(session.getUser().getId());
			metric.setHowLong((int)diff);
			metric.setDateWhen(new Date());
			TutorialMetricDaoImpl dao = new TutorialMetricDaoImpl();
			dao.save(metric);
		}
		super.finish();
	}
	
	/**
	 * Click handler for the close button. It goes through finish so the viewing time is recorded.
	 */
	public void closeAction(View v) {
		finish();
	}

}
