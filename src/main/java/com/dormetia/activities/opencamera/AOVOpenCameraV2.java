/*
 * Extends the Open Camera MainActivity with this app's overlays: a silhouette panel and a back
 * button added to its root layout, with the video, gallery and settings controls hidden on each
 * resume. The static captureVideo and captureImage methods build the intents that launch it. Each
 * saved photo reaches onPhotoSaved, which shows a progress bar on the UI thread, resizes the file
 * on the app's job handler, then returns to the UI thread to either attach it to the current
 * silhouette and advance, or add it to the session as an additional picture. currentSilhouette and
 * silhouettes are shared by the navigation, setup and save paths.
 */
package com.dormetia.activities.opencamera;

import android.app.Activity;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.hardware.Camera;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.dormetia.App;
import com.dormetia.R;
import com.dormetia.activities.camera2.AOVCameraPhotoPreviewActivity;
import com.dormetia.dialog.OrientationDialog;
import com.dormetia.helpers.Helpers;
import com.dormetia.helpers.MediaHelpers;
import com.dormetia.helpers.StorageHelper;
import com.dormetia.logic.PhotoItem;
import com.dormetia.logic.Session;
import com.dormetia.network.RestUtils;
import com.dormetia.support.CustomProgressbar;
import com.dormetia.support.Silhouettable;
import com.dormetia.support.View360Manager;
import com.jaltelix.dialog.AlertDialogUtils;
import com.jaltelix.util.ImageUtils;

import java.io.File;
import java.io.FileOutputStream;
import java.util.List;

import net.sourceforge.opencamera.MainActivity;

public class AOVOpenCameraV2 extends MainActivity {

	
	private final static String TAG = AOVOpenCameraV2.class.getSimpleName();
	
	protected OrientationDialog orientationDialog;
	/**
	 * -1 without extras, else the "type" extra defaulting to 1; 3 turns on silhouette mode, and 1
	 * and 2 make back report RESULT_CANCELED.
	 */
	private int type;
	private TextView silhouetteCountTextView;
	private ImageView silhouetteImageView, previewImageView;

	View360Manager view360Manager = App.getInstance().getView360Manager();
	App app = App.getInstance();
	Session session = App.getInstance().getSession();
	
	List<Silhouettable> silhouettes;

	/**
	 * Index into silhouettes, kept within 0..size-1 by the previous/next actions.
	 */
	int currentSilhouette = 0;
	boolean isView360 = false;
	boolean isSilhouette = false;
	/**
	 * Makes the resize debug log go out at most once per activity instance.
	 */
	boolean sentSizeDebug = false;

	

	public AOVOpenCameraV2() {
		super();
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {

		type = -1;
		if (getIntent() != null && getIntent().getExtras() != null) {
			type = getIntent().getIntExtra("type", 1);
		}
		
		// The parent builds the camera layout here, so the root layout is looked up only
		// afterwards.
		super.onCreate(savedInstanceState);
		
		RelativeLayout rl = (RelativeLayout) findViewById(R.id.opencamera_root_layout);

		// Silhouette panel: bottom-aligned with 90 dp side margins and a 10 dp bottom margin;
		// hidden below unless silhouette mode is on.
		View layout = App.getInstance().getLayoutInflater().inflate( R.layout.opencamera_layout_silhouettes,null);
		RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
		params.leftMargin = (int) Helpers.dpToPixel(this, 90);
		params.rightMargin = (int) Helpers.dpToPixel(this, 90);
		params.bottomMargin = (int) Helpers.dpToPixel(this, 10);
		params.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);

		rl.addView(layout, params);

		// Back button is 50 dp high and 60 dp from the left, raised above the camera views already
		// in the root layout.
		View layout2 =  App.getInstance().getLayoutInflater().inflate(R.layout.opencamera_back_button,null);
		RelativeLayout.LayoutParams params2 = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
		params2.height = (int) Helpers.dpToPixel(this, 50);
		params2.leftMargin = (int) Helpers.dpToPixel(this, 60);
		params2.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
		rl.addView(layout2, params2);
		layout2.bringToFront();
		
		layout.setVisibility(View.GONE);
		
		
		layout2.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				
				// Types 1 and 2 report RESULT_CANCELED before finishing; every other value,
				// including -1 and 3, just finishes.
				switch (type) {
				case 1:
				case 2:
					setResult(RESULT_CANCELED, null);
					finish();
					break;

				default:
					finish();
					break;
				}
				
			}
		});
		if (type > -1) {
			if (type == 3) {
				Intent intent = getIntent();
				if (intent != null) {
					currentSilhouette = intent.getIntExtra("silhouetteIndex", 0);
					isView360 = getIntent().getBooleanExtra("isView360", false);
					isSilhouette = getIntent().getBooleanExtra("isSilhouette", false);
				}
				// Returning here skips the orientation dialog and the previous/next button
				// listeners set up below.
				if (!isSilhouette && !isView360) {
					return;
				}
				layout.setVisibility(View.VISIBLE);

				// The 360 list takes priority when both flags are set.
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
							Intent intent = new Intent(AOVOpenCameraV2.this, AOVCameraPhotoPreviewActivity.class);
							intent.putExtra("path", silhouette.getPath());

							app.showModalActivity(AOVOpenCameraV2.this, intent);
						}
					}
				});

				currentSilhouette = getIntent().getIntExtra("silhouetteIndex", 0);

				setupSilhouette();
			}
		}

	
		orientationDialog = new OrientationDialog(app, this);
		if (Helpers.isInPortrait(this)) {
			orientationDialog.show();
		}

		// Panel buttons go through the same clamped previous/next actions used after a save.
		layout.findViewById(R.id.button_previous_silhouette).setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				previousSilhouetteAction(v);
				
			}
		});
		
		layout.findViewById(R.id.button_next_silhouette).setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				nextSilhouetteAction(v);
				
			}
		});
		
	}
	
	@Override
	protected void onResume() {
		super.onResume();

		// Set in onResume, so these controls are hidden again every time the activity comes back
		// to the front.
		View switchVideoButton = findViewById(R.id.switch_video);
		switchVideoButton.setVisibility(View.GONE);
		// The touch listener returns true, so touches are consumed even though the button is also
		// hidden and transparent.
		switchVideoButton.setOnTouchListener(new View.OnTouchListener() {
			
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				return true;
			}
		});
		switchVideoButton.setAlpha(0.0f);
		
		View galleryButton = findViewById(R.id.gallery);
        galleryButton.setEnabled(false);
        galleryButton.setAlpha(0.0f);
        
        View settingsButton = findViewById(R.id.settings);
        settingsButton.setEnabled(false);
        settingsButton.setAlpha(0.0f);
	};

	/**
	 * Launches this activity for a video result delivered back to act with requestCode; type 2
	 * asks for the front camera and any other type for the back one.
	 */
	public static void captureVideo( final Activity act , int requestCode, int type, File file) {

		App app =  App.getInstance();
		
		Intent openCamera = new Intent(act,
				
						AOVOpenCameraV2.class);
		
		
		openCamera.putExtra("type", type);
		openCamera.setAction(MediaStore.ACTION_VIDEO_CAPTURE);
		
		
		if (type == 2) {
			openCamera.putExtra("android.intent.extras.CAMERA_FACING", Camera.CameraInfo.CAMERA_FACING_FRONT);
			
		} else {
			openCamera.putExtra("android.intent.extras.CAMERA_FACING", Camera.CameraInfo.CAMERA_FACING_BACK);
		}
		
		app.setSelfie(false);
		
		// The output location is passed only when a file is given.
		if (file != null) {
			openCamera.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(file));
			
		}
		act.startActivityForResult(openCamera, requestCode);
	}
	
	/**
	 * Launches this activity for still photos as a modal screen with no result; the extras are the
	 * ones onCreate reads for silhouette mode.
	 */
	public static void captureImage( final Activity act ,int type, int silhouetteIndex, boolean isSilhouette, boolean isView360){
				
		Intent openCamera = new Intent(act,		AOVOpenCameraV2.class);
		openCamera.setAction(MediaStore.INTENT_ACTION_STILL_IMAGE_CAMERA);
		
		openCamera.putExtra("type", type);
		openCamera.putExtra("silhouetteIndex", silhouetteIndex);
		openCamera.putExtra("isSilhouette", isSilhouette);
		openCamera.putExtra("isView360", isView360);
		
		App.getInstance().showModalActivity( act,  openCamera);
		
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);

		if (orientationDialog != null) {
			orientationDialog.dismiss();
			orientationDialog = null;
		}
		if (newConfig.orientation == Configuration.ORIENTATION_PORTRAIT) {
			orientationDialog = new OrientationDialog(app, this);
			orientationDialog.show();
		}
	}

	@Override
	protected void onPhotoSaved(File file, Uri photoUri) {

		// With no file, its path is resolved from the content URI.
		if (file == null) {
			String filePath = Helpers.getFilePath(photoUri, this);			
			file = new File(filePath);
		}
		Log.d(TAG,"OPENCAMERA file: "+ file.getAbsolutePath());
		Log.d(TAG,"OPENCAMERA file.exists: "+ file.exists());

		final File photoFile = file;



		// Silhouette mode: progress shows on the UI thread, the resize runs on the job handler,
		// and results are applied back on the UI thread, since views may only be touched there.
		if (isSilhouette || isView360) {
			runOnUiThread(new Runnable() {

				@Override
				public void run() {

					CustomProgressbar.showProgressBar(AOVOpenCameraV2.this, false, null);

					app.getJobHandler().post(new Runnable() {

						@Override
						public void run() {
							final File proper = getWithProperSize(photoFile);

							runOnUiThread(new Runnable() {

								@Override
								public void run() {

									// The take-photo button is enabled again and the progress bar
									// hidden whatever the outcome.
									View takePhotoButton = findViewById(R.id.take_photo); 
									takePhotoButton.setEnabled(true);
									CustomProgressbar.hideProgressBar();
									if (proper!=null && proper.exists()) {
										// Attaches the photo to the current silhouette and stores
										// its silhouette in the session by id. With 3 silhouettes,
										// a photo at index 2 finishes the screen, while one at
										// index 0 moves to index 1.
										if (silhouettes.size() > 0 && currentSilhouette < silhouettes.size()) {

											Silhouettable current = silhouettes.get(currentSilhouette);
											current.setImagePath(proper.getAbsolutePath());
											
											if (current.getSilhouette() != null) {
												session.putSilhouettePicture(current.getSilhouette().getId(), current.getSilhouette());
											}

											if (currentSilhouette == silhouettes.size() - 1) {
												finish();
											}
											else {
												nextSilhouetteAction(null);
											}
										}
										else {
											// Empty list or index past the end: the photo is not
											// attached and the screen closes.
											finish();
										}
										
									}
									else
									{

										AlertDialogUtils.showError(AOVOpenCameraV2.this,"Error saving photo [100].");
									}
								}


							});
						}
					});

				}
			});

			return;
		}
		else{ // ADDITIONAL PICTURES
			// Any other mode treats the photo as an additional picture.
			addAdditionalPhoto(file);
		}

	
	}

	private void addAdditionalPhoto(final File file) {
		runOnUiThread(new Runnable() {

			@Override
			public void run() {

				CustomProgressbar.showProgressBar(AOVOpenCameraV2.this, false, null);

				app.getJobHandler().post(new Runnable() {

					@Override
					public void run() {
						final File proper = getWithProperSize(file);

						runOnUiThread(new Runnable() {

							@Override
							public void run() {

								View takePhotoButton = findViewById(R.id.take_photo); 
								takePhotoButton.setEnabled(true);
								CustomProgressbar.hideProgressBar();
								if (proper!=null && proper.exists()) {

									// The item is stored either way; it is checked only while
									// under the limit. With a limit of 5 and 5 pictures already
									// stored, it is added unchecked and an error explains why.
									PhotoItem item = new PhotoItem(proper.getAbsolutePath());

									if (canAddImage()) {
										item.setCheck(true);
									}
									else {
										int maxImages = session.getAOVMaxPhotos();

										AlertDialogUtils.showError(AOVOpenCameraV2.this, String.format("You can use up to %s photos. This last photo won't be used unless you deselect other photos.", String.valueOf(maxImages)));
									}

									session.additionalPicture(item);
								}
								else
								{

									AlertDialogUtils.showError(AOVOpenCameraV2.this, "Error saving photo [101].");
								}
							}


						});
					}
				});

			}
		});
	}
	
	private boolean canAddImage() {
		// A null list counts as room for one more; otherwise room means fewer stored pictures than
		// the session maximum.
		if (session.getAdditionalPictures() == null || session.getAdditionalPictures().size() < session.getAOVMaxPhotos()) {
			return true;
		}
		return false;
	}


	/**
	 * Decodes the photo; a failed decode shows an error and returns the input. A side over 1024 px
	 * scales it to 4:3, e.g. 4000x3000 to 1024x768 and 3000x4000 to 768x1024, writes it as a new
	 * file from newFileName, deletes the original and returns the new file; smaller photos come
	 * back unchanged.
	 */
	private File getWithProperSize(File file) {
		final long startTime = System.currentTimeMillis();

		final Bitmap b = ImageUtils.decodeFile(file, true);
		final long endTime = System.currentTimeMillis();
		final long processingTime = endTime - startTime;

		if (b == null) {
			String text;
			if (file == null){
				text="Error saving photo to a null file path.";
			}
			else{ 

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
		if (width > MAX_SIZE || height > MAX_SIZE) {

			File newImageFile = new File(app.newFileName("res", MediaHelpers.MEDIA_TYPE_PICTURE));
			Bitmap newImage = Bitmap.createScaledBitmap(b, width > height ? MAX_SIZE : MAX_SIZE*3/4, width > height ? MAX_SIZE*3/4 : MAX_SIZE, true);
			// Both bitmaps are recycled once no longer needed, freeing their pixel memory early:
			// the source after scaling, the scaled one after compressing.
			b.recycle();
			
			try {
				Helpers.deleteFile(file.getAbsolutePath());
				FileOutputStream out = new FileOutputStream(newImageFile);
				newImage.compress(Bitmap.CompressFormat.JPEG, 100, out);
				newImage.recycle();
				out.flush();
				out.close();
			} catch (Exception e) {
				e.printStackTrace();
			}

			// Returned even if writing threw; callers check exists() before using it.
			return newImageFile;
		}
		return file;
	}



	/**
	 * Steps back one silhouette, stopping at 0.
	 */
	public void previousSilhouetteAction(View view) {
		currentSilhouette--;
		if (currentSilhouette < 0) {
			currentSilhouette = 0;
		}

		setupSilhouette();
	}

	public void nextSilhouetteAction(View view) {
		currentSilhouette++;
		// Stops at the last index instead of running past the end.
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

		// Because of the else-if, a single-silhouette list hides only the previous button.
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
