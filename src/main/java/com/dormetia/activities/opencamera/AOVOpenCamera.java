/*
 * Serves as a camera screen that, when launched with type 3 and either the silhouette or the 360
 * flag, walks through a list of Silhouettable items, showing the current outline, an "n/total"
 * counter and a tappable thumbnail of any photo already taken for it. The list comes from the
 * view360 manager when isView360 is set and from the app otherwise, and currentSilhouette is the
 * one index that the previous/next actions, setupSilhouette and the thumbnail click all share. An
 * orientation dialog is shown while the device is in portrait and is rebuilt on each configuration
 * change. getWithProperSize shrinks a photo larger than 1024 px to a 4:3 size in place.
 */
package com.dormetia.activities.opencamera;

import android.app.Activity;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.dormetia.App;
import com.dormetia.R;
import com.dormetia.activities.camera2.AOVCameraPhotoPreviewActivity;
import com.dormetia.dialog.OrientationDialog;
import com.dormetia.helpers.Helpers;
import com.dormetia.helpers.StorageHelper;
import com.dormetia.logic.Session;
import com.dormetia.network.RestUtils;
import com.dormetia.support.Silhouettable;
import com.dormetia.support.View360Manager;
import com.jaltelix.dialog.AlertDialogUtils;
import com.jaltelix.util.ImageUtils;

import java.io.File;
import java.io.FileOutputStream;
import java.util.List;

public class AOVOpenCamera extends Activity {

	protected OrientationDialog orientationDialog;
	/**
	 * Stays -1 when the intent carries no extras; otherwise it is the "type" extra, defaulting to
	 * 1. Back cancels for 1 and 2, finishes for 3, and does nothing for any other value.
	 */
	private int type;
	private TextView silhouetteCountTextView;
	private ImageView silhouetteImageView, previewImageView;

	View360Manager view360Manager = App.getInstance().getView360Manager();
	App app = App.getInstance();
	Session session = App.getInstance().getSession();
	
	List<Silhouettable> silhouettes;

	/**
	 * Index into silhouettes; the previous/next actions clamp it to 0..size-1.
	 */
	int currentSilhouette = 0;
	boolean isView360 = false;
	boolean isSilhouette = false;
	/**
	 * Makes the resize debug log go out at most once per activity instance.
	 */
	boolean sentSizeDebug = false;

	@Override
	protected void onCreate(Bundle savedInstanceState) {

		type = -1;
		if (getIntent() != null && getIntent().getExtras() != null) {
			type = getIntent().getIntExtra("type", 1);
		}
		
		super.onCreate(savedInstanceState);
		
		orientationDialog = new OrientationDialog(app, this);
		if (Helpers.isInPortrait(this)) {
			orientationDialog.show();
		}
		findViewById(R.id.layout_silhouettes).setVisibility(View.GONE);
		
		if (type > -1) {
			if (type == 3) {
				Intent intent = getIntent();
				if (intent != null) {
					currentSilhouette = intent.getIntExtra("silhouetteIndex", 0);
					isView360 = getIntent().getBooleanExtra("isView360", false);
					isSilhouette = getIntent().getBooleanExtra("isSilhouette", false);
				}
				// Returning here also skips the back-button listener and the hiding of the video
				// switch below.
				if (!isSilhouette && !isView360) {
					return;
				}
				findViewById(R.id.layout_silhouettes).setVisibility(View.VISIBLE);

				// When both flags are set, the 360 list wins.
				if (isView360) {
					silhouettes = view360Manager.getAllSilhouettes();
				} else {
					silhouettes = app.getSilhouettables();
				}

				silhouetteCountTextView = (TextView) findViewById(R.id.text_silhouette_count);
				silhouetteImageView = (ImageView) findViewById(R.id.image_silhouette);
				previewImageView = (ImageView) findViewById(R.id.image_preview);
				previewImageView.setOnClickListener(new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						// Reads currentSilhouette at click time, so the preview follows
						// navigation; an entry without a photo does nothing.
						Silhouettable silhouette = silhouettes.get(currentSilhouette);
						if (silhouette.hasPhoto()) {
							Intent intent = new Intent(AOVOpenCamera.this, AOVCameraPhotoPreviewActivity.class);
							intent.putExtra("path", silhouette.getPath());

							app.showModalActivity(AOVOpenCamera.this, intent);
						}
					}
				});

				currentSilhouette = getIntent().getIntExtra("silhouetteIndex", 0);

				setupSilhouette();
			}
		}

		findViewById(R.id.button_back_action).setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				
				switch (type) {
				case 1:
				case 2:
					setResult(RESULT_CANCELED, null);
					finish();
					break;

				case 3:
					finish();
					break;

				default:
					break;
				}

			}
		});
		
		//hide the video recording button you'll not need it. 
		findViewById(R.id.switch_video).setVisibility(View.GONE);
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);

		// The old dialog is dismissed first so at most one is shown; a new one appears only for
		// portrait.
		if (orientationDialog != null) {
			orientationDialog.dismiss();
			orientationDialog = null;
		}
		if (newConfig.orientation == Configuration.ORIENTATION_PORTRAIT) {
			orientationDialog = new OrientationDialog(app, this);
			orientationDialog.show();
		}
	}

	private File getWithProperSize(File file) {
		final long startTime = System.currentTimeMillis();

		final Bitmap b = ImageUtils.decodeFile(file, true);
		final long endTime = System.currentTimeMillis();
		final long processingTime = endTime - startTime;

		// Decoding failed: an error dialog describes the file and the original file comes back
		// unchanged.
		if (b == null) {
			String text;
			if (file == null){
				text="Error saving photo to a null file path.";
			}
			else{ 

				// Elapsed time uses integer division, so a 1500 ms decode reports "1 seconds".
				text = "Error saving photo to \"" + file.getAbsolutePath() + "\"." +

						"\nAvailable storage: " + StorageHelper.bytesToHuman(StorageHelper.getFreeExternalMemory()) +
						"\nFile exists: " + file.exists() +
						"\nFile size: " + StorageHelper.bytesToHuman(file.length()) +
						"\nTime processing: " + processingTime/1000 + " seconds";
			}
			AlertDialogUtils.showError(this, text);

			return file;
		}

		int width = b.getWidth();
		int height = b.getHeight();

		int MAX_SIZE = 1024;
		if (!sentSizeDebug) {
			sentSizeDebug = true;
			RestUtils.sendDebugLog(app, "Resizing photo from " + width + "x" + height + " to " + MAX_SIZE + "x" + MAX_SIZE*3/4);
		}
		// Only a side over 1024 triggers a resize, and the target is always 4:3: 4000x3000 becomes
		// 1024x768, 3000x4000 becomes 768x1024, and a square 2000x2000 falls to the else branch of
		// width > height and becomes 768x1024.
		if (width > MAX_SIZE || height > MAX_SIZE) {

			// Temporary name made by turning each ".jpg" in the path into "_res.jpg".
			String newPath = file.getAbsolutePath().replace(".jpg","_res.jpg");
			File newFile = new File(newPath);

			Bitmap newImage = Bitmap.createScaledBitmap(b, width > height ? MAX_SIZE : MAX_SIZE*3/4, width > height ? MAX_SIZE*3/4 : MAX_SIZE, true);
			try {
				Helpers.deleteFile(file.getAbsolutePath());
				FileOutputStream out = new FileOutputStream(newFile);
				newImage.compress(Bitmap.CompressFormat.JPEG, 100, out);
				out.flush();
				out.close();
			} catch (Exception e) {
				e.printStackTrace();
			}


			// Moves the resized copy back onto the original path, so the caller's file now holds
			// the smaller image; the original was deleted before the write.
			if (!Helpers.moveFile(newFile.getAbsolutePath(), file.getAbsolutePath())) {
				AlertDialogUtils.showError(this, "Error moving file.");
			}
		}
		return file;
	}



	public void previousSilhouetteAction(View view) {
		currentSilhouette--;
		if (currentSilhouette < 0) {
			currentSilhouette = 0;
		}

		setupSilhouette();
	}

	public void nextSilhouetteAction(View view) {
		currentSilhouette++;
		if (currentSilhouette >= silhouettes.size()) {
			currentSilhouette = silhouettes.size() - 1;
		}
		setupSilhouette();
	}

	private void setupSilhouette() {


		// An empty list or an out-of-range index leaves all views as they were.
		if (silhouettes.size() == 0 || currentSilhouette >= silhouettes.size())  {
			return;
		}

		Silhouettable current = silhouettes.get(currentSilhouette);

		silhouetteImageView.setImageBitmap(current.getSilhouetteBitmap());
		findViewById(R.id.button_previous_silhouette).setVisibility(View.VISIBLE);
		findViewById(R.id.button_next_silhouette).setVisibility(View.VISIBLE);

		// The else-if means that with one silhouette only the previous button is hidden; next
		// stays visible.
		if (currentSilhouette == 0) {
			findViewById(R.id.button_previous_silhouette).setVisibility(View.INVISIBLE);
		}
		else if (currentSilhouette == silhouettes.size() - 1) {
			findViewById(R.id.button_next_silhouette).setVisibility(View.INVISIBLE);
		}

		if (current.hasPhoto()) {
			previewImageView.setImageBitmap(current.getPhotoBitmap());
			previewImageView.setVisibility(View.VISIBLE);
		}
		else {
			previewImageView.setImageBitmap(null);
			previewImageView.setVisibility(View.GONE);
		}

		// One-based counter: index 2 of 5 shows "3/5".
		silhouetteCountTextView.setText((currentSilhouette + 1) + "/" + silhouettes.size());
	}

}
