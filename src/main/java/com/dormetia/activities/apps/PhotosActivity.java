/*
 * Collects photos in three tabs: silhouette shots, free camera shots and frames extracted from the
 * session's combined video, while a counter tracks chosen photos against a limit. onCreate builds
 * silhouette items by matching the dealer's silhouettes against the session's stored silhouette
 * pictures, picks the starting tab, starts frame extraction on the job handler when the session
 * has no pictures, and may start the first silhouette shot. Camera results come back through
 * onActivityResult, which moves and scales the file and then assigns it to the current silhouette
 * or adds it as an additional picture, depending on state. One PhotosAdapter serves all tabs by
 * swapping its list, and the session is saved after each capture result and on back.
 */
package com.dormetia.activities.apps;

import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.PixelFormat;
import android.media.ThumbnailUtils;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.dormetia.R;
import com.dormetia.activities.common.BaseActivity;
import com.dormetia.activities.common.ChatHeadService;
import com.dormetia.activities.opencamera.AOVOpenCameraV2;
import com.dormetia.helpers.Helpers;
import com.dormetia.helpers.MediaHelpers;
import com.dormetia.logic.PhotoItem;
import com.dormetia.logic.Session;
import com.dormetia.logic.Silhouette;
import com.dormetia.network.RestUtils;
import com.dormetia.support.MediaMetadata;
import com.jaltelix.cache.FileCache;
import com.jaltelix.util.Crashlytics;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;
import java.util.Set;

import org.apache.http.entity.StringEntity;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class PhotosActivity extends BaseActivity {

	/**
	 * onActivityResult acts only on results carrying this request code.
	 */
	private final static int CAPTURE_IMAGE_ACTIVITY_REQUEST_CODE = 1000;
	/**
	 * Cap on counted photos for apps other than AOV; AOV takes its cap from
	 * session.getAOVMaxPhotos() instead.
	 */
	private final static int MAX_SELECTION_CMA_OMR = 10;
	
	/**
	 * Selects which list the adapter shows and what onActivityResult does with a new photo; in
	 * Extracted a new capture is saved but not used.
	 */
	private enum State {Silhouette, Camera, Extracted};
	
	private PhotosAdapter mPhotosAdapter;
	private ListView listView;
	/**
	 * Filled both by handleButtonExtract and by a UI runnable posted at the end of
	 * extractPictures, so both add to it under its own lock.
	 */
	private List<PhotoItem> extracted = new LinkedList<PhotoItem>();
	/**
	 * Rebuilt by onCreate and updateImagesCount, and replaced from the background thread by
	 * getSilhouettes; stays null when the dealer has no silhouettes and none were downloaded.
	 */
	private List<PhotoItem> silhouettes;
	private List<PhotoItem> camera;
	private State state = State.Silhouette;
	private Button btnSilhouette, btnCamera, btnExtract;
	private TextView headerTitle;
	private Button btnBack;
	private MediaMetadata metadata;
	private TextView selectedCount;
	/**
	 * Silhouette slots whose photo file exists plus checked additional and extracted pictures;
	 * canAddImage compares it with the limit.
	 */
	private int imagesCount;
	private ImageButton btnPlus;
	/**
	 * Set by takeShot before the camera starts and read by onActivityResult to find the photo that
	 * was taken.
	 */
	private String newPicturePath;
	/**
	 * In onCreate this counts silhouettes that already have a photo on disk, e.g. 2 of 5;
	 * afterwards it holds the index of the silhouette being shot.
	 */
	private int currentSilhouettePosition = 0;
	private WindowManager windowManager;
	private ImageView silhouetteOverlay;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState); 
		setContentView(R.layout.activity_photos);
		btnBack = (Button) findViewById(R.id.left_button);
		btnBack.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// The session is persisted before the activity closes so new checks and photos
				// survive.
				savePictures();
				
				PhotosActivity.this.finish();
			} 
		});
		
		btnSilhouette = (Button) findViewById(R.id.btnSilhouette);
		btnSilhouette.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				handleButtonSilhouettes();
			}

		});
		
		btnPlus = (ImageButton) findViewById(R.id.btnPlus);
		btnPlus.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				handleButtonPlus();
			}

		});
		// Only the camera tab shows the plus button; handleButtonCamera makes it visible.
		btnPlus.setVisibility(View.INVISIBLE);

		headerTitle = (TextView) findViewById(R.id.header_title);
		headerTitle.setText("1. Silhouettes: Take photos for the silhouettes chosen in the dashboard.");
		
		listView = (ListView) findViewById(R.id.listViewPictures);
		
		selectedCount = (TextView) findViewById(R.id.selectedCount);
		
		btnCamera = (Button) findViewById(R.id.btnCamera);
		btnCamera.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				handleButtonCamera();
			}

		});
		
		btnExtract = (Button) findViewById(R.id.btnExtract);
		btnExtract.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				handleButtonExtract();
			}

		
		}); 

		// Silhouettes are keyed by dealer id; a null entry leaves silhouettes null, and that null
		// is what app.setSilhouettes receives.
		List<Silhouette> dealerSilhouettes = silhouettesManager.getSilhouettes().get(session.getSelectedDealer().getId());
		if (dealerSilhouettes != null) {
			silhouettes = new ArrayList<PhotoItem>();
			for (Silhouette s : dealerSilhouettes) {
				String path = null;
				// The inner loop scans every key for the one equal to the silhouette id; a stored
				// path is kept only if its file still exists on disk.
				Set<Integer> integerSet = session.getSilhouettePictures().keySet();
				for (int i : integerSet) {
					if (i == s.getId()) {
						Silhouette picture = session.getSilhouettePictures().get(i);
						if (picture != null) {
							File f = new File(picture.getImagePath());
							if (f.exists()) {
								path = picture.getImagePath();
								currentSilhouettePosition++;
							}
						}
					}
				}
				silhouettes.add(new PhotoItem(s, path));
			}
		}
		
		app.setSilhouettes(silhouettes);
		
		// AOV opens on the silhouettes tab; other apps open on the camera tab.
		if (session.getSelectedApp() == Session.App.AOV) {
			handleButtonSilhouettes();
		} else {
			handleButtonCamera();
		}

		// Rebuilds the silhouette list once more and sets imagesCount and the counter label.
		updateImagesCount();
		
		// Frames are extracted only if the session has none yet; the work runs on the job handler
		// and each frame is handed back to the UI thread.
		if (session.getPictures().size() == 0) {
			app.getJobHandler().post(new Runnable() {
				@Override
				public void run() {
					extractPictures();
				}
			});
		}
		
		// Auto-shooting starts only for AOV, under the limit, and while fewer slots have photos
		// than size minus one: with 4 silhouettes and 2 photos, 2 < 3 schedules a shot; with 3
		// photos it does not.
		if ((session.getSelectedApp() == Session.App.AOV) && canAddImage() && (currentSilhouettePosition < (silhouettes.size() - 1))) {
			System.out.println();
			uiHandler.postDelayed(new Runnable() {
				@Override
				public void run() {
					// The for-each has no index, so positionCheck tracks it and is copied into
					// currentSilhouettePosition before shooting.
					int positionCheck = 0;
					
					// shoot the first silhouette whose image is cached but has no photo yet
					for (PhotoItem p : silhouettes) {
						Bitmap b = app.getFileCache().getBitmap(p.getSilhouette().getImageKey());
						if ((b != null) && ((p.getPath() == null) || (p.getPath().length() == 0) || (!new File(p.getPath()).exists()))) {
							currentSilhouettePosition = positionCheck;
							if ((silhouettes != null) && (silhouettes.size() > 0)) {
								takePhotoForSilhouette(currentSilhouettePosition);
							}
							break;
						}
						positionCheck++;
					}
					
				}
			}, 600);
		} else {
			System.out.println();
		}
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		
		// Dropping the camera list makes handleButtonCamera rebuild it from the session's
		// additional pictures, then the count is taken again.
		if (state == State.Camera) {
			camera = null;
			handleButtonCamera();
			updateImagesCount();
		}
		if (mPhotosAdapter != null) {
			mPhotosAdapter.notifyDataSetChanged();
		}
	}
	
	/**
	 * Recomputes imagesCount from scratch: silhouette slots whose photo file exists, plus checked
	 * additional and extracted pictures. With 2 silhouette photos on disk, 3 checked camera photos
	 * and 1 checked frame, the label shows 6.
	 */
	private void updateImagesCount() {
		imagesCount = 0;
		List<Silhouette> dealerSilhouettes = silhouettesManager.getSilhouettes().get(session.getSelectedDealer().getId());
		if (dealerSilhouettes != null) {
			silhouettes = new ArrayList<PhotoItem>();
			for (Silhouette s : dealerSilhouettes) {
				String path = null;
				Set<Integer> integerSet = session.getSilhouettePictures().keySet();
				for (int i : integerSet) {
					if (i == s.getId()) {
						Silhouette picture = session.getSilhouettePictures().get(i);
						if (picture != null) {
							File f = new File(picture.getImagePath());
							if (f.exists()) {
								path = picture.getImagePath();
								imagesCount++;
							}
						}
					}
				}
				silhouettes.add(new PhotoItem(s, path));
			}
			// The camera and the silhouettes tab go on with the rebuilt list.
			app.setSilhouettes(silhouettes);
			// The adapter gets the new list only on the silhouettes tab, so the other tabs keep
			// showing their own lists.
			if (mPhotosAdapter != null && state == State.Silhouette) {
				mPhotosAdapter.setItems(silhouettes);
			}
		}
		imagesCount += getCheckedImagesCount();
		selectedCount.setText(String.valueOf(imagesCount));
	}
	
	/**
	 * Silhouette items are not counted here; updateImagesCount counts them by whether their file
	 * exists, not by their check flag.
	 */
	private int getCheckedImagesCount() {
		int counter = 0;
		for (PhotoItem item : session.getAdditionalPictures()) {
			if (item.isChecked()) {
				counter++;
			}
		}

		for (PhotoItem item : session.getPictures()) {
			if (item.isChecked()) {
				counter++;
			}
		}
		return counter;
	}
		
	private void savePictures() { 
		sessionManager.save(getApplicationContext(), session);
	}
	
	/**
	 * Changes the label by one without recounting, so each call has to match one real check
	 * change.
	 */
	private void incrementImagesCount() {
		selectedCount.setText(String.valueOf(++imagesCount));
	}
	
	private void decrementImagesCount() {
		selectedCount.setText(String.valueOf(--imagesCount));
	}
	
	/**
	 * Strict less-than: with a limit of 10, a count of 9 still allows one more photo, and 10
	 * allows none.
	 */
	private boolean canAddImage() {
		int limit = session.getSelectedApp() == Session.App.AOV ? session.getAOVMaxPhotos() : MAX_SELECTION_CMA_OMR;
		return imagesCount < limit;
	}
	
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == CAPTURE_IMAGE_ACTIVITY_REQUEST_CODE) {
            if (resultCode == RESULT_OK) {
				String originalFile = newPicturePath;
                String file = originalFile;

				// RGB_565 takes two bytes per pixel, half of ARGB_8888, which keeps the decode of
				// a large photo smaller.
				BitmapFactory.Options options = new BitmapFactory.Options();
				options.inJustDecodeBounds = false;
				options.inPreferredConfig = Bitmap.Config.RGB_565;
				options.inDither = true;
				Bitmap source = BitmapFactory.decodeFile(file, options);
				// The file may not be readable yet, so decoding is retried with 500 ms sleeps on
				// this thread. retry++ <= 8 allows nine sleeps, and the tenth failed retry breaks
				// out: eleven decodes and about 4.5 s in total.
				int retry = 0;
				if (source == null) {
					Log.d(TAG, "Image is null");
					do {
						source = BitmapFactory.decodeFile(file, options);
						if ((source == null) && (retry++ <= 8)) {
							try {
								Thread.sleep(500);
							} catch (InterruptedException e) {
								e.printStackTrace();
							}
						} else {
							break;
						}
					} while (true);
					// Returning here skips the session save at the end of the method.
					if (source == null) {
						Log.d(TAG, "Image is null again");
						Intent serviceIntent = new Intent(app, ChatHeadService.class);
						stopService(serviceIntent);
						return;
					}
				}

				int width = source.getWidth();
				int height = source.getHeight();

				Bitmap resized = null;
				// The photo is moved to a fresh "pic_v" name; if the move fails the method returns
				// with an error and without saving the session.
				String originalPath = app.newFileName("pic_v", MediaHelpers.MEDIA_TYPE_PICTURE);
				if (!Helpers.moveFile(file, originalPath)) {
					showError("Image error");
					return;
				}
				file = originalPath;
				// Only images wider than 1024 are scaled, to 1024x768 when landscape and 768x1024
				// otherwise, whatever the exact ratio: 4000x3000 becomes 1024x768 and 1200x1600
				// becomes 768x1024, while 960x1280 stays as it is.
				if (width > 1024) {
					resized = Bitmap.createScaledBitmap(source, width > height ? 1024 : 768, width > height ? 768 : 1024, true);
				}

				// The moved original is deleted and the scaled image is written as JPEG at quality
				// 90 under another new name; if writing throws, file still names that new path.
				if (resized != null) {
					// save the scaled photo
					FileOutputStream out;
					try {
						// delete unused photo
						Helpers.deleteFile(originalPath);
						file = app.newFileName("pic_v", MediaHelpers.MEDIA_TYPE_PICTURE);
						out = new FileOutputStream(new File(file));
						resized.compress(Bitmap.CompressFormat.JPEG, 90, out);
		                out.flush();
		                out.close();
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
				
				// The active tab decides where the new photo goes.
				switch (state) {
					case Silhouette:
						// check if we can use this photo; a retake replaces the slot's photo, so it
						// is neither limited nor counted again
						boolean retake = silhouettes.get(currentSilhouettePosition).hasPhoto();
						if (retake || canAddImage()) {
							PhotoItem item = silhouettes.get(currentSilhouettePosition);
							item.setPath(file);
							item.setCheck(true);
							item.getSilhouette().setImagePath(file);
							// The session map keyed by silhouette id is what onCreate and
							// updateImagesCount read to find slot photos.
							session.putSilhouettePicture(item.getSilhouette().getId(), item.getSilhouette());
							if (!retake) {
								incrementImagesCount();
							}
						} else {
							showMessage(String.format("You can use up to %s photos.", String.valueOf(session.getSelectedApp() == Session.App.AOV ? session.getAOVMaxPhotos() : MAX_SELECTION_CMA_OMR)), "Photos");
						}
						// After each silhouette result, ChatHeadService is stopped on the UI
						// thread.
						uiHandler.post(new Runnable() {
							@Override
							public void run() {
								Intent serviceIntent = new Intent(app, ChatHeadService.class);
								stopService(serviceIntent);
							}
						});
						
						// Checked after the count changed: while under the limit and not on the
						// last slot, the next slot is shot 600 ms later if its overlay is cached.
						// A run of shots thus stops at the limit, at the end of the list, or at an
						// uncached overlay.
						if ((canAddImage()) && (currentSilhouettePosition < (silhouettes.size() - 1))) {
							uiHandler.postDelayed(new Runnable() {
								@Override
								public void run() {
									int index = currentSilhouettePosition + 1;
									PhotoItem item = silhouettes.get(index);
									Bitmap b = app.getFileCache().getBitmap(item.getSilhouette().getImageKey());
									if (b != null) {
										takePhotoForSilhouette(index);
									}
								}
							}, 600);
						}
						break;
					// The photo is always added to the session and the camera list; it is checked
					// and counted only while under the limit.
					case Camera:
						PhotoItem item = new PhotoItem(file);
						// check if we can use this photo
						if (canAddImage()) {
							item.setCheck(true);
							incrementImagesCount();
						} else {
							showMessage(String.format("You can use up to %s photos. This last photo won't be used unless you deselect other photos.", String.valueOf(session.getSelectedApp() == Session.App.AOV ? session.getAOVMaxPhotos() : MAX_SELECTION_CMA_OMR)), "Photos");
						}
						session.additionalPicture(item);
						camera.add(item);
						break;
					case Extracted:
						break;
				}
				
                mPhotosAdapter.notifyDataSetChanged();
            } else {
            	// Canceled capture: the service is stopped, and the session is still saved below.
            	Intent serviceIntent = new Intent(app, ChatHeadService.class);
				stopService(serviceIntent);
            }
            sessionManager.save(getApplicationContext(), session);
        }
    }
	
	/**
	 * Creates an empty file at a fresh "pic" path and remembers it in newPicturePath, then starts
	 * the camera with the current silhouette position and whether this is a silhouette shot.
	 */
	private void takeShot(boolean silhouette) {
		String file = app.newFileName("pic", MediaHelpers.MEDIA_TYPE_PICTURE);
		newPicturePath = file;
		final File f = new File(file);
		if (f.exists()) {
			f.delete();
		}
		try {
			f.createNewFile();
		} catch (IOException e) {
			e.printStackTrace();
		}
		AOVOpenCameraV2.captureImage(this, 3, currentSilhouettePosition, silhouette, false);
	}
	
	private void handleButtonPlus() {
		takeShot(false);
	}
	
	/**
	 * When no list exists yet, an empty placeholder is shown and getSilhouettes downloads the list
	 * on a new thread, then sets up the adapter itself. When a list exists, the adapter is created
	 * here if needed and attached through a UI post.
	 */
	private void handleButtonSilhouettes() {
		if (session.getSelectedApp() != Session.App.AOV) {
			showAlert("Silhouettes are only available for AOV.");
			return;
		}
		btnPlus.setVisibility(View.INVISIBLE);
		boolean silhouettesLoaded = true;
		if (silhouettes == null) {
			silhouettesLoaded = false;
			silhouettes = new LinkedList<PhotoItem>();
			new Thread(new Runnable() {
				@Override
				public void run() {
					getSilhouettes();
				}
			}).start();
		}
		state = State.Silhouette;
		if (mPhotosAdapter != null) {
			mPhotosAdapter.setItems(silhouettes);
			mPhotosAdapter.notifyDataSetChanged();
		}
		if (silhouettesLoaded) {
			if (mPhotosAdapter == null) {
				mPhotosAdapter = new PhotosAdapter();
				uiHandler.post(new Runnable() {
					@Override
					public void run() {
						listView.setAdapter(mPhotosAdapter);
					}
				});					
			}
			mPhotosAdapter.setItems(silhouettes);
			mPhotosAdapter.notifyDataSetChanged();
		}

		headerTitle.setText("1. Silhouettes: Take photos for the silhouettes chosen in the dashboard.");
	}
	
	/**
	 * Runs on a background thread: posts the dealership id and gets silhouettes back as PhotoItems
	 * without photo paths. Failures go to app.dispatchMessage with code 1001. The finally block
	 * posts to the UI thread so the list is shown whatever the outcome, creating the adapter on
	 * first use.
	 */
	private void getSilhouettes() {
		// A new list replaces the field at once, so the placeholder given to the adapter earlier
		// is not the list filled here.
		silhouettes = new LinkedList<PhotoItem>();
		JSONObject params = new JSONObject();
		try {
			params.put("info", "SILHOUETTES");
			params.put("dealership_id", session.getSelectedDealer().getId());
		} catch (JSONException e) {
			e.printStackTrace();
		}
		String response = "";
		try {
			StringEntity entity = new StringEntity(params.toString(), "UTF-8");
			response = RestUtils.doPost(entity, "https://appadmin.example/res-tful/pulls", session.getAuthorization(), "application/json; charset=UTF-8");
			JSONObject jResponse = new JSONObject(response);
			dismissProgressDialog();
			// A missing status gives a generic message; a status other than SUCCESS or ERROR
			// passes the server's message through unchanged.
			if (!jResponse.isNull("status")) {
				if ("SUCCESS".equalsIgnoreCase(jResponse.getString("status"))) {
					// silhouettes
					JSONArray jSilhouettes = jResponse.getJSONArray("silhouettes");
					for (int i = 0; i < jSilhouettes.length(); i++) {
						Silhouette s = new Silhouette(jSilhouettes.getJSONObject(i));
						silhouettes.add(new PhotoItem(s, null));
					}
					
					app.setSilhouettes(silhouettes);
				} else if ("ERROR".equalsIgnoreCase(jResponse.getString("status"))) {
					if (!jResponse.isNull("message")) {
						app.dispatchMessage(1001, jResponse.getString("message"));
					} else {
						app.dispatchMessage(1001, "Error getting silhouettes");
					}
				} else {
					app.dispatchMessage(1001, jResponse.get("message"));
				}
			} else {
				app.dispatchMessage(1001, "Error getting silhouettes[2]");
			}
		} catch (Exception e) {
			dismissProgressDialog();
			logError(e);
			app.dispatchMessage(1001, "Received from server: " + response);
		} finally {
	        uiHandler.post(new Runnable() { 
				@Override
				public void run() {
					if (mPhotosAdapter == null) {
						mPhotosAdapter = new PhotosAdapter();
						listView.setAdapter(mPhotosAdapter);					
					}
					mPhotosAdapter.setItems(silhouettes);
					mPhotosAdapter.notifyDataSetChanged();
				}
			});
		}
	}

	/**
	 * The camera list is copied from the session's additional pictures only when it is null, so
	 * onActivityResult adds each new photo to both lists.
	 */
	private void handleButtonCamera() {
		btnPlus.setVisibility(View.VISIBLE);
		if (camera == null) {
			camera = new LinkedList<PhotoItem>();
			for (PhotoItem picture : session.getAdditionalPictures()) {
				camera.add(picture);
			} 
		}
		state = State.Camera;
		if (mPhotosAdapter == null) {
			mPhotosAdapter = new PhotosAdapter();
			listView.setAdapter(mPhotosAdapter);					
		}
		mPhotosAdapter.setItems(camera);
		mPhotosAdapter.notifyDataSetChanged();
		headerTitle.setText("2. Camera: You can take more photos by pressing the plus sign.");
	}
	
	/**
	 * Shows the extracted frames and hides the plus button.
	 */
	private void handleButtonExtract() {
		btnPlus.setVisibility(View.INVISIBLE);
		// extracted is also filled at the end of extractPictures with the frames it lacks; both
		// fill it under this lock.
		synchronized (extracted) {
			// Copies the session's frames only into an empty list; later frames come from the
			// runnable posted at the end of extractPictures.
			if (extracted.size() == 0) {
				for (PhotoItem extractedPhoto : session.getPictures()) {
					extracted.add(extractedPhoto);
				}
			}
		}
		if (mPhotosAdapter == null) {
			mPhotosAdapter = new PhotosAdapter();
			listView.setAdapter(mPhotosAdapter);					
		}
		mPhotosAdapter.setItems(extracted);
		state = State.Extracted;
		mPhotosAdapter.notifyDataSetChanged();			
		headerTitle.setText("3. Vid Extract: Photos extracted from video.");
	}
	
	/**
	 * Runs on the job handler. The duration is divided by 1000 into whole units and one frame is
	 * taken at each unit from 1 to duration minus 1: 10500 becomes 10 and yields frames 1 to 9.
	 * Any exception dismisses the progress dialog and shows an error dialog whose button closes
	 * the activity.
	 */
	private void extractPictures() {
		try {
			if (session.getVideoCombinedUri() == null) {
				return;
			}
			metadata = MediaHelpers.getMediaMetadata(Uri.parse(session.getVideoCombinedUri()), this);
	        long duration = metadata.getDuration() / 1000; 
			for (int i = 1; i < duration; i++) {
				Bitmap b = getBitmap(i);
				// Pads the index to three digits so names sort in order: 7 becomes "pic007", 42
				// becomes "pic042", and 100 or more gets no padding.
				String p = "";
				if (i < 100) {
					p = "0";
				}
				if (i < 10) {
					p = p + "0";
				}
				String file = app.newFileName("pic" + p + i, MediaHelpers.MEDIA_TYPE_PICTURE);

				try { 
					FileOutputStream out = new FileOutputStream(file);
					b.compress(Bitmap.CompressFormat.JPEG, 90, out);  
					out.close();
				} catch (Exception e) {
				    e.printStackTrace();
				}
				// The session's pictures are read on the UI thread (count, extract tab), so they
				// are added there too.
				final PhotoItem picture = new PhotoItem(file);
				uiHandler.post(new Runnable() {
					@Override
					public void run() {
						session.addPicture(picture);
					}
				});
			}
			// After the last frame, the extract tab gets the frames it does not have yet, also
			// when it was opened while the extraction ran.
			uiHandler.post(new Runnable() {
				@Override
				public void run() {
					synchronized (extracted) {
						for (PhotoItem item : session.getPictures()) {
							if (!extracted.contains(item)) {
								extracted.add(item);
							}
						}
					}
					if (mPhotosAdapter != null) {
						mPhotosAdapter.notifyDataSetChanged();
					}
				}
			});
		} catch (final Exception e) {
			try {
				dismissProgressDialog();
				DialogInterface.OnClickListener clickNeutral = new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						PhotosActivity.this.finish();
					}
				};
				Dialog dialog = createDialog("Error", "Error extracting pics! " + e.toString(), "OK", null, clickNeutral, null);
				dialog.show();
			} catch (Exception ex) {
				Log.e(TAG, null, ex);
			}
		}
	}
	
	/**
	 * extractThumbnail scales the frame and crops it about its center to exactly 1024x768.
	 */
	private Bitmap getBitmap(int i) {
		return ThumbnailUtils.extractThumbnail(metadata.getFrameAtTime(i * 1000), 1024, 768);
	}
	
	/**
	 * Stores the position, gives the app the cached overlay bitmap for the camera when one exists,
	 * and then takes a silhouette shot.
	 */
	private void takePhotoForSilhouette(final int position) {
		if ((silhouettes == null) || (silhouettes.size() == 0)) {
			showAlert("There's no silhouettes available to shoot. Please, check if silhouettes are setup correctly in the dashboard or contact the administrator.");
		} else {
			currentSilhouettePosition = position;
			PhotoItem p = silhouettes.get(position);
			Bitmap b = app.getFileCache().getBitmap(p.getSilhouette().getImageKey());
			if (b != null) {
				app.setNextSilhouette(b);
			}
			takeShot(true);
		}
	}
	
	/**
	 * Shows the bitmap in a system alert window at the top left, 100 pixels down; the window takes
	 * no focus, and this window type needs the overlay permission.
	 */
	public void addView(Bitmap bitmap) {
		windowManager = (WindowManager) getSystemService(WINDOW_SERVICE);
		silhouetteOverlay = new ImageView(this);
		silhouetteOverlay.setImageBitmap(bitmap);
		WindowManager.LayoutParams mParams = new WindowManager.LayoutParams(WindowManager.LayoutParams.WRAP_CONTENT,
				WindowManager.LayoutParams.WRAP_CONTENT,
				WindowManager.LayoutParams.TYPE_SYSTEM_ALERT,
				WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE,
				PixelFormat.TRANSLUCENT);
		mParams.gravity = Gravity.TOP | Gravity.LEFT;
		mParams.x = 0;
		mParams.y = 100;
		windowManager.addView(silhouetteOverlay, mParams);
	}
	
	/**
	 * Shared by all three tabs; setItems keeps a reference to the given list, so changes to that
	 * list show after notifyDataSetChanged.
	 */
	class PhotosAdapter extends BaseAdapter {
		 
		private List<PhotoItem> items;
	    private LayoutInflater inflater = app.getLayoutInflater();
	   
	    public PhotosAdapter() {
	        
	    }
	   
	    @Override
	    public int getCount() {
	        return (items == null ? 0 : items.size());
	    }

	    @Override
	    public PhotoItem getItem(int position) {
	        return items.get(position);
	    }

	    @Override
	    public long getItemId(int position) {
	        return position;
	    }

	    /**
	     * A recycled row is reused only when its holder kind matches the item, because silhouette
	     * and picture rows use different layouts; otherwise a new row is inflated.
	     */
	    @Override
		public View getView(int position, View convertView, ViewGroup parent) {
	    	Holder h;
	    	List<Object> data;
	    	PhotoItem item = getItem(position);
	    	View view = convertView; 
			if (view == null) {
				data = createViewForItem(item);
				view = (View) data.get(0);
				h = (Holder) data.get(1);
			} else {
				h = (Holder) view.getTag();
				if ((item.isSilhouette()) && (h instanceof PictureHolder)) {
					data = createViewForItem(item);
					view = (View) data.get(0);
					h = (Holder) data.get(1);
				} else if ((!item.isSilhouette()) && (h instanceof SilhouetteHolder)) {
					data = createViewForItem(item);
					view = (View) data.get(0);
					h = (Holder) data.get(1);
				} 
			}
	    	
			h.update(view, item, position);
	    	return view;

	    }
		
		/**
		 * Returns a two-element list: the inflated row first and its holder second, which is also
		 * stored as the row's tag.
		 */
		public List<Object> createViewForItem(PhotoItem item) {
			Holder h;
			View view;
			view = null;

    		if (item.isSilhouette()) {
            	view = inflater.inflate(R.layout.silhouette_list_item, null);
            	h = new SilhouetteHolder();
            } else {
            	view = inflater.inflate(R.layout.picture_list_item, null);
            	h = new PictureHolder();
            }
			view.setTag(h);
			
			List<Object> list = new LinkedList<Object>();
			list.add(view);
			list.add(h);
		
			return list;
		}
		
		abstract class Holder {
			public abstract void update(View view, PhotoItem item, int position);
					
			/**
			 * Decodes the whole file and then shrinks it to a 100x75 thumbnail; a null path or an
			 * undecodable file leaves the image empty.
			 */
			public void setImage(ImageView img, String file) {
				Bitmap b = null;
				Bitmap tmp = null;
				if (file == null) {
					img.setImageBitmap(null);
					return;
				}
				tmp = BitmapFactory.decodeFile(file);
				if (tmp != null) {
					try {
						b = ThumbnailUtils.extractThumbnail(tmp, 100, 75);
					} catch (Exception e) {
						Crashlytics.log(Log.ERROR, TAG, e.getMessage());
						Log.e(TAG, null, e);
					}
				}
				img.setImageBitmap(b);
			}
		}

		class PictureHolder extends Holder {
			ImageView img;
			CheckBox check;
			private boolean handleUnCheck;
			
			/**
			 * The listener and tag are removed before setChecked so that restoring the saved state
			 * on a recycled row does not change the count.
			 */
			@Override
			public void update(View view, PhotoItem item, int position) {
				img = (ImageView) view.findViewById(R.id.imagePreview);
				check = (CheckBox) view.findViewById(R.id.imageSelection);
				check.setOnCheckedChangeListener(null);
				check.setTag(null);
				view.setOnClickListener(null);
				Crashlytics.log(Log.INFO, TAG, String.format("position: %d checked: %b instance: %s", position, item.isChecked(), item.toString()));
				check.setChecked(item.isChecked());
				check.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
					@Override
					public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
						PhotoItem item = (PhotoItem) buttonView.getTag();
						if (item == null) {
							return;
						}
						if (buttonView.isChecked()) {
							if (canAddImage()) {
								item.setCheck(true);
								incrementImagesCount();
							} else { 
								// At the limit, unchecking the box here fires this listener again
								// with false; clearing the flag makes that nested call reset it
								// and return without decrementing. At 10 of 10, a new check leaves
								// the count at 10.
								handleUnCheck = false;
								buttonView.setChecked(false);
								item.setCheck(false);
								int limit = session.getSelectedApp() == Session.App.AOV ? session.getAOVMaxPhotos() : MAX_SELECTION_CMA_OMR;
								showMessage(String.format("You can use up to %s photos.", String.valueOf(limit)), "Photos");
							}
						} else {
							if (!handleUnCheck) {
								handleUnCheck = true;
								return;
							}
							item.setCheck(false);
							decrementImagesCount();
						}
					}
				});
				check.setTag(item);
				// Set after rebinding so the first real uncheck by the user decrements the count.
				handleUnCheck = true;
				setImage(img, item.getPath());
		        // A tap anywhere on the row toggles the box, so it goes through the same limit
		        // handling.
		        view.setOnClickListener(new View.OnClickListener() { 
					@Override
					public void onClick(View v) {
						CheckBox selectionBox = (CheckBox) v.findViewById(R.id.imageSelection);
						if (selectionBox != null) {
							selectionBox.setChecked(!selectionBox.isChecked());
						}
					}
				});
			}
		}

		class SilhouetteHolder extends Holder {
			ImageView picture, silhouette;
			ProgressBar progressBar;
			
			/**
			 * Shows the slot's photo and its overlay from the file cache, and tapping the row
			 * shoots that slot. An overlay missing from the cache shows a spinner and starts a
			 * download; one second after it ends the list is refreshed, so the row rebinds with
			 * the cached bitmap.
			 */
			@Override
			public void update(View view, PhotoItem item, final int position) {
				picture = (ImageView) view.findViewById(R.id.imagePreview);
				silhouette = (ImageView) view.findViewById(R.id.silhouetteItem);
				progressBar = (ProgressBar) view.findViewById(R.id.progressDownload);
				
				setImage(picture, item.getPath());
		        progressBar.setVisibility(View.INVISIBLE);
		        
		        Bitmap b = app.getFileCache().getBitmap(item.getSilhouette().getImageKey());
		        if (b == null) {
					progressBar.setVisibility(View.VISIBLE);
					app.getFileCache().downloadAsync(item.getSilhouette().getImageKey(), item.getSilhouette().getUrl(), new FileCache.FileCacheCallback() {
			
						@Override
						public void onDownloadDone(String fileKey, Bitmap bitmap) {
							// Overlays larger than 100x75 are replaced in the cache by a 100x75
							// copy, ignoring the aspect ratio: 400x300 and 300x300 both become
							// 100x75, and 80x60 is kept.
							if ((bitmap.getWidth() > 100) || (bitmap.getHeight() > 75)) {
								Bitmap resized = Bitmap.createScaledBitmap(bitmap, 100, 75, true);
								app.getFileCache().remove(fileKey);
								app.getFileCache().put(fileKey, resized);
							}
					        uiHandler.postDelayed(new Runnable() { 
								@Override
								public void run() {
									mPhotosAdapter.notifyDataSetChanged();
								}
							}, 1000);
						}
					});
				}
		        silhouette.setImageBitmap(b);
		        view.setOnClickListener(new View.OnClickListener() { 
					@Override
					public void onClick(View v) {
						takePhotoForSilhouette(position);
					}
				});
			}
		}
		
	    /**
	     * Only swaps the reference; callers call notifyDataSetChanged afterwards.
	     */
	    public void setItems(List<PhotoItem> items) {
	        this.items = items;
	    }
	}
}
