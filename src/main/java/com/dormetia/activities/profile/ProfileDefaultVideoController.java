/*
 * Drives the default profile video section on the profile screen. It shows a cached frame of the
 * user's current default video and plays the remote video when the frame is tapped. It also offers
 * to shoot a new video or pick one from the gallery. A returned video is moved into the profile
 * directory as default_intro.mp4. ProfileActivity then checks that file with hasVideoToUpload and
 * getVideoFile when saving. init must run after the activity's layout is set, because every method
 * looks up views by id.
 */
package com.dormetia.activities.profile;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.media.MediaPlayer;
import android.net.Uri;
import android.provider.MediaStore;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.VideoView;

import com.dormetia.App;
import com.dormetia.R;
import com.dormetia.activities.opencamera.AOVOpenCameraV2;
import com.dormetia.helpers.Helpers;
import com.dormetia.helpers.MediaHelpers;
import com.dormetia.support.User;
import com.jaltelix.cache.FileCache;
import com.jaltelix.dialog.AlertDialogUtils;

import java.io.File;
import java.util.Arrays;
import java.util.Timer;
import java.util.TimerTask;

public class ProfileDefaultVideoController {

	private static final String TAG = "ProfileDefaultVideoController";
	private final Activity activity;
	private final User user;

	/**
	 * Blocks a second playback while one is showing. After playback ends it is cleared on a Timer
	 * thread 500 ms later, so a tap that lands during the dismiss does not restart the video.
	 */
	private boolean showingVideo = false;
	/**
	 * Set only by saveProfileVideo. It stays null until a video is returned, which makes
	 * hasVideoToUpload false.
	 */
	private File videoFile;

	public ProfileDefaultVideoController(Activity activity, User user) {
		this.activity = activity;
		this.user = user;
	}

	public void init() {

		final View layoutVideoFrame = activity.findViewById(R.id.layoutVideoFrame);
		final ImageView imageVideoFrame = (ImageView) activity.findViewById(R.id.imageVideoFrame);
		final ProgressBar progressBar = (ProgressBar) activity.findViewById(R.id.progressBar);

		// Preview/Video
		if(user.hasDefaultVideo()) {

			layoutVideoFrame.setVisibility(View.VISIBLE);

			Bitmap bm = user.getDefaultVideoFrame(new FileCache.FileCacheCallback() {
				@Override
				public void onDownloadDone(String filename, Bitmap bitmap) {
					progressBar.setVisibility(View.GONE);
					imageVideoFrame.setImageBitmap(bitmap);
				}
			});

			// A non-null bitmap means the frame was already cached, so the spinner is hidden.
			// Otherwise the spinner shows until the download callback sets the frame.
			progressBar.setVisibility(bm == null ? View.VISIBLE : View.GONE);
			imageVideoFrame.setImageBitmap(bm);

		} else {
			layoutVideoFrame.setVisibility(View.GONE);
		}

		layoutVideoFrame.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {

				if(!showingVideo) {
					showDefaultVideoAction();
				}
			}
		});

		activity.findViewById(R.id.button_default_video).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				setupDefaultVideoAction();
			}
		});

	}

	/*
	 * Set Default Video Button: lets the user shoot a video or pick one from the gallery.
	 */
	private void setupDefaultVideoAction() {

		AlertDialogUtils.showOptionsDialog(
				activity,
				"Choose an option",
				Arrays.asList("Shoot a video", "Get from gallery"),
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						if (which == 0) {

							AOVOpenCameraV2.captureVideo(activity,
									0,
									2,
									null);

						} else {
							Intent intent = new Intent(Intent.ACTION_PICK,
									android.provider.MediaStore.Video.Media.EXTERNAL_CONTENT_URI);
							intent.setType("video/*");

							// Code 7 is the one ProfileActivity.onActivityResult passes to
							// saveProfileVideo.
							activity.startActivityForResult(intent, 7);
						}
					}
				});
	}

	/*
	 * Preview Default Video Clip (Video frame)
	 */
	private void showDefaultVideoAction() {
		try {
			final View videoViewFrame = activity.findViewById(R.id.videoViewFrame);
			videoViewFrame.setVisibility(View.VISIBLE);

			final VideoView mVideoView = (VideoView) activity.findViewById(R.id.videoView);
			mVideoView.setVisibility(View.INVISIBLE);

			mVideoView.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
				@Override
				public void onCompletion(MediaPlayer mp) {
					mVideoView.setVisibility(View.GONE);
					videoViewFrame.setVisibility(View.GONE);

					onShowVideoDone();
				}
			});
			mVideoView.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
				@Override
				public void onPrepared(MediaPlayer mp) {
					// Seeks to 1 ms once the player is prepared.
					mp.seekTo(1);
				}
			});
			mVideoView.setVisibility(View.VISIBLE);
			// Plays from the user's remote default video URL, not from a newly picked local file.
			mVideoView.setVideoURI(Uri.parse(user.getDefaultVideoUrl()));
			mVideoView.start();

			showingVideo = true;

			// stop playback and dismiss on touch
			mVideoView.setOnTouchListener(new View.OnTouchListener() {
				@Override
				public boolean onTouch(View v, MotionEvent event) {

					mVideoView.stopPlayback();
					mVideoView.setVisibility(View.GONE);
					videoViewFrame.setVisibility(View.GONE);

					onShowVideoDone();

					// Returns false, so the touch is not consumed after playback stops.
					return false;
				}
			});

		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	private void onShowVideoDone() {
		new Timer().schedule(
				new TimerTask() {
					@Override
					public void run() {
						showingVideo = false;
					}
				},
				500
		);
	}

	public void saveProfileVideo(Intent data) {
		final View layoutVideoFrame = activity.findViewById(R.id.layoutVideoFrame);
		final ImageView imageVideoFrame = (ImageView) activity.findViewById(R.id.imageVideoFrame);
		final ProgressBar progressBar = (ProgressBar) activity.findViewById(R.id.progressBar);

		String iPath = Helpers.getFilePath(data.getData(), activity);
		String oPath = App.getInstance().getProfileDir() + "default_intro.mp4";

		// Assigned before the move, so if the move fails hasVideoToUpload depends on whether a
		// file still exists at this path.
		videoFile = new File(oPath);

		// Any earlier default_intro.mp4 is removed first so the moved file replaces it.
		if(videoFile.exists())
			videoFile.delete();

		if(Helpers.moveFile(iPath, oPath)) {

			// Set the preview...
			Bitmap bm = MediaHelpers.getVideoMiniThumbnail(Uri.parse(oPath), activity);
			Log.d(TAG, "Profile video w: " + bm.getWidth() + ", h: " + bm.getHeight());

			layoutVideoFrame.setVisibility(View.VISIBLE);
			progressBar.setVisibility(View.GONE);
			imageVideoFrame.setImageBitmap(bm);

			// The local path is recorded only when the move succeeds, together with the new
			// preview frame.
			user.setDefaultVideoLocalPath(oPath);
		}
	}

	public boolean hasVideoToUpload() {
		// True only while the moved file is still on disk, so a file deleted after the move is not
		// uploaded.
		return videoFile != null && videoFile.exists();
	}

	public File getVideoFile() {
		return videoFile;
	}
}
