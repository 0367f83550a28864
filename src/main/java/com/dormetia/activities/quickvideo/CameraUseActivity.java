/*
 * Previews a video given by URI and lets the user play it, retake it, cancel, or use it. Using it
 * first opens a details screen, and when that completes, an upload is scheduled one second later
 * on the app's job handler. The upload copies the video into a fresh upload directory with a
 * placeholder image, compresses it, packs the directory into a bzip2 tar archive, and posts the
 * archive with JSON metadata. On success it reloads the dealer's CRM list and hands the new video
 * to the share controller, whose listener then decides how this screen finishes. The static block
 * loads the native library that CkTar needs.
 */
package com.dormetia.activities.quickvideo;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.media.MediaPlayer;
import android.media.ThumbnailUtils;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.ImageButton;
import android.widget.VideoView;

import com.dormetia.App;
import com.dormetia.R;
import com.dormetia.activities.common.BaseActivity;
import com.dormetia.activities.vlr.VLRDetailsActivity;
import com.dormetia.helpers.Connectivity;
import com.dormetia.helpers.Helpers;
import com.dormetia.helpers.MediaHelpers;
import com.dormetia.helpers.ProgressHttpEntityWrapper;
import com.dormetia.helpers.Utils;
import com.dormetia.logic.CRM;
import com.dormetia.logic.StockItem;
import com.dormetia.network.RestUtils;
import com.dormetia.share.ShareController;
import com.dormetia.support.ActivityCallback;
import com.dormetia.support.MediaMetadata;
import com.chilkatsoft.CkTar;

import java.io.File;
import java.util.ArrayList;

import javax.annotation.Nonnull;

import org.apache.http.HttpEntity;
import org.apache.http.entity.StringEntity;
import org.apache.http.entity.mime.MultipartEntityBuilder;
import org.apache.http.entity.mime.content.FileBody;
import org.json.JSONArray;
import org.json.JSONObject;

public class CameraUseActivity extends BaseActivity {

	/**
	 * The URI travels as a parcelable extra under "video_uri", which onCreate reads back.
	 */
	public static void show(Context context, Uri videoUri) {
		Intent intent = new Intent(context, CameraUseActivity.class);
		intent.putExtra("video_uri", videoUri);
		App.getInstance().showModalActivity(context, intent);
	}


	private ImageButton buttonPlay;

	private Uri mVideoUri;

	/**
	 * Tracks whether the view is playing, so the single play button can act as both start and
	 * stop.
	 */
	private boolean playing;
	private VideoView mVideoView;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_camera_use);

		buttonPlay = findViewById(R.id.buttonPlay);

		mVideoUri = getIntent().getParcelableExtra("video_uri");
		prepareVideo();
	}

	@Override
	protected void onResume() {
		System.out.println();
		ShareController.getInstance().onResume();
		super.onResume();
	}

	/**
	 * Runs on create and after every stop, because stopPlayback leaves the view needing its URI
	 * set again. Errors are only logged, leaving the preview empty.
	 */
	private void prepareVideo() {

		try {
			mVideoView = findViewById(R.id.videoView);
			mVideoView.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {

				@Override
				public void onPrepared(MediaPlayer mp) {
					try {
						// Seeking to 1 ms once prepared moves the player to its first frame before
						// play is pressed.
						mp.seekTo(1);
					} catch (Exception ex) {
						Log.e(TAG, "onPrepared exception: ", ex);
					}
				}
			});

			mVideoView.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {

				@Override
				public void onCompletion(MediaPlayer mp) {
					// Reaching the end goes through the same toggle as a tap on stop, so the icon
					// comes back and the video is prepared again.
					playAction(mVideoView);
				}
			});
			mVideoView.setVisibility(View.VISIBLE);
			mVideoView.setVideoURI(mVideoUri);

		} catch (Exception ex) {
			Log.e(TAG, "onCreate exception: ", ex);
		}

	}

	/**
	 * While playing: shows the play icon, stops and re-prepares. Otherwise it clears the icon and
	 * starts playback. The flag flips after either branch.
	 */
	public void playAction(View view) {
		if (playing) {
			buttonPlay.setImageResource(R.drawable.ic_play);
			mVideoView.stopPlayback();
			prepareVideo();
		} else {
			buttonPlay.setImageBitmap(null);
			mVideoView.start();
		}
		playing = !playing;
	}

	/**
	 * The upload starts only from the details screen's completion callback, after a progress
	 * message and a one-second delay.
	 */
	public void useAction(View view) {
		VLRDetailsActivity.show(this, new ActivityCallback.Callback(ActivityCallback.CallbackType.completion) {
			@Override
			public void completion() {
				app.dispatchMessage(1002, "Preparing to export...");

				app.getJobHandler().postDelayed(new Runnable() {
					@Override
					public void run() {
						upload();
					}
				}, 1000);
			}
		}, true);
	}

	/**
	 * Sets the retake flag on the app before closing, so the screen that handles the result can
	 * start recording again.
	 */
	public void retakeAction(View view) {
		app.setRetakeQuickVideo(true);
		finish();
	}

	/**
	 * Every failure path reports through message code 1001 and returns, leaving the upload
	 * directory in place.
	 */
	private void upload() {

		final StockItem item = session.getCurrentStockItem();
		// Everything placed in this directory is packed into the archive later, so it holds just
		// the placeholder and the video.
		String newUploadDir = app.newDirUpload() + "/";
		String fileName;
		Log.d("QuickVideo", "upload started");
		String videoPath = Helpers.getFilePath(mVideoUri, this);

		MediaMetadata mediaMetadata = MediaHelpers.getMediaMetadata(mVideoUri, this);

		long duration;
		long videoSize;

		// The placeholder is the frame at time 1 cut to 640x360, saved as a timestamped jpg beside
		// the video.
		Bitmap placeholder = mediaMetadata.getFrameAtTime(1);
		Log.d("QuickVideo", String.format("%d x %d", mediaMetadata.getWidth(), mediaMetadata.getHeight()));
		Log.d("QuickVideo", "aspect: " + MediaHelpers.aspectRatio(mVideoUri, this));

		Bitmap ThumbImage = ThumbnailUtils.extractThumbnail(placeholder, 640, 360);
		String placeholderName = "placeholder" + Utils.getTimeStamp("yyyyMMddHHmmsszzz") + ".jpg";
		String ph = newUploadDir + placeholderName;
		Utils.saveImage(ThumbImage, ph);

		// Integer division truncates, for example 65400 becomes 65.
		duration = mediaMetadata.getDuration() / 1000L;
		// Measured on the source file before compression, so "video_length" reports the
		// uncompressed size.
		videoSize = new File(videoPath).length();

		JSONObject json_video = new JSONObject();

		JSONObject json_metaData = new JSONObject();
		fileName = Helpers.getFileName(mVideoUri, this);

		if (!Helpers.copyFile(videoPath, newUploadDir + fileName)) {
			app.dispatchMessage(1001, "Error moving file");
			return;
		}

		Log.d("QuickVideo", "Video videoSize: " + Utils.bytesToHumanReadable(new File(videoPath).length()));

		Log.d("QuickVideo", "compressVideo");
		// Compression progress is shown through message 1004; a null result keeps the uncompressed
		// copy for upload.
		File videoFile = MediaHelpers.compressVideo(new File(newUploadDir + fileName), this, new MediaHelpers.CombineSequencesCallback() {
			@Override
			public void progress(int progress) {
				app.dispatchMessage(1004, "Preparing to export: " + progress + "%");
			}

			@Override
			public void onUsingFFmpeg() {

			}
		});

		if (videoFile != null) {
			Log.d("QuickVideo", "Video videoSizeCompressed: " + Utils.bytesToHumanReadable(videoFile.length()));

			// the compressed copy replaces the original in the upload directory
			new File(newUploadDir + fileName).delete();
			// The compressed file's name is kept relative to the upload directory, for example
			// "/data/up/clip_c.mp4" with directory "/data/up/" gives "clip_c.mp4".
			fileName = videoFile.getAbsolutePath().replace(newUploadDir, "");
		} else {
			Log.d("QuickVideo", "compressVideo failed");
		}
		Log.d("QuickVideo", "compressVideo finished");

		try {

			// Both timestamps use the current time with seconds fixed at 00.
			json_metaData.put("RecordDate", Helpers.getTimeStamp("yyyy-MM-dd HH:mm:00"));
			json_metaData.put("ImportDate", Helpers.getTimeStamp("yyyy-MM-dd HH:mm:00"));
			json_metaData.put("Category", 1);
			json_metaData.put("videoID", item.getStockid());
			json_metaData.put("stockID", item.getStockid());
			json_metaData.put("stockNumber", item.getStockNumber());
			json_metaData.put("make", item.getMake());
			json_metaData.put("model", item.getModel());
			json_metaData.put("isNew", item.isNewCar());
			json_metaData.put("year", item.getYear());
			json_metaData.put("vin", item.getVin());
			json_metaData.put("trim", item.getTrimExtras());
			json_metaData.put("color", item.getColor());
			json_metaData.put("mileage", item.getMilage());
			json_metaData.put("dealerID", session.getSelectedDealer().getId());
			json_metaData.put("customerName", item.getCustomerName());
			json_metaData.put("customerEmail", item.getCustomerEmail());
			json_metaData.put("customerPhone", item.getCustomerPhone());
			json_metaData.put("customerCrmNumber", item.getCustomerCrmNumber());

			json_metaData.put("userID", session.getUser().getId());
			json_metaData.put("video-file", fileName);
			json_metaData.put("use_watermark", true);
			json_metaData.put("imageRecords", new JSONArray());
			json_metaData.put("placeholder", placeholderName);
			json_metaData.put("duration", duration);
			json_metaData.put("video_length", videoSize);


			CkTar tar = new CkTar();

			tar.UnlockComponent("CHILKAT_UNLOCK_CODE");
			// Packs the whole upload directory, the placeholder and the chosen video file.
			tar.AddDirRoot(newUploadDir);

			String fileToCompress = app.newFileName("zip", 4);
			boolean success = tar.WriteTarBz2(fileToCompress);
			if (success != true) {
				app.dispatchMessage(1001, "Error compressing files: " + tar.lastErrorText());
				return;
			}

			json_video.put("compressedfile", fileToCompress);
			json_video.put("videopath", newUploadDir + fileName);
			if (!session.isServiceApp())
				json_video.put("stocknumber", item.getStockNumber());

			// Size text is reduced by 1000 at most twice, for example 2,500,000 bytes becomes 2500
			// KB and then 2 MB; anything above 1000 MB still shows in MB.
			long tamaVideo = new File(newUploadDir + fileName).length();
			String sufix = " BYTES";

			if (tamaVideo > 1000) {
				tamaVideo /= 1000;
				sufix = " KB";
			}
			if (tamaVideo > 1000) {
				tamaVideo /= 1000;
				sufix = " MB";
			}

			json_video.put("videosize", tamaVideo + sufix);
			json_video.put("creationdate", Helpers.getTimeStamp("dd MMM yyyy"));

			Log.d("QuickVideo", "Video size: " + tamaVideo + sufix);

			Log.d("QuickVideo", "Video compressedFilePath: " + Utils.bytesToHumanReadable(new File(fileToCompress).length()));

			json_video.put("metadata", json_metaData);

			String jsonFileName = app.newFileName("upload", MediaHelpers.MEDIA_TYPE_JSON);

			Log.d(TAG, jsonFileName);

			json_video.put("jsonfilename", jsonFileName);


			String response = null;

			try {
				File file = new File(fileToCompress);

				FileBody senderFileBody = new FileBody(file);

				MultipartEntityBuilder builder = MultipartEntityBuilder.create();
				// The multipart body carries the metadata as text and the archive as a file part;
				// the json_video object built above is not sent.
				builder.addTextBody("PayloadMetaData", json_metaData.toString());
				builder.addPart("payload-data", senderFileBody);

				ProgressHttpEntityWrapper.ProgressCallback callback = new ProgressHttpEntityWrapper.ProgressCallback() {
					@Override
					public void progress(float progress) {
						// The float progress is truncated to a whole percent; at 100 the message
						// switches to "Processing" while the server works.
						int percent = (int) progress;
						setProgressDialogMessage("Uploading " + percent + "%");
						if (percent == 100) {
							setProgressDialogMessage(("Processing"));
						}
					}
				};

				HttpEntity httpEntity = builder.build();

				response = RestUtils.doPostFile(httpEntity, "https://admin.app.example/res-tful/android-cma-video-v2", session.getAuthorization(), callback);

				if (response == null) {
					app.dispatchMessage(1001, "Error uploading quick video. Please, check your internet connection and try again.");
					return;
				}

				dismissProgressDialog();

				JSONObject response_json = new JSONObject(response);

				if (!"success".equalsIgnoreCase(response_json.getString("status"))) {
					app.dispatchMessage(1001, "Error uploading quick video. Please, check your internet connection and try again. [2]");
					return;
				}

				JSONObject dataObject = response_json.getJSONObject("data");
				JSONObject videoObject = dataObject.getJSONObject("video");
				// A null video id from the server becomes 0 before it is passed to sharing.
				int videoID = videoObject.isNull("id") ? 0 : videoObject.getInt("id");
				int stockID = dataObject.getInt("stock_id");

				// Local files are removed only after the server reports success.
				Helpers.deleteFile(jsonFileName);
				Helpers.deleteDirectory(newUploadDir);

				// refresh the CRM list for the selected dealership before sharing
				json_video = new JSONObject();
				json_video.put("dealership_id", session.getSelectedDealer().getId());
				json_video.put("info", "GET_CRM");

				String stringEntity = json_video.toString();
				// The session's CRM list is emptied and refilled with whatever the server returns
				// for the selected dealership.
				response = RestUtils.doPost(new StringEntity(stringEntity), "https://admin.app.example/res-tful/pulls", session.getAuthorization(), "application/json");

				json_video = new JSONObject(response);
				JSONArray jsonArray = json_video.getJSONArray("data");
				session.getCrms().clear();

				for (int i = 0; i < jsonArray.length(); i++) {
					CRM crm = new CRM(jsonArray.getJSONObject(i));
					session.getCrms().add(crm);
				}

				ArrayList<String> imageURLList = new ArrayList<>();
				// Sharing is started with an empty image list; its listener then finishes this
				// screen on completion or after the user confirms cancelling.
				ShareController.getInstance().shareCmaOmrVideoImages(videoID, stockID, imageURLList, this);

				ShareController.getInstance().setOnShareControllerListener(new ShareController.OnShareControllerListener() {

					@Override
					public void onCompleted() {
						app.setGoBackToMenu(true);
						finish();
					}

					@Override
					public void onCancel(@Nonnull final ShareController.OnCancelResponseListener onCancelResponseListener) {
						createDialog(
								"Alert",
								"You will return to apps screens without send the video. Your video will be available on dashboard. Are you sure to cancel?",
								"YES",
								"NO",
								new DialogInterface.OnClickListener() {
									@Override
									public void onClick(DialogInterface dialog, int which) {
										onCancelResponseListener.cancel(true);
										app.setGoBackToMenu(true);
										finish();
									}
								},
								new DialogInterface.OnClickListener() {
									@Override
									public void onClick(DialogInterface dialog, int which) {
										onCancelResponseListener.cancel(false);
									}
								}
						)
								.show();
					}
				});


			} catch (Exception ex) {
				// Network and response errors land here: with a fast connection the exception
				// message is shown, otherwise a connectivity hint.
				Log.e(TAG, null, ex);
				if (Connectivity.isConnected(this) && Connectivity.isConnectedFast(this)) {
					app.dispatchMessage(1001, ex.getMessage());
				} else {
					app.dispatchMessage(1001, "Please, check your internet connection and try again.");
				}
			}
		} catch (Exception ex) {
			// Reached by errors outside the network block, such as building the metadata or
			// creating the archive.
			app.dispatchMessage(1001, "Error uploading video [1].");
		}
	}

	public void cancelAction(View view) {
		finish();
	}

	static {
		// Loaded once when the class is initialised, before any CkTar is created in upload.
		System.loadLibrary("chilkat");
	}
}
