/*
 * Runs the video-production step: clips from the camera, the device library or a downloaded custom
 * library become thumbnail frames in a grid and file paths in the shared session. Those clips are
 * merged with ffmpeg into one video, given a sound track, then packed with the pictures into a
 * tar.bz2 archive and a JSON descriptor that is either uploaded or handed to a summary dialog.
 * Clips arrive through onActivityResult or the download listeners and pass through
 * handlePickedVideo or addSequence into the session list, while updateUI and addThumb build the
 * matching frame in mLayoutSequences. The isInformationalVideo field is shared state: it is set
 * before an informational clip is added and cleared on the UI thread once that clip's frame is
 * built. Long work runs on app.getJobHandler() and view changes are posted back through uiHandler
 * or runOnUiThread. prepareUpload refuses to run until a combined video with audio exists in the
 * session.
 */
package com.dormetia.activities.video;

import android.content.ClipData;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.media.MediaPlayer;
import android.media.MediaScannerConnection;
import android.media.ThumbnailUtils;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.provider.MediaStore;
import android.util.Log;
import android.view.DragEvent;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.VideoView;

import com.dormetia.App;
import com.dormetia.R;
import com.dormetia.activities.apps.v360.View360Activity;
import com.dormetia.activities.common.BaseActivity;
import com.dormetia.activities.opencamera.AOVOpenCameraV2;
import com.dormetia.dialog.CustomVideoLibraryDialog;
import com.dormetia.dialog.ExportSummaryAlertDialog;
import com.dormetia.dialog.OrientationDialog;
import com.dormetia.helpers.Connectivity;
import com.dormetia.helpers.Helpers;
import com.dormetia.helpers.MediaHelpers;
import com.dormetia.helpers.ProgressHttpEntityWrapper;
import com.dormetia.helpers.StorageHelper;
import com.dormetia.helpers.Utils;
import com.dormetia.inventory.InventoryController;
import com.dormetia.logic.CRM;
import com.dormetia.logic.PhotoItem;
import com.dormetia.logic.RepairItem;
import com.dormetia.logic.Session;
import com.dormetia.logic.Silhouette;
import com.dormetia.logic.StockItem;
import com.dormetia.network.RestUtils;
import com.dormetia.share.Share;
import com.dormetia.share.ShareController;
import com.dormetia.support.AOVFile;
import com.dormetia.support.MediaMetadata;
import com.dormetia.support.VideoIntroOutro;
import com.dormetia.support.View360Manager;
import com.jaltelix.logger.Logger;
import com.jaltelix.util.Crashlytics;
import com.chilkatsoft.CkTar;
import com.netcompss.ffmpeg4android.GeneralUtils;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.LinkedList;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

import javax.annotation.Nonnull;

import org.apache.http.entity.StringEntity;
import org.apache.http.entity.mime.MultipartEntityBuilder;
import org.apache.http.entity.mime.content.FileBody;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Base screen for the video steps. cancelButton, mButtonAudio and mButtonCombine are never
 * assigned in this class and are touched only behind null checks, while updateVideoButtons,
 * combineAudioDone, setExported and showOrientationWarning are hooks whose bodies here do nothing
 * or return the default.
 */
public class StepBaseActivity extends BaseActivity {

	static {
		// Load the Chilkat dynamic library (DLL)
		System.loadLibrary("chilkat");
	}

	/**
	 * Holds the portrait warning while it is showing. onConfigurationChanged dismisses it and sets
	 * it to null, then builds a new one only when the new orientation is portrait.
	 */
	protected OrientationDialog orientationDialog;

	/**
	 * Only cancelButton, mButtonAudio and mButtonCombine are read in this class, and each read
	 * checks for null first.
	 */
	protected Button cancelButton, mButtonAudio, mButtonPictures, mButtonUpload, mButtonCombine, mButtonLibrary;
	protected ImageButton mButtonShot;
	protected CheckBox checkBoxWatermark;
	/**
	 * Containers for the intro and outro thumbnails. handleEditSequences treats a child count
	 * above two as "a clip is present". addThumb and removeSequences move these containers between
	 * rows, so they must be detached before being added to another row.
	 */
	protected FrameLayout mButtonIntro, mButtonOutro;

	protected Uri newFileUri;
	/**
	 * Taken from the app in onCreate and used to inflate every video_sequence_thumb frame.
	 */
	protected LayoutInflater mInflater;

	/**
	 * Vertical container of LinearLayout rows. addThumb relies on the last row ending with
	 * mButtonOutro and inserts new thumbnails just before it.
	 */
	protected LinearLayout mVideoSequences;

	/**
	 * Frames for the sequence clips, kept in the same order as the session's work items. Regular
	 * frames stay ahead of informational ones, and firstInformationalVideoPosition depends on that
	 * order.
	 */
	protected List<FrameLayout> mLayoutSequences = new LinkedList<>();
	/**
	 * At most one custom library dialog is kept; showCustomVideoLibrary dismisses the previous one
	 * before creating a new one.
	 */
	private CustomVideoLibraryDialog customVideoLibraryDialog;

	/**
	 * The clip most recently added, combined or tapped. addSequence, combine and the frame click
	 * listener all overwrite it.
	 */
	protected Uri mVideoUri;
	/**
	 * Thumbnail size in pixels, converted in onCreate from 99 by 73 dp and applied to every
	 * ImageView child in setThumb.
	 */
	protected int mThumbWidth;
	protected int mThumbHeight;
	/**
	 * Path of the upload descriptor written by checkVideoUpload. DoUpload deletes it after a
	 * successful response.
	 */
	protected String jsonFile;
	/**
	 * Set to true in the finally block of checkVideoUpload once JSON building has started, even if
	 * packaging fails after that point.
	 */
	protected boolean uploaded = false;
	/**
	 * Folder id handed to the custom library dialog. showCustomVideoLibrary resets it to 0 before
	 * every intro or outro browse.
	 */
	private long folderId = 0;
	/**
	 * Non-null only while the "Optimizing" estimate is ticking. The progress callbacks also use it
	 * as the signal to stop forwarding raw ffmpeg percentages.
	 */
	protected Timer ffmpegTimer;
	/**
	 * Start time in milliseconds and expected length of the optimisation phase. The timer turns
	 * these into a percentage: with a total of 13000, 6500 ms after the start reads 50%.
	 */
	protected long ffmpegStartTime, ffmpegTotalTime;
	protected Button mButtonReview;
	/**
	 * Sum of MediaHelpers.getDuration over the clips being merged. combine and prepareUpload reset
	 * it to 0 first, and the 99% estimate scales it by 1.3.
	 */
	protected int finalVideoDuration;

	/**
	 * isInformationalVideo is raised just before an informational clip goes through
	 * onActivityResult. addSequence, updateUI and setThumb read it, and it returns to false at the
	 * end of the updateUI runnable or when a clip is refused. maxVideoDuration becomes true once
	 * the running duration total reaches 300.
	 */
	protected boolean isInformationalVideo = false, maxVideoDuration;
	/**
	 * True from the start of a 360 frame extraction until its completion callback runs.
	 */
	protected boolean view360extracting = false;
	/**
	 * Descriptor built by checkVideoUpload. prepareUpload sets it to null first, so a null value
	 * afterwards means packaging did not finish.
	 */
	protected JSONObject mUploadJson;
	/**
	 * Staging directory, ending in "/", that checkVideoUpload fills and archives. DoUpload deletes
	 * it after a successful upload.
	 */
	protected String uploadDir;
	/**
	 * 50 MiB, which is 52,428,800 bytes. Below this free space the intro, outro and library
	 * buttons refuse to add clips.
	 */
	protected static final long MINIMAL_ACCEPTABLE_STORAGE_AVAILABLE = 50 * 1024l * 1024;

	/**
	 * {@inheritDoc}
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Without a session nothing below can be built, so the method returns after the base setup
		// and leaves every view unwired.
		if (session == null)
			return;
		orientationDialog = new OrientationDialog(app, this);
		// Starting in portrait shows the warning at once. Later rotations are handled by
		// onConfigurationChanged.
		if (Helpers.isInPortrait(this))
			orientationDialog.show();

		ImageView iv_icon = (ImageView) findViewById(R.id.title_icon);
		ImageView iv_icon2 = (ImageView) findViewById(R.id.title_icon2);
		// Both title icons follow the selected app. Any other value keeps the layout's default
		// images.
		switch (session.getSelectedApp()) {
			case AOV:
				iv_icon.setImageResource(R.drawable.ic_aov);
				iv_icon2.setImageResource(R.drawable.ic_aov);
				break;
			case CMA:
				iv_icon.setImageResource(R.drawable.ic_cma);
				iv_icon2.setImageResource(R.drawable.ic_cma);
				break;
			case OMR:
				iv_icon.setImageResource(R.drawable.ic_omr);
				iv_icon2.setImageResource(R.drawable.ic_omr);
				break;
			case CMH:
				iv_icon.setImageResource(R.drawable.ic_cmh);
				iv_icon2.setImageResource(R.drawable.ic_cmh);
				break;
		}

		// Places the ffmpeg4android license file in the app folder if it is not already there,
		// before any combine can run.
		GeneralUtils.copyLicenseFromAssetsToSDIfNeeded(this, app.getPathToAOVFolder());

		uploaded = false;
		checkBoxWatermark = findViewById(R.id.checkbox_watermark);

		// Per-screen state is reset so that durations counted by addThumb start from zero for this
		// screen.
		maxVideoDuration = false;
		session.resetVideoSequencesDuration();
		mVideoUri = null;
		mInflater = app.getLayoutInflater();

		mVideoSequences = this.findViewById(R.id.videoSequences);

		// Computed before the loop below, because setThumb applies these sizes to every preview
		// ImageView.
		mThumbWidth = (int) Helpers.dpToPixel(this, 99);
		mThumbHeight = (int) Helpers.dpToPixel(this, 73);
		FrameLayout fl = null;
		// Every row must be a LinearLayout and every child a FrameLayout, or the casts throw.
		// setThumb with a null bitmap only attaches tags and drag handling and sizes the images.
		for (int i = 0; i < mVideoSequences.getChildCount(); i++) {
			LinearLayout ll = (LinearLayout) mVideoSequences.getChildAt(i);
			for (int j = 0; j < ll.getChildCount(); j++) {
				fl = (FrameLayout) ll.getChildAt(j);
				this.setThumb(fl, null, null);
			}
		}

		FrameLayout videoProductionLayout = findViewById(R.id.videoProductionLayout);
		// A drag hides the source view, so a drop landing on the background makes it visible
		// again. The handler returns false.
		videoProductionLayout.setOnDragListener(new View.OnDragListener() {
			@Override
			public boolean onDrag(View v, DragEvent dragEvent) {

				if (dragEvent.getAction() == DragEvent.ACTION_DROP) {
					View viewDropped = (View) dragEvent.getLocalState();
					viewDropped.setVisibility(View.VISIBLE);
				}
				return false;
			}
		});

		mButtonIntro = findViewById(R.id.btnIntro);
		mButtonIntro.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// Each click checks free space first, so a clip is never recorded or downloaded
				// when less than the minimum is available.
				Crashlytics.log(Log.INFO, TAG, "Button Intro");
				long freeSpace = StorageHelper.getFreeExternalMemory();

				if(freeSpace < MINIMAL_ACCEPTABLE_STORAGE_AVAILABLE) {

					showMessage("There's only " + StorageHelper.bytesToHuman(freeSpace) + " available in file system. Please, release more space to be able to add more sequences.", "Low Storage Availability");

				}else {

					// Action 8 is used for the selfie and download routes and request code 4 for
					// the library picker. Both end in the intro branch of handlePickedVideo.
					showIntroOutroOptions(8, 4);
				}
			}
		});
		mButtonOutro = findViewById(R.id.btnOutro);
		mButtonOutro.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				Crashlytics.log(Log.INFO, TAG, "Button Outro");
				long freeSpace = StorageHelper.getFreeExternalMemory();

				if(freeSpace < MINIMAL_ACCEPTABLE_STORAGE_AVAILABLE) {

					showMessage("There's only " + StorageHelper.bytesToHuman(freeSpace) + " available in file system. Please, release more space to be able to add more sequences.", "Low Storage Availability");

				}else {

					// The outro uses 9 and 5, which reach the outro branch of handlePickedVideo.
					showIntroOutroOptions(9, 5);
				}
			}
		});

		// When the screen is about to return to the menu, onResume clears everything, so
		// rebuilding the thumbnails would be wasted work.
		if(!app.isGoBackToMenu())
			reloadVideoURIsOnCreate();

	}

	@Override
	protected void onResume() {
		super.onResume();
		ShareController.getInstance().onResume();
		// Set after an export or share finishes, so coming back to this screen wipes the session
		// data and closes it.
		if (app.isGoBackToMenu()) {
			clearData();
			finish();
		}
	}

	@Override
	protected void willGoBackToMenu() {
		clearData();
	}

	private void clearData() {
		// The combined file is deleted from disk before the session reference is dropped;
		// otherwise its path would be lost and the file left behind.
		if (session.getVideoCombinedUri() != null) {
			Helpers.deleteFile(session.getVideoCombinedUri());
			session.setVideoCombined(null);
		}
		sessionManager.delete(getApplicationContext());
		session.clearWorkItems(this);
		session.clearPictures();
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public void onBackPressed() {
		// Back is swallowed and only logged. Leaving with cleanup goes through showCancelDialog.
		Crashlytics.log(Log.INFO, TAG, "onBackPressed");
	}

	/**
	 * Asks for confirmation. With no work items the screen simply closes; otherwise every clip,
	 * the intro and outro files and the saved session are removed before closing.
	 */
	protected void showCancelDialog() {
		Crashlytics.log(Log.INFO, TAG, "Button Cancel");
		createDialog("Alert?", "If you cancel, all current video sequences will be deleted. Would you like to cancel?", "YES", "NO",
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialogInterface, int i) {
						Crashlytics.log(Log.INFO, TAG, "Button Cancel Yes");
						if (session.getCurrentWorkItems() != null && session.getCurrentWorkItems().size() > 0) {
							showProgressDialog("Closing...");
							// Handler queues run in order, so this outer runnable waits behind any
							// job posted earlier, such as a running combine. The teardown itself
							// is then posted back to the UI thread because it removes views.
							app.getJobHandler().post(new Runnable() {
								@Override
								public void run() {
									uiHandler.post(new Runnable() {
										@Override
										public void run() {
											// The cancel flag is set before any file is deleted,
											// ahead of the teardown below.
											app.setCancel(true);
											session.getPictures().clear();
											// removeSequences deletes only the regular clip files.
											// The intro and outro files are not tracked there, so
											// they are deleted just after.
											removeSequences();
											if (session.getVideoIntro() != null) {
												Helpers.deleteFile(session.getVideoIntro().getUri());
											}
											if (session.getVideoOutro() != null) {
												Helpers.deleteFile(session.getVideoOutro().getUri());
											}
											session.setVideoCombined(null);
											session.setWithAudio(false);
											sessionManager.delete(getApplicationContext());
											dismissProgressDialog();
											finish();
										}
									});
								}
							});
						} else {
							finish();
						}
					}
				}, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialogInterface, int i) {
						// nothing to do
					}
				}).show();
	}

	/**
	 * Rebuilds thumbnails from the session. A resumed job is rebuilt only if the current step has
	 * reached the saved step: for example a saved step of 3 with a current step of 2 returns
	 * without drawing anything. Saved steps other than 2, 3 and 4 skip the check.
	 */
	protected void reloadVideoURIsOnCreate() {

		int stepBackup;

		if(session.isContinueWorkInProgress()) {

			stepBackup = session.getStepNumberBackup();

			switch (stepBackup) {

				case 4:
					if (session.getStepNumber() < 4) return;
					break;
				case 3:
					if (session.getStepNumber() < 3) return;
					break;
				case 2:
					if (session.getStepNumber() < 2) return;
					break;
			}
		}

		Log.d(TAG, "reloadVideoURIsOnCreate" + " - current work items: " + session.getCurrentWorkItems().size());
		// A missing file is only logged; updateUI still builds a frame for it. The path is not
		// added to the session again, which is why updateUI is called here instead of addSequence.
		for(String videoPath : session.getCurrentWorkItems()) {

			if(!new java.io.File(videoPath).exists()) {

				Log.d(TAG, videoPath + " file not exists");

			}

			mVideoUri = Uri.parse(videoPath);
			updateUI(mVideoUri);

		}

		// The intro and outro are replayed with their stored action code, so handlePickedVideo
		// puts each back into the right container and stores it in the session again under the
		// same path.
		if(session.getVideoIntro() != null) {

			Intent data = new Intent();
			data.setData(Uri.parse(session.getVideoIntro().getUri()));
			handlePickedVideo(data, session.getVideoIntro().getAction());
		}

		if(session.getVideoOutro() != null) {

			Intent data = new Intent();
			data.setData(Uri.parse(session.getVideoOutro().getUri()));
			handlePickedVideo(data, session.getVideoOutro().getAction());
		}
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		// The old dialog is always dismissed and set to null, so at most one warning exists and
		// landscape leaves none.
		if (orientationDialog != null) {
			orientationDialog.dismiss();
			orientationDialog = null;
		}
		if (newConfig.orientation == Configuration.ORIENTATION_PORTRAIT && showOrientationWarning()) {
			orientationDialog = new OrientationDialog(app, this);
			orientationDialog.show();
		}
	}

	/**
	 * Subclasses override this and return false to stop the portrait warning on rotation.
	 */
	protected boolean showOrientationWarning() {
		return true;
	}

	public void libraryAction(View view) {
		Crashlytics.log(Log.INFO, TAG, "Button Library");

		long freeSpace = StorageHelper.getFreeExternalMemory();

		if(freeSpace < MINIMAL_ACCEPTABLE_STORAGE_AVAILABLE) {

			// Same free-space check as the intro and outro buttons, against the 50 MiB minimum.
			showMessage("There's only " + StorageHelper.bytesToHuman(freeSpace) + " available in file system. Please, release more space to be able to add more sequences.", "Low Storage Availability");

		}else {

			final List<String> options = new ArrayList<>(Arrays.asList(new String[]{"Video From Library", "Custom Video Library"}));

			createOptionsDialog("Choose an option", options, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					// Option 0 opens the system picker, whose result comes back with request code
					// 7. Option 1 opens the custom library with both flags false, which marks the
					// download as informational.
					switch (which) {
						case 0:
							Intent intent = new Intent(Intent.ACTION_PICK, MediaStore.Video.Media.EXTERNAL_CONTENT_URI);
							intent.setType("video/*");
							startActivityForResult(intent, 7);
							break;
						case 1:
							showCustomVideoLibrary(false, false);
							break;
					}
				}
			}).show();
		}
	}

	/**
	 * Builds the option list for the intro (action 8) or the outro (action 9). Because "Use
	 * Default Video" is added only for an intro whose user has a default video, the meaning of
	 * index 2 changes. With it the list is Selfie, Library, Default, Custom; without it, Selfie,
	 * Library, Custom.
	 */
	protected void showIntroOutroOptions(final int action, int requestCode) {

		final List<String> options = new ArrayList<>(Arrays.asList("Selfie", "Video From Library"));

		// the default video is only offered for the intro
		if(session.getUser().hasDefaultVideo() && action == 8)
			options.add("Use Default Video");

		options.add("Custom Video Library");

		createOptionsDialog("Choose an option", options, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				switch (which) {
					case 0:
						Crashlytics.log(Log.INFO, TAG, "selfie");
						// The selfie flag makes startVideoActivity pass 2 instead of 1 to
						// captureVideo.
						app.setSelfie(true);
						startVideoActivity(action);
						break;
					case 1:
						Crashlytics.log(Log.INFO, TAG, "library");
						Intent intent = new Intent(Intent.ACTION_PICK, MediaStore.Video.Media.EXTERNAL_CONTENT_URI);
						intent.setType("video/*");
						// The picker result returns through onActivityResult with 4 or 5, where
						// the length check applies before handlePickedVideo.
						startActivityForResult(intent, requestCode);
						break;
					case 2:
						// Index 2 is the default video only when its label is not the custom
						// library. Otherwise it opens the custom library, as the intro if action
						// is 8 and as the outro otherwise.
						if(action == 8 && !options.get(which).equalsIgnoreCase("Custom Video Library")) {

							// The default intro always downloads to the same name in the profile
							// directory, so an earlier copy is deleted first.
							final String path = App.getInstance().getProfileDir() + "default_intro.mp4";
							java.io.File file = new java.io.File(path);

							if(file.exists())
								file.delete();

							showProgressDialog("");
							InventoryController.getInstance().downloadVideoFromUrl(session.getUser().getDefaultVideoUrl(), path, new InventoryController.OnVideoDownloadListener() {
								@Override
								public void onCompleted(final String videoPath) {

									dismissProgressDialog();

									final Intent data = new Intent();
									data.setData(Uri.parse(videoPath));

									runOnUiThread(new Runnable() {
										@Override
										public void run() {
											// Passes the downloaded file straight to the intro
											// branch, skipping onActivityResult and its 1.5-second
											// minimum. It runs on the UI thread because the branch
											// adds views.
											handlePickedVideo(data, 8);
										}
									});
								}

								@Override
								public void onProgress(int percentDownloaded) {
									setProgressDialogMessage("Processing " + percentDownloaded + "%");
								}

								@Override
								public void onError(String errorMessage) {
									showError(errorMessage);
								}
							});
						}else {

							showCustomVideoLibrary(action == 8, action != 8);
						}
						break;
					case 3:
						// Index 3 exists only when the default video option was added, which only
						// happens for the intro, so this opens the custom library as the intro.
						showCustomVideoLibrary(true, false);
						break;
				}
			}
		}).show();
	}

	/**
	 * Opens the custom library dialog. The flags decide where a downloaded file goes: intro or
	 * outro go to handlePickedVideo with 8 or 9, and neither marks the file informational and
	 * feeds it to onActivityResult as request code 0.
	 */
	private void showCustomVideoLibrary(final boolean isIntro, final boolean isOutro) {

		if (customVideoLibraryDialog != null)
			customVideoLibraryDialog.dismiss();

		Logger.log(TAG, "isIntro: " + isIntro + ", isOutro: " + isOutro, null);

		customVideoLibraryDialog = new CustomVideoLibraryDialog(this, new CustomVideoLibraryDialog.CustomVideoLibraryDialogListener() {
			@Override
			public void onFileSelected(AOVFile file) {

				// A millisecond timestamp in the name keeps each download in a separate file, so
				// several clips from the library can coexist.
				final String videoPath = App.getInstance().getProfileDir() + String.valueOf(System.currentTimeMillis()) + "_intro_outro_info.mp4";
				Log.d(TAG, "[CUSTOM VIDEO LIBRARY][onFileSelected] Video path: " + videoPath);

				java.io.File video = new java.io.File(videoPath);
				if (video.exists())
					video.delete();

				showProgressDialog("");
				InventoryController.getInstance().downloadVideoFromUrl(file.getUrl(), videoPath, new InventoryController.OnVideoDownloadListener() {
					@Override
					public void onCompleted(final String path) {

						dismissProgressDialog();

						final Intent data = new Intent();
						data.setData(Uri.parse(path));

						runOnUiThread(new Runnable() {
							@Override
							public void run() {
								// Request code 0 sends the clip through the length check and
								// handleCameraVideo. For AOV with fewer than four work items it
								// also starts a 360 extraction.
								if(!isIntro && !isOutro) {
									isInformationalVideo = true;
									Log.d(TAG, "[CUSTOM VIDEO LIBRARY][INFORMATIONAL] Video path: " + path);
									onActivityResult(0, RESULT_OK, data);
								} else {
									Log.d(TAG, "[CUSTOM VIDEO LIBRARY][" + (isIntro ? "INTRO" : "OUTRO") + "] Video path: " + path);
									handlePickedVideo(data, isIntro ? 8 : 9);
								}
							}
						});
					}

					@Override
					public void onProgress(int percentDownloaded) {
						setProgressDialogMessage("Processing " + percentDownloaded + "%");
					}

					@Override
					public void onError(String errorMessage) {
						showError(errorMessage);
					}
				});
			}

			@Override
			public void onPlayVideo(AOVFile file, final Runnable completion) {

				try {

					final VideoView mVideoView = findViewById(R.id.videoView);
					mVideoView.setVisibility(View.INVISIBLE);

					mVideoView.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
						@Override
						public void onCompletion(MediaPlayer mediaPlayer) {
							mVideoView.setVisibility(View.INVISIBLE);
							completion.run();
						}
					});

					mVideoView.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
						@Override
						public void onPrepared(MediaPlayer mediaPlayer) {
							// Seeks to 1 ms once the clip is prepared.
							mediaPlayer.seekTo(1);
						}
					});

					mVideoView.setVisibility(View.VISIBLE);
					mVideoView.setVideoPath(file.getUrl());
					mVideoView.start();
					mVideoView.setOnTouchListener(new View.OnTouchListener() {
						@Override
						public boolean onTouch(View view, MotionEvent motionEvent) {
							mVideoView.stopPlayback();
							mVideoView.setVisibility(View.INVISIBLE);
							completion.run();
							return false;
						}
					});

				} catch(Exception e) {

					e.printStackTrace();
				}
			}
		});



		// Intro and outro browsing always starts at folder 0; informational browsing reuses
		// folderId.
		if(isIntro || isOutro)
			folderId = 0;

		customVideoLibraryDialog.show();
		// The second argument tells the dialog whether it is choosing an intro or outro.
		customVideoLibraryDialog.load(folderId, isIntro || isOutro);
	}

	protected void startVideoActivity() {
		// Action 0 is the regular-sequence capture used by dispatchTakeVideoIntent.
		startVideoActivity(0);
	}

	protected void startVideoActivity(int action) {
		// Clears the take-shot flag before capture; the camera used depends on the selfie flag set
		// by the caller.
		app.setTakeShot(false);
		AOVOpenCameraV2.captureVideo(this, action, app.isSelfie() ? 2 : 1, null);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Share results go to ShareController whatever their result code. Every other result is
		// handled only when it is RESULT_OK.
		if (requestCode == Share.SHARE_ACTION_SEND_REQUEST_CODE) {
			ShareController.getInstance().onActivityResult(requestCode, resultCode, data);
		} else if (resultCode == RESULT_OK) {
			// Starts true, so when data is null or its metadata cannot be read, the clip is not
			// refused for being short. A duration of 1499 ms is refused and 1500 ms is accepted.
			boolean longEnough = true;
			if (data != null) {
				try {
					MediaMetadata metadata = MediaHelpers.getMediaMetadata(data.getData(), this);
					Log.d(TAG, "Video width: " + metadata.getWidth() + ", height: " + metadata.getHeight());
					longEnough = metadata.getDuration() >= 1500;
				} catch (Exception e) {
					Log.e(TAG, null, e);
				}
			}
			// The first accepted result moves the session from step 0 to step 1.
			if (session.getStepNumber() == 0) {
				session.setStepNumber(1);
			}
			// For AOV, 360 frames are extracted from each of the first four sequences (recorded or
			// picked clips, codes 0 and 7), using the current count as the index.
			if (session.getSelectedApp() == Session.App.AOV && session.getCurrentWorkItems().size() < 4
					&& data != null && (requestCode == 0 || requestCode == 7)) {
				view360extracting = true;
				// Extraction starts before the clip is added, so the current work item count is
				// the new clip's zero-based index: with two items present, the new clip is index
				// 2.
				view360Manager.extract(data.getData(), this, session.getCurrentWorkItems().size(), new View360Manager.ExtractCompletion() {
					@Override
					public void onExtractDone() {
						view360extracting = false;
					}
				});
			}
			Crashlytics.log(Log.INFO, TAG, "onActivityResult requestCode: " + requestCode);
			if (cancelButton != null) {
				cancelButton.setVisibility(View.INVISIBLE);
			}
			// Code 0 is a recording or informational download, 1 runs the audio merge, and 4, 5,
			// 7, 8 and 9 are picked or downloaded intro, outro and library clips.
			switch (requestCode) {
				case 0:
					if (longEnough)
						handleCameraVideo(data);
					else {
						// a refused library clip must not mark the next clip as informational
						isInformationalVideo = false;
						showAlert("Video is too small. Shoot a video with at least 2 seconds.");
					}
					break;
				case 1:
					combineAudio(false, false);
					break;
				case 4:
				case 5:
				case 7:
				case 8:
				case 9:
					if (longEnough)
						handlePickedVideo(data, requestCode);
					else
						showAlert("Video is too small. Shoot a video with at least 2 seconds.");
					break;
			}
			// The session is saved and subclass buttons refreshed after every OK result, whichever
			// branch ran.
			sessionManager.save(getApplicationContext(), session);
			updateVideoButtons();
		}
	}

	/**
	 * Toggles every delete button. A call with editing false is the user's edit action and is
	 * refused once only one combined item remains. A call with editing true comes after a delete:
	 * it skips both alerts but still flips each button, which hides the buttons that were showing.
	 */
	protected void handleEditSequences(boolean editing) {
		if (session.getCurrentWorkItems().size() == 1 && session.getVideoCombinedUri() != null && !editing) {
			showAlert("You cannot edit the video after combine it.");
			return;
		}
		boolean hasVideos = false;
		for (FrameLayout vsf : mLayoutSequences) {
			changeViewEditVisibility(vsf.findViewById(R.id.button_delete));
			hasVideos = true;
		}
		Log.d(TAG, "mButtonIntro.getChildCount: " + mButtonIntro.getChildCount());
		// The containers start with two children, so a third or later child is an added thumbnail,
		// and the last one carries the delete button.
		if (mButtonIntro.getChildCount() > 2) {
			changeViewEditVisibility(
					mButtonIntro.getChildAt(mButtonIntro.getChildCount() - 1).findViewById(R.id.button_delete));
			hasVideos = true;
		}
		Log.d(TAG, "mButtonOutro.getChildCount: " + mButtonOutro.getChildCount());
		if (mButtonOutro.getChildCount() > 2) {
			changeViewEditVisibility(
					mButtonOutro.getChildAt(mButtonOutro.getChildCount() - 1).findViewById(R.id.button_delete));
			hasVideos = true;
		}
		if (!hasVideos && !editing) {
			showAlert("Nothing to edit.");
		}
	}

	protected void changeViewEditVisibility(View view) {
		if (view != null) {
			view.setVisibility(view.getVisibility() == View.VISIBLE ? View.INVISIBLE : View.VISIBLE);
		}
	}

	protected void handleCameraVideo(Intent intent) {
		// A missing result intent is ignored; nothing is added.
		if (intent == null)
			return;
		addSequence(intent.getData());
	}

	protected void combineAudio(final boolean noEffect, final boolean exclude) {
		// The default callback calls the combineAudioDone hook once the sequence list has been
		// rebuilt.
		combineAudio(noEffect, exclude, new VideoProcessCallback() {
			@Override
			public void onProcessDone() {
				combineAudioDone();
			}
		});
	}

	/**
	 * Merges audio into the first non-informational work item. When exclude is true the audio Uri
	 * is null. The job waits 2000 ms after the "Combining audio" message is dispatched. If there
	 * is no work item, get(0) throws and the catch reports it.
	 */
	protected void combineAudio(final boolean noEffect, final boolean exclude, final VideoProcessCallback callback) {
		uiHandler.post(new Runnable() {
			@Override
			public void run() {
				app.dispatchMessage(1002, "Combining audio...");
				app.getJobHandler().postDelayed(new Runnable() {
					@Override
					public void run() {
						final String filePath = app.newFileName("with_audio", MediaHelpers.MEDIA_TYPE_VIDEO);
						final Uri audioUri = exclude ? null : Uri.parse(app.getAudioFileName());
						try {
							MediaHelpers.addSoundTrack(Uri.parse(session.getCurrentWorkItemsNotInformational().get(0)), audioUri, noEffect, filePath,
									StepBaseActivity.this, new MediaHelpers.MediaProcessCallback() {
										@Override
										public void onSuccess() {
											// On success the session points at the new file with
											// audio, and the grid is rebuilt on the UI thread from
											// that file plus the informational clips.
											final Uri combinedUri = Uri.parse(filePath);
											session.setVideoCombined(filePath);
											session.setWithAudio(true);
											uiHandler.post(new Runnable() {
												@Override
												public void run() {
													if (mButtonAudio != null) {
														mButtonAudio.setEnabled(false);
														mButtonAudio.setAlpha(0.5f);
													}
													// removeSequences deletes the regular input files
													// but keeps the informational list, which is why the
													// loop below can add those clips again after the new
													// video.
													removeSequences();
													addSequence(combinedUri);
													for (String informationalVideo : session.getCurrentWorkItemsInformational()) {
														addSequence(Uri.parse(informationalVideo));
													}
													// The recorded audio file is deleted only after a
													// successful merge. After a failure it stays in
													// place, so the merge can be run again.
													Helpers.deleteFile(app.getAudioFileName());
													if (callback != null)
														callback.onProcessDone();
												}
											});
										}

										@Override
										public void onException(Exception e) {
											logError(e);
											app.dispatchMessage(1001, getResourceString(R.string.error_adding_sound_track) + "\n" + e.getMessage());
										}
									});
						} catch (Exception e) {
							logError(e);
							app.dispatchMessage(1001, getResourceString(R.string.error_adding_sound_track) + "\n" + e.getMessage());
						} finally {
							// Runs as soon as addSoundTrack returns or throws, without waiting for
							// its success callback.
							app.dispatchMessage(1003);
						}
					}
				}, 2000);
			}
		});
	}

	public void combineAudioDone() {

	}

	/**
	 * Copies a raw resource to the given path in 1 KB chunks until read returns -1. Both streams
	 * are closed in finally even if a write fails, but out is opened before the try, so if its
	 * constructor throws, in is not closed.
	 */
	protected void copyRAWtoSDCard(int res_id, String file) throws IOException {
		InputStream in = getResources().openRawResource(res_id);
		FileOutputStream out = new FileOutputStream(file);
		byte[] buff = new byte[1024];
		int read = 0;
		try {
			while ((read = in.read(buff)) > 0) {
				out.write(buff, 0, read);
			}
			out.flush();
		} finally {
			in.close();
			out.close();
		}
	}

	protected void handlePickedVideo(Intent intent, final int requestCode) {
		Crashlytics.log(TAG + " handlePickedVideo" + " - intent: " + intent);
		if (intent == null)
			return;
		// The Uri is resolved to a file path first. A null path or missing file stops here with an
		// error, before any frame or session change.
		final String path = Helpers.getFilePath(intent.getData(), this);
		File file = new File(path == null ? "" : path);
		if (path == null || !file.exists()) {
			Crashlytics.log(TAG + " handlePickedVideo" + " - file does not exist");
			showError("Error getting file content. Please, reboot your phone and try again.");
			return;
		}
		final Uri uri = Uri.parse(path);
		// The frame is built before the switch so the intro and outro branches can add it. The
		// library branch (7) goes through addSequence, which builds its own frame.
		final FrameLayout frame = (FrameLayout) mInflater.inflate(R.layout.video_sequence_thumb, null);
		setThumb(frame, MediaHelpers.getVideoThumbnail(uri, StepBaseActivity.this), uri);
		switch (requestCode) {
			case 4:
			case 8:
				if (new File(path).exists()) {
					// The request code is stored as the clip's action so reloadVideoURIsOnCreate
					// can replay it into this same branch.
					session.setVideoIntro(new VideoIntroOutro(path, requestCode));
					mButtonIntro.addView(frame);
					ImageButton button = frame.findViewById(R.id.button_delete);
					button.setVisibility(View.INVISIBLE);
					// The tag links the button to its frame so the delete handler knows which view
					// to remove.
					button.setTag(frame);
					button.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(final View view) {
							createDialog("Alert", "Are you sure you want to delete this item?", "Yes", "No",
									new DialogInterface.OnClickListener() {
										@Override
										public void onClick(DialogInterface dialogInterface, int i) {
											FrameLayout tmpFrame = (FrameLayout) view.getTag();
											// Removes the thumbnail, deletes the intro file and
											// clears the session entry. The edit toggle then runs
											// again and the session is saved so a reload does not
											// bring the intro back.
											mButtonIntro.removeView(tmpFrame);
											if (session.getVideoIntro() != null) {
												Helpers.deleteFile(session.getVideoIntro().getUri());
											}
											session.setVideoIntro(null);
											handleEditSequences(true);
											sessionManager.save(getApplicationContext(), session);
										}
									}, new DialogInterface.OnClickListener() {
										@Override
										public void onClick(DialogInterface dialogInterface, int i) {
											dialogInterface.dismiss();
										}
									}).show();
						}
					});
					setThumbDuration(uri, frame, "Intro");
				} else {
					showError("Unable to get intro from camera roll. Video path '" + path + "'");
				}
				break;
			case 5:
			case 9:
				if (new File(path).exists()) {
					session.setVideoOutro(new VideoIntroOutro(path, requestCode));
					mButtonOutro.addView(frame);
					ImageButton button = frame.findViewById(R.id.button_delete);
					button.setVisibility(View.INVISIBLE);
					button.setTag(frame);
					button.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(final View view) {
							createDialog("Alert", "Are you sure you want to delete this item?", "Yes", "No",
									new DialogInterface.OnClickListener() {
										@Override
										public void onClick(DialogInterface dialogInterface, int i) {
											// The outro is read again at confirm time, and the
											// handler returns if it has already been cleared.
											if (session.getVideoOutro() == null) {
												return;
											}
											FrameLayout tmpFrame = (FrameLayout) view.getTag();
											mButtonOutro.removeView(tmpFrame);
											Helpers.deleteFile(session.getVideoOutro().getUri());
											session.setVideoOutro(null);
											handleEditSequences(true);
											sessionManager.save(getApplicationContext(), session);
										}
									}, new DialogInterface.OnClickListener() {
										@Override
										public void onClick(DialogInterface dialogInterface, int i) {
											dialogInterface.dismiss();
										}
									}).show();
						}
					});
					setThumbDuration(uri, frame, "Outro");
				} else {
					showError("Unable to get outro from camera roll. Video path '" + path + "'");
				}
				break;
			case 7:
				// Posted to the UI thread, where the file's existence is checked again before the
				// clip is added and the buttons refreshed.
				uiHandler.post(new Runnable() {
					@Override
					public void run() {
						Boolean exists = new File(path).exists();
						Log.d(TAG, "Adding new file " + path + " - exists: " + exists.toString());
						if (exists) {
							addSequence(uri);
							updateVideoButtons();
						} else {
							showError("Unable to get video from camera roll. Video path '" + path + "'");
						}
					}
				});
				break;
		}
	}

	/**
	 * Shows the duration in whole seconds, truncated: a 4700 ms intro reads "Intro 4s", and a null
	 * type shows only "4s". An IllegalArgumentException from reading metadata shows "0s"; other
	 * exceptions propagate.
	 */
	protected void setThumbDuration(Uri uri, FrameLayout thumb, String type) {
		MediaMetadata metadata;
		final TextView textDuration = thumb.findViewById(R.id.videoDuration);
		try {
			metadata = MediaHelpers.getMediaMetadata(uri, StepBaseActivity.this);
			textDuration.setText((type != null ? type + " " : "") + (int) (metadata.getDuration() / 1000) + "s");
		} catch (IllegalArgumentException ex) {
			textDuration.setText("0s");
		}
	}

	/**
	 * Hook called after each OK activity result and after a library clip is added; subclasses
	 * enable or disable their buttons here.
	 */
	protected void updateVideoButtons() {
		// override in child
	}

	protected boolean hasInformationalVideo() {
		return firstInformationalVideoPosition() > -1;
	}

	protected int firstInformationalVideoPosition() {
		int position = 0;
		for (ViewGroup viewGroup : mLayoutSequences) {
			View fl = viewGroup.getChildAt(0);
			ViewTag viewTag = (ViewTag) fl.getTag();
			if (viewTag.isInformationalVideo)
				return position;
			position++;
		}
		return -1;
	}

	protected void addSequence(Uri fileUri) {
		// mVideoUri is set before validation, so it changes even when the file turns out to be
		// missing.
		mVideoUri = fileUri;

		final String path = Helpers.getFilePath(mVideoUri, StepBaseActivity.this);
		File file = new File(path == null ? "" : path);
		if (path == null || !file.exists()) {
			showError("Error retrieving file information.\n\n'" + path + "'");
			return;
		}

		if(!isInformationalVideo)
			Log.d(TAG, "[CUSTOM VIDEO LIBRARY][NORMAL VIDEO] Video path: " + path);

		// regular sequences are kept ahead of the informational videos
		if (hasInformationalVideo() && !isInformationalVideo)
			session.addVideoUriAt(firstInformationalVideoPosition(), path);
		else {
			session.addVideoUri(path);
			// Informational paths are stored in both the work items and the informational list;
			// removeSequences and the combine rebuild depend on the second list.
			if (isInformationalVideo)
				session.addVideoUriInformational(path);
		}

		// The frame is built later on the UI thread, and the informational flag keeps its value
		// until that runnable clears it.
		updateUI(fileUri);
	}

	protected void updateUI(final Uri fileUri) {
		// Builds the thumbnail frame on the UI thread. The delete button starts hidden until
		// handleEditSequences toggles it.
		uiHandler.post(new Runnable() {
			@Override
			public void run() {
				final FrameLayout frame = (FrameLayout) mInflater.inflate(R.layout.video_sequence_thumb, null);
				// Informational clips get a separate border so they stand apart from the regular
				// sequences.
				if (isInformationalVideo)
					frame.findViewById(R.id.thumbBorder).setBackground(getResources().getDrawable(R.drawable.video_sequence_informational_view_border));
				Bitmap thumb = MediaHelpers.getVideoThumbnail(fileUri, StepBaseActivity.this);
				final ImageButton button = frame.findViewById(R.id.button_delete);
				button.setVisibility(View.INVISIBLE);
				button.setTag(frame);
				button.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(final View view) {
						createDialog("Alert", "Are you sure you want to delete this item?", "Yes", "No", new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialogInterface, int i) {
								// Delete removes the frame from the list and its row, deletes the
								// file, and removes the path from the work items. The path comes
								// from the Uri that addThumb put on the frame's tag.
								FrameLayout tmpFrame = (FrameLayout) view.getTag();
								mLayoutSequences.remove(tmpFrame);
								ViewGroup ll = (ViewGroup) tmpFrame.getParent();
								ll.removeView(tmpFrame);
								String path = Helpers.getFilePath((Uri) tmpFrame.getTag(), StepBaseActivity.this);
								Helpers.deleteFile(path);

								Log.d(TAG, "work items: " + session.getCurrentWorkItems().size());
								session.getCurrentWorkItems().remove(path);
								Log.d(TAG, "work items after remove: " + session.getCurrentWorkItems().size());

								handleEditSequences(true);
								sessionManager.save(getApplicationContext(), session);
							}
						}, new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialogInterface, int i) {
								dialogInterface.dismiss();
							}
						}).show();
					}
				});
				// Same insertion rule as addSequence, so the frame list stays in the same order as
				// the session list.
				if (hasInformationalVideo() && !isInformationalVideo)
					mLayoutSequences.add(firstInformationalVideoPosition(), frame);
				else
					mLayoutSequences.add(frame);
				// setThumb must run before the flag below is cleared, because it stores the flag
				// in the ViewTag and decides whether the clip can be dragged.
				setThumb(frame, thumb, fileUri);
				try {
					addThumb(frame, fileUri);
				} catch (Exception e) {
					Crashlytics.log(Log.ERROR, TAG, e.getMessage());
					Log.e(TAG, null, e);
				}

				// The flag is reset here, on the UI thread, after the frame is built (and when a
				// library clip is refused). That way addSequence and this runnable see the same value.
				isInformationalVideo = false;

			}
		});
	}

	/**
	 * Inserts the frame into the last row, ahead of its final child. For example, a row of intro,
	 * A, outro (3 children) becomes intro, A, new, outro. A row with 4 children is full: the outro
	 * container moves to a new row and the frame is appended where it was.
	 */
	protected void addThumb(FrameLayout frame, Uri uri) {
		LinearLayout l = (LinearLayout) mVideoSequences.getChildAt(mVideoSequences.getChildCount() - 1);

		int idx;
		if (l.getChildCount() < 4) {
			frame.setPadding(5, 0, 0, 0);
			idx = l.getChildCount() - 1;
			l.addView(frame, idx);
		} else {

			// the row is full: move the outro button to a new row
			l.removeView(mButtonOutro);
			frame.setPadding(5, 0, 0, 0);
			l.addView(frame);
			l = new LinearLayout(getBaseContext());
			l.addView(mButtonOutro, 0);
			LinearLayout.LayoutParams lps = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT,
					LinearLayout.LayoutParams.MATCH_PARENT);
			lps.setMargins(0, 5, 0, 0);
			lps.gravity = Gravity.CENTER_HORIZONTAL;
			mVideoSequences.addView(l, lps);
		}
		MediaMetadata metadata = null;
		try {
			metadata = MediaHelpers.getMediaMetadata(uri, StepBaseActivity.this);
		} catch (Exception e) {
			Log.e(TAG, null, e);
		}
		TextView textDuration = frame.findViewById(R.id.videoDuration);
		// fakeTime grows on every call but is used only when metadata cannot be read, so failed
		// clips show 1s, 2s, 3s and so on.
		fakeTime++;
		int duration = metadata != null ? (int) (metadata.getDuration() / 1000) : fakeTime;
		// The session returns the running total. For example, 290 plus a 12-second clip gives 302,
		// which reaches 300 and sets maxVideoDuration.
		if (session.addVideoSequencesDuration(duration) >= 300)
			maxVideoDuration = true;
		textDuration.setText(duration + "s");
		// The Uri on the frame's tag is what the delete handler, the click listener and the drag
		// swap read.
		frame.setTag(uri);
		frame.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				Uri videoUri = (Uri) view.getTag();
				mVideoUri = videoUri;
			}
		});
	}

	protected int fakeTime = 0;

	/**
	 * Deletes the files of all regular clips and removes every path from the work items, then
	 * rebuilds the grid as a single row holding only the intro and outro containers. Any intro or
	 * outro thumbnails stay inside those containers.
	 */
	protected void removeSequences() {
		List<String> toRemove = new ArrayList<>();
		for (String uri : session.getCurrentWorkItemsNotInformational()) {
			Helpers.deleteFile(uri);
			toRemove.add(uri);
		}
		toRemove.addAll(session.getCurrentWorkItemsInformational());
		for (String str : toRemove) {
			Log.d(TAG, "[CUSTOM VIDEO LIBRARY][REMOVING] Video path: " + str);
			// Only non-informational files are deleted. Informational paths leave the work items
			// and their frames leave mLayoutSequences, but their files and the informational list
			// stay, so callers can add them again after the new video.
			session.getCurrentWorkItems().remove(str);
		}

		LinearLayout l;
		// A view that still has a parent cannot be added to another, so both containers are
		// detached from their current row before the rows are cleared and a new row is built.
		for (int i = 0; i < mVideoSequences.getChildCount(); i++) {
			l = (LinearLayout) mVideoSequences.getChildAt(i);
			l.removeView(mButtonIntro);
			l.removeView(mButtonOutro);
		}
		mVideoSequences.removeAllViews();
		List<FrameLayout> toRemoveFL = new ArrayList<>();
		// Every frame leaves mLayoutSequences. Only regular frames have their preview bitmap
		// cleared; informational frames are rebuilt when the caller adds those clips again.
		for (FrameLayout fl : mLayoutSequences) {
			ViewTag viewTag = (ViewTag) fl.getChildAt(0).getTag();
			toRemoveFL.add(fl);
			if (!viewTag.isInformationalVideo) {
				ImageView imageView = fl.findViewById(R.id.videoPreviewImage);
				if (imageView != null) {
					if (imageView.getDrawable() instanceof BitmapDrawable)
						imageView.setImageBitmap(null);
				}
			}
		}
		for (FrameLayout fl : toRemoveFL)
			mLayoutSequences.remove(fl);
		LinearLayout ll = new LinearLayout(getBaseContext());
		ll.addView(mButtonIntro);
		ll.addView(mButtonOutro);
		LinearLayout.LayoutParams lps = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT,
				LinearLayout.LayoutParams.MATCH_PARENT);
		lps.gravity = Gravity.CENTER_HORIZONTAL;
		mVideoSequences.addView(ll, lps);

		// Asks for a collection after the preview bitmaps are released.
		System.gc();
	}

	/**
	 * When the frame's first child is a FrameLayout, that inner view gets a ViewTag holding the
	 * outer frame, the Uri and the current informational flag. Only non-informational clips become
	 * draggable and accept drops. The method then sizes the ImageView children and sets the bitmap
	 * when one is given.
	 */
	protected void setThumb(FrameLayout frame, Bitmap thumb, Uri uri) {
		if (frame.getChildAt(0) instanceof FrameLayout) {
			FrameLayout videoFrame = (FrameLayout) frame.getChildAt(0);
			videoFrame.setTag(new ViewTag(frame, uri, isInformationalVideo));
			if (!isInformationalVideo) {
				videoFrame.setOnTouchListener(new View.OnTouchListener() {
					@Override
					public boolean onTouch(View view, MotionEvent motionEvent) {
						// The drag carries the inner view itself as local state, and the view is
						// hidden while it is dragged.
						ClipData data = ClipData.newPlainText("", "");
						View.DragShadowBuilder dragShadowBuilder = new View.DragShadowBuilder(view);
						view.startDrag(data, dragShadowBuilder, view, 0);
						view.setVisibility(View.INVISIBLE);
						return true;
					}
				});
				// dropping one sequence on another swaps their positions
				frame.setOnDragListener(new View.OnDragListener() {
					@Override
					public boolean onDrag(View view, DragEvent dragEvent) {

						// Informational frames never get this listener, so they cannot be drop
						// targets.
						switch (dragEvent.getAction()) {
							case DragEvent.ACTION_DROP:
								View viewDropped = (View) dragEvent.getLocalState();
								if (viewDropped == null)
									return false;
								FrameLayout frameReached = (FrameLayout) view;
								// A drop onto the frame the view came from does nothing except
								// show the view again.
								if (frameReached != viewDropped.getParent()) {
									if (frameReached.getChildCount() > 0) {
										View viewReached = frameReached.findViewById(R.id.videoFrame);
										if (viewReached.getTag() != null) {
											if (viewReached.getTag() instanceof ViewTag) {
												Log.d(TAG, "ACTION_DROP is instance of ViewTag");
												ViewTag vtDropped = (ViewTag) viewDropped.getTag();
												ViewTag vtReached = (ViewTag) viewReached.getTag();
												FrameLayout frameDropped = vtDropped.fl;
												Uri uriDropped = vtDropped.uri;
												Uri uriReached = vtReached.uri;
												Log.d(TAG, "Path dropped: " + Helpers.getFilePath(uriDropped, StepBaseActivity.this));
												Log.d(TAG, "Path reached: " + Helpers.getFilePath(uriReached, StepBaseActivity.this));
												// Intro and outro clips never swap with sequences;
												// the dragged view is shown again and the drop ends.
												if(session.isIntroOrOutro(uriDropped, getApplicationContext()) || session.isIntroOrOutro(uriReached, getApplicationContext())) {
													viewDropped.setVisibility(View.VISIBLE);
													return true;
												}
												Log.d(TAG, "frameReached.getChildCount: " + frameReached.getChildCount());
												Log.d(TAG, "frameDropped.getChildCount: " + frameDropped.getChildCount());
												// The two inner views are swapped between their
												// parent frames. Each ViewTag.fl and each frame's
												// Uri tag (read by delete and preview) are updated
												// to match, and then the session's path order is
												// swapped to mirror the screen.
												frameReached.removeView(viewReached);
												frameDropped.removeView(viewDropped);
												vtDropped.fl = frameReached;
												vtReached.fl = frameDropped;
												frameReached.setTag(uriDropped);
												frameDropped.setTag(uriReached);
												frameReached.addView(viewDropped, 0);
												frameDropped.addView(viewReached, 0);
												Log.d(TAG, "Before swap ----");
												session.printCurrentWorkItems();
												// The session order is swapped by file path after
												// the views, so both orders stay the same.
												session.changeUrisPosition(Helpers.getFilePath(uriDropped, StepBaseActivity.this), Helpers.getFilePath(uriReached, StepBaseActivity.this));
												Log.d(TAG, "After swap ----");
												session.printCurrentWorkItems();
												Log.d(TAG, "ACTION_DROP changeUrisPosition");
											} else
												Log.d(TAG, "ACTION_DROP is NOT instance of ViewTag");
										} else
											Log.d(TAG, "ACTION_DROP viewReached.getTag() IS null");
									} else
										Log.d(TAG, "ACTION_DROP frameReached.getChildCount() == 0");
								} else
									Log.d(TAG, "ACTION_DROP frameReached == viewDropped.getParent()");
								viewDropped.setVisibility(View.VISIBLE);
								break;
							// Whether or not a drop happened, the end of a drag makes the hidden
							// view visible again.
							case DragEvent.ACTION_DRAG_ENDED:
								View draggedView = (View) dragEvent.getLocalState();
								if (draggedView != null) {
									draggedView.setVisibility(View.VISIBLE);
								}

						}
						// Returning true keeps this frame receiving the drag events that follow.
						return true;
					}
				});
			}
			// From here the ImageView sizing and bitmap apply to the inner video frame.
			frame = videoFrame;
		}
		Log.d(TAG, "ChildCount: " + frame.getChildCount());
		for (int i = 0; i < frame.getChildCount(); i++) {
			View childView = frame.getChildAt(i);
			if (childView instanceof ImageView) {
				ImageView imageView = (ImageView) childView;
				ViewGroup.LayoutParams lps = imageView.getLayoutParams();
				lps.width = mThumbWidth;
				lps.height = mThumbHeight;
			}
		}
		if (thumb != null) {
			ImageView preview = frame.findViewById(R.id.videoPreviewImage);
			preview.setImageBitmap(thumb);
		}
	}

	/**
	 * Only starts the in-app camera when some activity answers the system video capture action;
	 * otherwise an error message is dispatched.
	 */
	protected void dispatchTakeVideoIntent() {
		if (!isIntentAvailable(getApplicationContext(), MediaStore.ACTION_VIDEO_CAPTURE)) {
			System.out.println();
			app.dispatchMessage(1001, getResources().getString(R.string.error_action_video_capture_not_available));
			return;
		}

		startVideoActivity();
	}

	/**
	 * Requires twice the total size of the regular clips in free space. For example, three 40 MB
	 * clips need 240 MB. The merge runs on the job handler, and the callback runs on the UI thread
	 * after a successful merge.
	 */
	protected void combine(final VideoProcessCallback videoProcessCallback) {
		long filesSize = 0;

		for(String fileName : session.getCurrentWorkItemsNotInformational()) {

			final File file = new File(fileName);
			Log.d(TAG, "File size: " + file.length());

			filesSize += file.length();
		}

		final long neededStorage = filesSize * 2L;

		final long freeSpace = StorageHelper.getFreeExternalMemory();

		if(freeSpace < neededStorage) {

			showMessage("There's only " + StorageHelper.bytesToHuman(freeSpace) + " available in file system. Please, release more space to continue.", "Low Storage Availability");

		}else {

			app.dispatchMessage(1002, "Combining...");
			app.getJobHandler().post(new Runnable() {
				@Override
				public void run() {
					try {
						// The merged output gets a new name, so the input clips stay unchanged
						// until removeSequences deletes them.
						String file = app.newFileName("merged", MediaHelpers.MEDIA_TYPE_VIDEO);
						Log.d(TAG, "Combine sequences");

						finalVideoDuration = 0;
						// The duration is summed for the progress estimate. If any file is
						// missing, a debug log is sent, the error is shown and the combine stops.
						for (String uri : session.getCurrentWorkItemsNotInformational()) {
							if (new File(uri).exists()) {
								finalVideoDuration += MediaHelpers.getDuration(Uri.parse(uri), StepBaseActivity.this);
								Log.d(TAG, "[CUSTOM VIDEO LIBRARY][combine] Video path: " + uri);
							} else {
								RestUtils.sendDebugLog(app, "Video file does not exists at path " + uri);
								app.dispatchMessage(1001, "Video file does not exists at path " + uri);
								return;
							}
						}

						// The session's fade flag is set before combining.
						session.setUseFade(true);
						// Blocks until the merge returns. The output file's existence is checked
						// right after this call.
						MediaHelpers.combineSequences(
								session.getCurrentWorkItemsNotInformational(),
								file,
								StepBaseActivity.this,
								new MediaHelpers.CombineSequencesCallback() {
									@Override
									public void onUsingFFmpeg() {
										Log.d(TAG, "Combine sequences - FFMPEG is required");
										app.dispatchMessage(1002, "Processing sequences: 0%");
									}

									@Override
									public void progress(int percent) {
										if (ffmpegTimer == null)
											app.dispatchMessage(1004, "Processing video sequences: " + percent + "%");
										// progress stalls at 99% while ffmpeg optimizes; estimate the rest from the duration
										if (percent == 99 && ffmpegTimer == null) {
											// Example: a finalVideoDuration of 20000 gives a total
											// of 26000, so 13000 ms after the start the message
											// reads 50%. Values past 100 are capped.
											ffmpegTotalTime = (int) (finalVideoDuration * 1.3);
											ffmpegStartTime = System.currentTimeMillis();
											ffmpegTimer = new Timer();
											ffmpegTimer.schedule(
													new TimerTask() {
														@Override
														public void run() {
															int percent = (int) (((System.currentTimeMillis() - ffmpegStartTime) * 100) / ffmpegTotalTime);
															percent = percent > 100 ? 100 : percent;
															app.dispatchMessage(1004, "Optimizing: " + percent + "%");
														}
													},
													1000,
													1000										);
										}
									}
								});
						// The estimate timer is stopped and set to null, so the next merge starts
						// a new estimate.
						if (ffmpegTimer != null) {
							ffmpegTimer.cancel();
							ffmpegTimer = null;
						}

						// When the output file is missing, an error is shown and the sequences
						// are kept; only an existing output is stored as the combined video.
						final Uri f = Uri.parse(file);
						if (!new File(file).exists()) {
							showError("There was an error combining sequences.\nStorage needed: "
									+ StorageHelper.bytesToHuman(neededStorage)
									+ "\nAvailable: " + StorageHelper.bytesToHuman(StorageHelper.getFreeExternalMemory()));
							return;
						}
						session.setVideoCombined(file);
						mVideoUri = f;
						// The rebuild deletes the input clip files, shows the merged video first
						// and then adds the informational clips again from their list.
						uiHandler.post(new Runnable() {
							@Override
							public void run() {
								if (mButtonCombine != null) {
									mButtonCombine.setEnabled(false);
									mButtonCombine.setAlpha(0.5f);
								}
								removeSequences();
								addSequence(f);
								for (String informationalVideo : session.getCurrentWorkItemsInformational()) {
									addSequence(Uri.parse(informationalVideo));
								}
							}
						});

						app.dispatchMessage(1004, "Optimizing...");

						uiHandler.post(new Runnable() {
							@Override
							public void run() {
								if (mButtonCombine != null)
									mButtonCombine.setEnabled(false);
							}
						});

						app.dispatchMessage(1003);
						// Runs only when the merge produced a file; the early returns and
						// exceptions above skip it.
						if (videoProcessCallback != null)
							runOnUiThread(new Runnable() {
								@Override
								public void run() {
									videoProcessCallback.onProcessDone();
								}
							});
					} catch (Exception e) {
						logError(e);
						app.dispatchMessage(1001, e.toString());
					}
				}
			});
		}
	}

	/**
	 * Completion hook for combine and combineAudio, called on the UI thread when processing
	 * succeeds.
	 */
	public interface VideoProcessCallback {
		void onProcessDone();
	}

	/**
	 * Builds the final video and starts the export. Free space must be at least twice the size of
	 * the files involved. The session needs a stock or repair item and a combined video with
	 * audio. Intro, combined video, informational clips and outro are merged into one file, copied
	 * with the pictures to the camera roll, packaged by checkVideoUpload, and then either
	 * summarised or uploaded.
	 */
	protected void prepareUpload() {
		Crashlytics.log(Log.INFO, TAG, "prepareUpload");

		//Check file size before upload

        File videoCombinedFile = new File(session.getVideoCombinedUri() == null ? "" : session.getVideoCombinedUri());
		Log.d(TAG, "File size: " + videoCombinedFile.length());
		long filesSize = 0;
		filesSize += videoCombinedFile.length();

		// Cached bitmaps are released from every picture, including unchecked ones. Only checked
		// pictures count toward the size.
		for(PhotoItem item : session.getPictures()) {

			if (item.getBitmap() != null) {
				item.setBitmap(null);
			}
			if(!item.isChecked())
				continue;

			final File file = new File(item.getPath());
			Log.d(TAG, "File size: " + file.length());

			filesSize += file.length();
		}

		for(PhotoItem item : session.getAdditionalPictures()) {

			if (item.getBitmap() != null) {
				item.setBitmap(null);
			}
			if(!item.isChecked())
				continue;

			final File file = new File(item.getPath());
			Log.d(TAG, "File size: " + file.length());

			filesSize += file.length();
		}

		for(Silhouette item : session.getSilhouettePictures().values()) {

			final File file = new File(item.getImagePath());
			Log.d(TAG, "File size: " + file.length());

			filesSize += file.length();
		}

		// Doubled like in combine. Silhouette images are always counted because they have no
		// checked flag.
		final long neededStorage = filesSize * 2L;

		final long freeSpace = StorageHelper.getFreeExternalMemory();

		if(freeSpace < neededStorage) {

			showMessage("There's only " + StorageHelper.bytesToHuman(freeSpace) + " available in file system. Please, release more space to continue.", "Low Storage Availability");

		}else {

			StockItem stockItem = session.getCurrentStockItem();
			RepairItem repairItem = session.getRepairItem();
			// Without a stock or repair item there is nothing to attach the upload to. The message
			// names the item type of the selected app.
			if (stockItem == null && repairItem == null) {
				if (session.isServiceApp()) {
					if (session.getSelectedApp() == Session.App.OMR)
						showError("Repair item not found.");
					else
						showError("CMH item not found.");
				} else {
					showError("Stock item not found.");
				}
				return;
			}
			if (session.getVideoCombinedUri() == null || !session.isWithAudio()) {
				toastText("Combine video and set audio before upload");
				return;
			}
			// The output is named after the stock number, or the repair order when there is no
			// stock item, with spaces replaced: "AB 12" becomes "AB_12".
			String id = session.getCurrentStockItem() != null ? session.getCurrentStockItem().getStockNumber()
					.replaceAll(" ", "_") : session.getRepairItem().getRo().replaceAll(" ", "_");
			final String aux = app.newFileName(id, MediaHelpers.MEDIA_TYPE_VIDEO);
			try {
				finalVideoDuration = 0;
				List<String> videos = new LinkedList<String>();
				// The order is intro, combined video, informational clips, outro. With none of the
				// extras, the combined video alone is still passed through ffmpeg into the named
				// file.
				if (session.getVideoIntro() != null || session.getVideoOutro() != null || session.getCurrentWorkItemsInformational().size() > 0) {
					if (session.getVideoIntro() != null) {
						videos.add(session.getVideoIntro().getUri());
						Log.d(TAG, "[CUSTOM VIDEO LIBRARY][INTRO] Video path: " + session.getVideoIntro().getUri());
						finalVideoDuration += MediaHelpers.getDuration(Uri.parse(session.getVideoIntro().getUri()), StepBaseActivity.this);
					}
					videos.add(session.getVideoCombinedUri());
					finalVideoDuration += MediaHelpers.getDuration(Uri.parse(session.getVideoCombinedUri()), StepBaseActivity.this);
					for (String informationalUri : session.getCurrentWorkItemsInformational()) {
						videos.add(informationalUri);
						Log.d(TAG, "[CUSTOM VIDEO LIBRARY][INFORMATIONAL] Video path: " + informationalUri);
						finalVideoDuration += MediaHelpers.getDuration(Uri.parse(informationalUri), StepBaseActivity.this);
					}
					if (session.getVideoOutro() != null) {
						videos.add(session.getVideoOutro().getUri());
						Log.d(TAG, "[CUSTOM VIDEO LIBRARY][OUTRO] Video path: " + session.getVideoOutro().getUri());
						finalVideoDuration += MediaHelpers.getDuration(Uri.parse(session.getVideoOutro().getUri()), StepBaseActivity.this);
					}
				} else {
					videos.add(session.getVideoCombinedUri());
					finalVideoDuration += MediaHelpers.getDuration(Uri.parse(session.getVideoCombinedUri()), StepBaseActivity.this);
				}

				Log.d(TAG, "[CUSTOM VIDEO LIBRARY][COMBINING ALL SEQUENCES]");
				MediaHelpers.combineSequencesFfmpeg(
						videos,
						aux,
						StepBaseActivity.this,
						new MediaHelpers.CombineSequencesCallback() {
							@Override
							public void onUsingFFmpeg() {
								app.dispatchMessage(1002, "Processing video sequences: 0%");
							}

							@Override
							public void progress(int percent) {
								if (ffmpegTimer == null)
									app.dispatchMessage(1004, "Processing video sequences: " + percent + "%");
								if (percent == 99 && ffmpegTimer == null) {
									ffmpegTotalTime = (int) (finalVideoDuration * 1.3);
									ffmpegStartTime = System.currentTimeMillis();
									ffmpegTimer = new Timer();
									ffmpegTimer.schedule(
											new TimerTask() {
												@Override
												public void run() {
													int percent = (int) (((System.currentTimeMillis() - ffmpegStartTime) * 100) / ffmpegTotalTime);
													percent = percent > 100 ? 100 : percent;
													app.dispatchMessage(1004, "Optimizing: " + percent + "%");
												}
											},
											1000,
											1000
									);
								}
							}
						}, true);
				// The intro and outro are cleared as soon as the merge returns. checkVideoUpload
				// therefore finds no separate intro or outro file and packages only the merged
				// video.
				session.setVideoIntro(null);
				session.setVideoOutro(null);
				if (ffmpegTimer != null) {
					ffmpegTimer.cancel();
					ffmpegTimer = null;
				}

				// Every input, including the earlier combined file, is deleted, leaving the named
				// output as the only video.
				for(String videoPath : videos){
					Helpers.deleteFile(videoPath);
				}
				session.setVideoCombined(aux);
				session.setWithAudio(true);
				videoCombinedFile = new File(aux);
				MediaMetadata metadata = new MediaMetadata(Uri.parse(aux), StepBaseActivity.this);
				Log.d(TAG, String.format("----- Final video ----- \nResolution: %d x %d \nSize: %s \n------------", metadata.getWidth(), metadata.getHeight(), Utils.bytesToHumanReadable(videoCombinedFile.length())));
				Log.i("test", "ffmpeg4android finished successfully");
			} catch (Exception e) {
				Crashlytics.log(Log.ERROR, TAG, e.getMessage());
				Log.e("test", "vk run exception.", e);
				app.dispatchMessage(1001, e.toString());
				return;
			}
			setProgressDialogMessage("Preparing video: 90%");
			List<String> paths = new ArrayList<>();
			String cameraRoolDir = app.getCameraRollDir();

			// The camera roll copies keep the original file names. Any failed copy stops the
			// export before packaging.
			String fileName = Helpers.getFileName(Uri.parse(session.getVideoCombinedUri()), this);

			if (!Helpers.copyFile(session.getVideoCombinedUri(), cameraRoolDir + fileName)) {
				app.dispatchMessage(1001, "Error copying video to camera roll");
				RestUtils.sendDebugLog(app, "Error copying to camera roll");
				return;
			}
			paths.add(cameraRoolDir + fileName);
			setProgressDialogMessage("Preparing video: 92%");

			List<PhotoItem> pictures = session.getPictures();

			pictures.addAll(session.getAdditionalPictures());

			for (PhotoItem item : pictures) {
				if(!item.isChecked())
					continue;
				fileName = Helpers.getFileName(Uri.parse(item.getPath()), this);
				if (!Helpers.copyFile(item.getPath(), cameraRoolDir + fileName)) {
					app.dispatchMessage(1001, "Error copying image '" + fileName + "' to camera roll");
					RestUtils.sendDebugLog(app, "Error copying to camera roll 2");
					return;
				}
				paths.add(cameraRoolDir + fileName);
			}

			Collection<Silhouette> silhouettes = session.getSilhouettePictures().values();
			for (Silhouette item : silhouettes) {
				fileName = Helpers.getFileName(Uri.parse(item.getImagePath()), this);
				if (!Helpers.copyFile(item.getImagePath(), cameraRoolDir + fileName)) {
					app.dispatchMessage(1001, "Error copying image '" + fileName + "' to camera roll");
					RestUtils.sendDebugLog(app, "Error copying to camera roll 3");
					return;
				}
				paths.add(cameraRoolDir + fileName);
			}
			// Scans the copied files so the gallery can list them.
			MediaScannerConnection.scanFile(this, paths.toArray(new String[paths.size()]), null, null);
			setProgressDialogMessage("Preparing video: 94%");

			// Set to null first, so only a checkVideoUpload that finishes leaves it non-null.
			mUploadJson = null;
			checkVideoUpload();
			// A package that was not made (its error already shown) leaves the work items alone.
			if (mUploadJson == null)
				return;
			// After 2000 ms the work items, intro and outro are cleared, the setExported hook
			// runs, the session is saved, and the next step depends on the app.
			uiHandler.postDelayed(new Runnable() {
				@Override
				public void run() {
					dismissProgressDialog();
					session.getCurrentWorkItems().clear();
					session.setVideoIntro(null);
					session.setVideoOutro(null);

					setExported();

					sessionManager.save(getApplicationContext(), session);

					// AOV shows the export summary, whose continue action returns to the menu.
					// CMA, OMR and CMH upload the package in the background.
					switch (session.getSelectedApp()) {
						case AOV:
							new ExportSummaryAlertDialog(StepBaseActivity.this, new ExportSummaryAlertDialog.ExportSummaryAlertDialogListener() {
								@Override
								public void onView360() {
									app.showActivity(StepBaseActivity.this, View360Activity.class);
								}

								@Override
								public void onContinue() {
									app.setGoBackToMenu(true);
									clearData();
									finish();
								}
							}).show();
							break;
						case CMA:
						case OMR:
						case CMH:

							showProgressDialog("Uploading");
							new DoUpload().execute(mUploadJson);
							break;
					}
				}
			}, 2000);
		}
	}

	/**
	 * Stages files in a new upload directory: the intro and outro are moved in and the combined
	 * video is copied in and to the final video store. It then writes a placeholder image and a
	 * metadata JSON, archives the directory as tar.bz2, and writes the descriptor file. Any
	 * failure returns early and leaves mUploadJson null.
	 */
	protected void checkVideoUpload() {
		Crashlytics.log(Log.INFO, TAG, "checkVideoUpload");
		if (session.getVideoCombinedUri() == null || !session.isWithAudio()) {
			return;
		}
		// Each call uses a new upload directory, so files from an earlier package are not archived
		// again.
		uploadDir = app.newDirUpload() + "/";

		String fileName = Helpers.getFileName(Uri.parse(session.getVideoCombinedUri()), this);
		String introName = null;
		String outroName = null;

		if (session.getVideoIntro() != null) {
			introName = Helpers.getFileName(Uri.parse(session.getVideoIntro().getUri()), this);
			if (!Helpers.moveFile(Helpers.getFilePath(Uri.parse(session.getVideoIntro().getUri()), this), uploadDir + introName)) {
				app.dispatchMessage(1001, "Error moving file");
				return;
			}
		}
		if (session.getVideoOutro() != null) {
			outroName = Helpers.getFileName(Uri.parse(session.getVideoOutro().getUri()), this);
			if (!Helpers.moveFile(Helpers.getFilePath(Uri.parse(session.getVideoOutro().getUri()), this), uploadDir + outroName)) {
				app.dispatchMessage(1001, "Error moving file");
				return;
			}
		}
		String filePath = session.getVideoCombinedUri();
		Helpers.copyFile(filePath, app.finalVideoStore());

		final StockItem stockItem = session.getCurrentStockItem();
		final RepairItem repairItem = session.getRepairItem();
		// Service apps need a repair item and the others a stock item. This check runs after the
		// combined video has already been copied to the final store.
		if (session.isServiceApp()) {
			if (repairItem == null) {
				showError("Repair item not found.");
				return;
			}
		} else {
			if (stockItem == null) {
				showError("Stock item not found.");
				return;
			}
		}
		setProgressDialogMessage("Preparing video: 95%");
		if (!Helpers.copyFile(filePath, uploadDir + fileName)) {
			app.dispatchMessage(1001, "Error moving file");
			return;
		}
		setProgressDialogMessage("Preparing video: 96%");
		MediaMetadata metadata = MediaHelpers.getMediaMetadata(Uri.parse(filePath), this);
		// The placeholder uses the frame at 1 ms. If there is none, it falls back to the last
		// existing session picture.
		Bitmap bitmap = metadata.getFrameAtTime(1l);
		if (bitmap == null) {
			for (PhotoItem item : session.getPictures()) {
				File picFile = new File(item.getPath());
				if (picFile.exists()) {
					bitmap = Utils.getBitmapFromFile(item.getPath());
				}
			}
		}
		// Scales and centre-crops the chosen frame to 640 by 360.
		bitmap = ThumbnailUtils.extractThumbnail(bitmap, 640, 360);
		String placeHolder = "placeholder" + Utils.getTimeStamp("yyyyMMddHHmmsszzz") + ".jpg";
		Utils.saveImage(bitmap, uploadDir + placeHolder);
		// Duration is stored in whole seconds, and size is the combined file's length in bytes.
		long duration = metadata.getDuration() / 1000;
		long size = new File(filePath).length();
		setProgressDialogMessage("Preparing video: 97%");
		JSONObject mainObject = new JSONObject();
		JSONObject metadataObject = new JSONObject();
		JSONArray mediaArray;
		String pathToImage;
		int sequenceNumber;
		try {
			// Both dates are written with minute precision and seconds fixed at 00.
			metadataObject.put("RecordDate", Helpers.getTimeStamp("yyyy-MM-dd HH:mm:00"));
			metadataObject.put("ImportDate", Helpers.getTimeStamp("yyyy-MM-dd HH:mm:00"));
			if (session.isServiceApp()) {
				metadataObject.put("RoNumber", repairItem.getRo());
				metadataObject.put("FirstName", repairItem.getFirstName());
				metadataObject.put("LastName", repairItem.getLastName());
				metadataObject.put("CompanyName", repairItem.getCompany());
				metadataObject.put("DealershipId", session.getSelectedDealer().getId());
				metadataObject.put("ServiceType", session.getSelectedApp() == Session.App.OMR ? "OMR_PRO" : "CMH_PRO");
			} else {
				metadataObject.put("Category", 1);
				metadataObject.put("videoID", stockItem.getStockid());
				metadataObject.put("stockID", stockItem.getStockid());
				metadataObject.put("stockNumber", stockItem.getStockNumber());
				metadataObject.put("make", stockItem.getMake());
				metadataObject.put("model", stockItem.getModel());
				metadataObject.put("isNew", stockItem.isNewCar());
				metadataObject.put("year", stockItem.getYear());
				metadataObject.put("vin", stockItem.getVin());
				metadataObject.put("trim", stockItem.getTrimExtras());
				metadataObject.put("color", stockItem.getColor());
				metadataObject.put("mileage", stockItem.getMilage());
				metadataObject.put("dealerID", session.getSelectedDealer().getId());
				metadataObject.put("customerName", stockItem.getCustomerName());
				metadataObject.put("customerEmail", stockItem.getCustomerEmail());
				metadataObject.put("customerPhone", stockItem.getCustomerPhone());
				metadataObject.put("customerCrmNumber", stockItem.getCustomerCrmNumber());
			}
			metadataObject.put("userID", session.getUser().getId());
			metadataObject.put("video-file", fileName);
			metadataObject.put("use_watermark", checkBoxWatermark.isChecked());
			if (introName != null) {
				metadataObject.put("video-intro-file", introName);
			}
			if (outroName != null) {
				metadataObject.put("video-outro-file", outroName);
			}
			// One counter covers pictures and silhouettes. Three checked pictures take 0, 1 and 2,
			// and the first silhouette takes 3.
			sequenceNumber = 0;
			setProgressDialogMessage("Preparing video: 98%");
			mediaArray = new JSONArray();
			for (PhotoItem item : session.getPictures()) {
				if(!item.isChecked())
					continue;
				pathToImage = Helpers.getFileName(Uri.parse(item.getPath()), this);
				Log.d(TAG, String.format("Moving pic %s", pathToImage));
				// Pictures are moved into the staging directory, while silhouettes are copied and
				// then deleted. Either way the original path no longer holds the file afterwards.
				if (!Helpers.moveFile(item.getPath(), uploadDir + pathToImage)) {
					app.dispatchMessage(1001, "Error moving file");
					return;
				}
				Helpers.deleteFile(item.getPath());

				JSONObject object = new JSONObject();
				object.put("pathToImage", pathToImage);
				object.put("sequenceNumber", sequenceNumber++);
				object.put("title", pathToImage);

				mediaArray.put(object);
			}

			for (Silhouette item : session.getSilhouettePictures().values()) {
				String pictPath = item.getImagePath();
				String pictName = Helpers.getFileName(Uri.parse(pictPath), this);
				Log.d(TAG, String.format("Moving pic %s", pictName));
				if (!Helpers.copyFile(pictPath, uploadDir + pictName)) {
					app.dispatchMessage(1001, "Error moving file");
					return;
				}
				Helpers.deleteFile(pictPath);

				JSONObject object = new JSONObject();
				object.put("pathToImage", pictName);
				object.put("sequenceNumber", sequenceNumber++);
				object.put("title", pictName);
				object.put("position", item.getPosition());
				object.put("silhouette_id", item.getSilhouetteId());

				mediaArray.put(object);
			}

			setProgressDialogMessage("Preparing video: 99%");
			metadataObject.put("imageRecords", mediaArray);
			metadataObject.put("placeholder", placeHolder);
			metadataObject.put("duration", duration);

			metadataObject.put("video_length", size);

			// The whole staging directory becomes one tar.bz2 archive, and only the result of the
			// write decides success.
			CkTar tar = new CkTar();

			boolean success = tar.UnlockComponent("CHILKAT_UNLOCK_CODE");
			tar.AddDirRoot(uploadDir);

			String zipfile = app.newFileName("zip", 4);
			success = tar.WriteTarBz2(zipfile);
			if (!success) {
				app.dispatchMessage(1001, "Error compressing files: " + tar.lastErrorText());
				return;
			}

			setProgressDialogMessage("Preparing video: 100%");
			mainObject.put("compressedfile", zipfile);
			mainObject.put("videopath", uploadDir + fileName);
			if (!session.isServiceApp())
				mainObject.put("stocknumber", session.getCurrentStockItem().getStockNumber());

			// The size shown is measured again from the staged video, intro and outro, using
			// decimal units and integer division. For example, 2,500,000 bytes becomes 2500 KB and
			// then 2 MB, and 999 stays "999 BYTES".
			String sizeFormat = " BYTES";
            size = new File(uploadDir + fileName).length();

            if(introName != null)
                size += new File(uploadDir + introName).length();

            if(outroName != null)
                size += new File(uploadDir + outroName).length();

			if (size > 1000) {
				size = size / 1000;
				sizeFormat = " KB";
			}
			if (size > 1000) {
				size = size / 1000;
				sizeFormat = " MB";
			}
			mainObject.put("videosize", size + sizeFormat);
			mainObject.put("creationdate", Helpers.getTimeStamp("dd MMM yyyy"));
			mainObject.put("metadata", metadataObject);

			jsonFile = app.newFileName("upload", MediaHelpers.MEDIA_TYPE_JSON);
			Log.d(TAG, jsonFile);
			mainObject.put("jsonfilename", jsonFile);

			// A failed write is only logged, and mUploadJson is still set below.
			BufferedWriter writer = null;
			try {
				writer = new BufferedWriter(new FileWriter(new File(jsonFile)));
				writer.write(mainObject.toString());
				writer.flush();
			} catch (Exception e) {
				Crashlytics.log(Log.ERROR, TAG, e.getMessage());
				Log.e(TAG, e.toString());
			} finally {
				if (writer != null) {
					try {
						writer.close();
					} catch (IOException e) {
					}
				}
			}
			mUploadJson = mainObject;
			setProgressDialogMessage("Preparing video: 100%");
		} catch (JSONException e) {
			e.printStackTrace();
			app.dispatchMessage(1001, e.toString());
		} finally {
			// Runs on every path through the try, including the early returns after a failed move
			// or archive.
			uploaded = true;
		}
	}

	protected void setExported() {

	}

	/**
	 * Sends the archive and metadata to the server, then gets the dealer's CRM list and opens
	 * sharing. Any path through completion or a confirmed cancel returns to the menu and clears
	 * the session.
	 */
	protected class DoUpload extends AsyncTask<JSONObject, Void, String> {

		@Override
		protected String doInBackground(JSONObject... params) {
			Crashlytics.log(Log.INFO, TAG, "DoUpload.doInBackground");
			JSONObject mainObject;
			String response = null;
			try {
				mainObject = params[0];
				// The multipart body has the metadata JSON as the text part PayloadMetaData and
				// the archive file as payload-data.
				File file = new File(mainObject.getString("compressedfile"));
				FileBody fileBody = new FileBody(file);
				MultipartEntityBuilder builder = MultipartEntityBuilder.create();
				builder.addTextBody("PayloadMetaData", mainObject.getJSONObject("metadata")
						.toString());
				builder.addPart("payload-data", fileBody);

				// CMA uploads go to one endpoint and every other app to the repair endpoint.
				String url = session.getSelectedApp() == Session.App.CMA
						? "https://admin.dealervideo.example/res-tful/android-cma-video-v2"
						: "https://admin.dealervideo.example/res-tful/android-repair-video";
				response = RestUtils.doPostFile(builder.build(), url, session.getAuthorization(), new ProgressHttpEntityWrapper.ProgressCallback() {
					@Override
					public void progress(float progress) {
						int percent = (int) progress;
						setProgressDialogMessage("Uploading " + percent + "%");
						if (percent == 100) {
							setProgressDialogMessage("Processing");
						}
					}
				});
			} catch (Exception e) {
				Log.e(TAG, null, e);
				// When the device is offline or the connection is slow, the user is asked to check
				// the connection; otherwise the exception message is shown. In both cases null is
				// returned.
				if (!Connectivity.isConnected(StepBaseActivity.this) || !Connectivity.isConnectedFast(StepBaseActivity.this))
					app.dispatchMessage(1001, "Please, check your internet connection and try again.");
				else
					app.dispatchMessage(1001, e.getMessage());
			}
			return response;
		}

		@Override
		protected void onPostExecute(String response) {
			// A null response means the failure was already reported, so nothing else happens.
			if (response == null)
				return;

			Crashlytics.log(Log.INFO, TAG, "DoUpload.onPostExecute");

			dismissProgressDialog();
			try {
				JSONObject jsonResp = new JSONObject(response);
				if ("success".equalsIgnoreCase(jsonResp.getString("status"))) {
					JSONObject jsonData = jsonResp.getJSONObject("data");
					JSONObject video = jsonData.getJSONObject("video");
					JSONArray images = jsonData.getJSONArray("images");
					// A null id in the response becomes 0.
					int videoId = video.isNull("id") ? 0 : video.getInt("id");
					video.getString("url");

					String admin_name = session.getSelectedDealer().getName();
					// A non-empty admin_name preference replaces the dealer name in the share
					// text.
					String admin_name2 = app.getPreferenceString("admin_name", null);
					if (admin_name2 != null && admin_name2.length() > 0) {
						admin_name = admin_name2;
					}
					String subject;
					if (Utils.isValidNotEmpty(session.getUser().getMailSubject())) {
						subject = session.getUser().getMailSubject();
					} else if (Utils.isValidNotEmpty(session.getSelectedDealer().getMailSubject())) {
						subject = session.getSelectedDealer().getMailSubject();
					}
					String text = "Please find a video for the vehicle you are interested in from "
							+ admin_name
							+ " VIDEO_URL";
					if (session.isServiceApp()) {
						text = "Your Technician at "
								+ admin_name
								+ " has sent you a Video Multi-point Inspection. Please click on the link below to view your personalized video. Your Service Advisor will be in touch shortly, if any additional work is recommended at this time.\r\nVIDEO_URL";
					}
					List<String> imagesPaths = new ArrayList<>();
					if (images.length() > 0) {
						text += "\r\n\r\n";
						text += "Images:\r\n";
						for (int i = 0; i < images.length(); i++) {
							JSONObject imageObject = images.getJSONObject(i);
							text += imageObject.getString("url") + "\r\n";
							imagesPaths.add(imageObject.getString("url"));
						}
					}
					// The id passed to sharing is stock_id for CMA and repair_id for the other
					// apps.
					int stockId = session.getSelectedApp() == Session.App.CMA ? jsonData.getInt("stock_id") : jsonData.getInt("repair_id");

					// The local descriptor and staging directory are deleted only after the server
					// reports success.
					Helpers.deleteFile(jsonFile);
					Helpers.deleteDirectory(uploadDir);

					new AsyncTask<Void, Void, String>() {
						@Override
						protected String doInBackground(Void... params) {
							String response = null;
							try {
								JSONObject jsonParam = new JSONObject();
								jsonParam.put("dealership_id", session.getSelectedDealer().getId());
								jsonParam.put("info", "GET_CRM");
								StringEntity entity = new StringEntity(jsonParam.toString());
								response = RestUtils.doPost(entity,
										"https://admin.dealervideo.example/res-tful/pulls",
										session.getAuthorization(),
										"application/json"
								);

							} catch (Exception e) {
								Log.e(TAG, null, e);
							}
							return response;
						}

						@Override
						protected void onPostExecute(String response) {
							try {
								JSONObject object = new JSONObject(response);
								JSONArray data = object.getJSONArray("data");
								// The session's CRM list is replaced by the fetched entries. If
								// the fetch or parsing fails, the error is logged and sharing
								// still starts.
								session.getCrms().clear();
								for (int i = 0; i < data.length(); i++) {
									CRM crm = new CRM(data.getJSONObject(i));
									session.getCrms().add(crm);
								}
							} catch (Exception e) {
								Log.e(TAG, null, e);
							}
							ShareController.getInstance().shareCmaOmrVideoImages(videoId, stockId, imagesPaths, StepBaseActivity.this);
							ShareController.getInstance().setOnShareControllerListener(new ShareController.OnShareControllerListener() {
								@Override
								public void onCompleted() {
									app.setGoBackToMenu(true);
									clearData();
									finish();
								}

								@Override
								public void onCancel(@Nonnull final ShareController.OnCancelResponseListener onCancelResponseListener) {
									createDialog("Alert", "You will return to apps screens without send the video. Your video will be available on dashboard. Are you sure to cancel?", "YES", "NO", new DialogInterface.OnClickListener() {
										@Override
										public void onClick(DialogInterface dialogInterface, int i) {
											// Confirming the cancel tells the share controller to
											// stop and then leaves for the menu; declining tells
											// it to carry on.
											onCancelResponseListener.cancel(true);
											app.setGoBackToMenu(true);
											clearData();
											finish();
										}
									}, new DialogInterface.OnClickListener() {
										@Override
										public void onClick(DialogInterface dialogInterface, int i) {
											onCancelResponseListener.cancel(false);
										}
									}).show();
								}
							});
						}
					}.execute();

				} else {
					// A non-success status shows the server's message, or "Error uploading files"
					// when there is none.
					String mess = jsonResp.isNull("message") ? "Error uploading files" : jsonResp.getString("message");
					app.dispatchMessage(1001, mess);
				}
			} catch (Exception e) {
				Log.e(TAG, null, e);
				app.dispatchMessage(1001, "response: " + response + " -- " + e.toString());
			}
		}
	}

	/**
	 * Tag on each inner video view. fl is mutable because a drag swap moves the inner view to
	 * another outer frame and must repoint it. The informational flag decides ordering in
	 * firstInformationalVideoPosition and which bitmaps removeSequences clears.
	 */
	protected class ViewTag {
		FrameLayout fl;
		Uri uri;
		boolean isInformationalVideo;

		public ViewTag(FrameLayout fl, Uri uri, boolean isInformationalVideo) {
			this.fl = fl;
			this.uri = uri;
			this.isInformationalVideo = isInformationalVideo;
		}
	}
}
