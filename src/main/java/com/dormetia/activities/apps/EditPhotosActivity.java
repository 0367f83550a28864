/*
 * Shows the current stock item's photos and lets the user add, retake, delete and upload them.
 * onCreate binds the adapter and starts ImagesData, which replaces the list with the server's
 * images, held as URLs. Adding and retaking both launch the camera through addPhotoAction.
 * onActivityResult shrinks the capture and either appends it or puts it in the retaken photo's
 * slot. Deleting asks for confirmation, then DeleteImage posts the request and drops the item on
 * success. saveAction uploads each local photo in its own request and then closes the screen.
 */
package com.dormetia.activities.apps;

import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.provider.MediaStore;
import android.util.Log;
import android.view.View;
import android.widget.ListView;

import androidx.core.content.FileProvider;

import com.dormetia.R;
import com.dormetia.activities.adapters.EditPhotosAdapter;
import com.dormetia.activities.common.BaseActivity;
import com.dormetia.activities.common.ChatHeadService;
import com.dormetia.helpers.Helpers;
import com.dormetia.helpers.MediaHelpers;
import com.dormetia.logic.PhotoItem;
import com.dormetia.network.RestUtils;
import com.dormetia.support.CustomProgressbar;
import com.jaltelix.util.Crashlytics;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;

import org.apache.http.entity.StringEntity;
import org.apache.http.entity.mime.MultipartEntityBuilder;
import org.apache.http.entity.mime.content.FileBody;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class EditPhotosActivity extends BaseActivity {

	private static final int CAPTURE_IMAGE_ACTIVITY_REQUEST_CODE = 1000;

	private ListView listView;
	private ArrayList<PhotoItem> items = new ArrayList<PhotoItem>();
	private EditPhotosAdapter mPhotosAdapter;
	/**
	 * The path the camera writes to; onActivityResult reads it back.
	 */
	private String newPicturePath;
	/**
	 * The photo being replaced by a retake, or null for a plain add.
	 */
	private PhotoItem retakingItem;
	/**
	 * Shared with DeleteImage, which reads it both in the background step and in onPostExecute.
	 */
	private PhotoItem itemToDelete;




	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.activity_edit_photos);

		listView = (ListView) findViewById(R.id.listViewPictures);
		mPhotosAdapter = new EditPhotosAdapter(app, this);
		listView.setAdapter(mPhotosAdapter);
		// ImagesData later replaces the items field with a new list, so it has to call setItems
		// again for the adapter to see it.
		mPhotosAdapter.setItems(items);

		CustomProgressbar.showProgressBar(this, false, "Processing");
		new ImagesData().execute();
	}

	/**
	 * Take a new photo with the camera for the list
	 *
	 */
	public void addPhotoAction(View v) {
		// Adding is blocked once the list reaches the session's photo limit. Retakes (a null view)
		// replace a photo, so a full list can still be retaken.
		if (v != null && items != null && items.size() >= session.getAOVMaxPhotos()) {
			showMessage(String.format("You can use up to %s photos.", String.valueOf(session.getAOVMaxPhotos())),
					"Photos");
		} else {
			// A button tap (non-null view) clears any old retake target, while a retake keeps the
			// item onRetakeAction just stored.
			retakingItem = v != null ? null : retakingItem;
			
			newPicturePath = app.newFileName("pic", MediaHelpers.MEDIA_TYPE_PICTURE);
			File imageFile = new File(newPicturePath);
			if (imageFile.exists()) {
				imageFile.delete();
			}
			try {
				imageFile.createNewFile();
			} catch (IOException e) {
				e.printStackTrace();
			}
			Uri photoURI = Uri.fromFile(imageFile);
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
				photoURI = FileProvider.getUriForFile(EditPhotosActivity.this,
						"com.dormetia.aov.provider", imageFile);
			}
			Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
			intent.putExtra(MediaStore.EXTRA_OUTPUT, photoURI);
			startActivityForResult(intent, CAPTURE_IMAGE_ACTIVITY_REQUEST_CODE);
		}
	}

	public void onRetakeAction(PhotoItem item) {
		retakingItem = item;
		addPhotoAction(null);
	}

	public void onDeleteAction(final PhotoItem item) {
		createDialog("Delete Image",
				"You are going to delete an image. Are you sure?",
				"Yes",
				"No",
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						CustomProgressbar.showProgressBar(EditPhotosActivity.this,
								false,
								"Processing");
						EditPhotosActivity.this.doDeleteImage(item);
					}
				},
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
					}
				}).show();
	}

	private void doDeleteImage(PhotoItem item) {
		itemToDelete = item;
		new DeleteImage().execute();
	}


	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		if (requestCode == CAPTURE_IMAGE_ACTIVITY_REQUEST_CODE) {
			if (resultCode == RESULT_OK) {
				// A sample size of 2 with RGB_565 cuts memory. For example, a 4000x3000 photo
				// decodes as 2000x1500 at 2 bytes per pixel, about 6 MB instead of 48 MB for
				// full-size ARGB.
				System.gc();
				String file = newPicturePath;
				BitmapFactory.Options o = new BitmapFactory.Options();
				o.inDither = false;
				o.inPreferredConfig = Bitmap.Config.RGB_565;
				o.inSampleSize = 2;
				Bitmap bitmap = BitmapFactory.decodeFile(file, o);

				int bw = bitmap.getWidth();
				int bh = bitmap.getHeight();
				Crashlytics.log(Log.INFO, TAG, "new image w: " + bw + " h: " + bh);

				String secondPath = app.newFileName("pic_v", MediaHelpers.MEDIA_TYPE_PICTURE);

				// The capture is moved to a new "pic_v" path. If the move fails, an error is shown
				// and the photo is dropped.
				boolean copied = Helpers.moveFile(file, secondPath);
				if (!copied) {
					showError("Image error");
					return;
				}
				file = secondPath;

				// Only decoded widths over 1024 are rescaled, to 1024x768 when wider than tall and
				// 768x1024 otherwise (2000x1500 gives 1024x768). The moved file is then replaced
				// by a quality-90 JPEG at another new path. For narrower images the moved
				// full-size file is kept unchanged.
				if (bw > 1024) {
					Bitmap scaled = Bitmap.createScaledBitmap(bitmap,
							bw > bh ? 1024 : 768,
							bw > bh ? 768 : 1024,
							true);

					FileOutputStream out;
					try {
						Helpers.deleteFile(secondPath);
						file = app.newFileName("pic_v", MediaHelpers.MEDIA_TYPE_PICTURE);
						File newFile = new File(file);
						out = new FileOutputStream(newFile);
						scaled.compress(Bitmap.CompressFormat.JPEG, 90, out);
						out.flush();
						out.close();
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
				PhotoItem pItem = new PhotoItem(file);
				pItem.setCheck(true);
				// A new photo takes the next sequence number (three items give 4). A retake
				// instead inherits the replaced item's id and sequence, so the upload targets that
				// ImageID.
				pItem.setImageSequence(items.size() + 1);
				if (retakingItem != null) {
					pItem.setId(retakingItem.getId());
					pItem.setImageSequence(retakingItem.getImageSequence());
					// The index is read before removal so the new photo takes the same slot. It is
					// appended when the old item was not found or the list is now empty.
					int index = items.indexOf(retakingItem);
					items.remove(retakingItem);
					if (index > -1 && items.size() > 0) {
						items.add(index, pItem);
					} else {
						items.add(pItem);
					}
				} else {
					items.add(pItem);
				}
				mPhotosAdapter.notifyDataSetChanged();
			} else {
				// A cancelled capture stops ChatHeadService.
				stopService(new Intent(app, ChatHeadService.class));
			}
		}
	}

	public void saveAction(View v) {
		CustomProgressbar.showProgressBar(this, false, "Saving");
		// Uploads run on the app's job handler rather than the UI thread, and the screen closes
		// afterwards whatever the outcomes.
		app.getJobHandler().post(new Runnable() {
			public void run() {
				// Only local photos are uploaded; remote ones already start with "http"
				for (PhotoItem i : items) {
					if (!i.getPath().startsWith("http")) {
						try {
							File file = new File(i.getPath());
							FileBody fileBody = new FileBody(file);
							MultipartEntityBuilder multipartEntityBuilder = MultipartEntityBuilder.create();
							JSONObject params = new JSONObject();
							// An id above 0 means the image already exists on the server, so only
							// ImageID is sent. New photos send stock id, sequence, dealer and
							// source instead.
							if (i.getId() > 0) {
								params.put("ImageID", i.getId());
							} else {
								params.put("StockID", session.getCurrentStockItem().getStockid());
								params.put("SequenceNumber", i.getImageSequence());
								params.put("DealerID", session.getSelectedDealer().getId());
								params.put("Source", "app");
							}
							// The metadata JSON goes as a text part next to the image file part of
							// the same multipart request.
							multipartEntityBuilder.addTextBody("PayloadMetaData", params.toString());
							multipartEntityBuilder.addPart("payload-data-image", fileBody);
							RestUtils.doPost(multipartEntityBuilder.build(),
									"https://appadmin.vehiclemedia.example/res-tful/media",
									session.getAuthorization(),
									null);
						} catch (Exception e) {
							// A failed upload is logged and the loop moves on to the next photo.
							Crashlytics.log(Log.ERROR, TAG, e.getMessage());
						}
					}
				}
				uiHandler.post(new Runnable() {
					@Override
					public void run() {
						CustomProgressbar.hideProgressBar();
						finish();
					}
				});
			}
		});
	}

	/**
	 * Loads the current stock item's images. If the status is not SUCCESS, items keeps its
	 * previous value (empty until a list has loaded).
	 */
	private class ImagesData extends AsyncTask<Void, Void, String> {
		@Override
		protected String doInBackground(Void... params) {
			JSONObject data = new JSONObject();
			try {
				data.put("info", "GET_IMAGES_FOR_STOCK");
				data.put("stock_id", String.valueOf(session.getCurrentStockItem().getStockid()));
			} catch (JSONException e) {
				e.printStackTrace();
			}
			try {

				return RestUtils.doPost(new StringEntity(data.toString(), "UTF-8"),
						"https://appadmin.vehiclemedia.example/res-tful/pulls",
						session.getAuthorization(),
						"application/json; charset=UTF-8",
						15000);
			} catch (Exception e) {
				logError(e);
			}

			return null;
		}

		@Override
		protected void onPostExecute(String response) {
			if (response == null) {
				// The no-response message appears only while the session has no stock items; the
				// progress bar is hidden either way.
				if (session.getStockItems().size() == 0) {
					app.dispatchMessage(1001, "No response from server");
				}
				CustomProgressbar.hideProgressBar();
				return;
			}
			JSONObject data, json;
			try {
				json = new JSONObject(response);
				if ("SUCCESS".equalsIgnoreCase(json.getString("status"))) {
					JSONArray result = json.getJSONArray("data");
					// Each entry becomes a PhotoItem from its url, image_sequence and id, in
					// server order.
					items = new ArrayList<PhotoItem>();
					for (int i = 0; i < result.length(); i++) {
						data = result.getJSONObject(i);
						PhotoItem item = new PhotoItem(data.getString("url"));
						item.setImageSequence(data.getInt("image_sequence"));
						item.setId(data.getInt("id"));
						items.add(item);
					}
				} else {
					RestUtils.sendDebugLog(app, "ERROR: " + response);
					app.dispatchMessage(1001, "Error retrieving images.");
				}
				mPhotosAdapter.setItems(items);
			} catch (JSONException e) {
				logError(e);
				app.dispatchMessage(1001, e.toString());
			} finally {
				// This runs even after a parse error, so the progress bar is always hidden and the
				// list refreshed.
				CustomProgressbar.hideProgressBar();
				app.dispatchMessage(1003);
				mPhotosAdapter.notifyDataSetChanged();
			}
		}
	}


	/**
	 * Posts a delete for itemToDelete and removes it from the list only when the reply status is
	 * SUCCESS.
	 */
	private class DeleteImage extends AsyncTask<Void, Void, String> {
		@Override
		protected String doInBackground(Void... params) {
			JSONObject data = new JSONObject();
			try {
				data.put("ImageID", itemToDelete.getId());
				data.put("Action", "DELETE_IMAGE");
			} catch (JSONException e) {
				e.printStackTrace();
			}
			try {
				return RestUtils.doPost(new StringEntity(data.toString(), "UTF-8"),
						"https://appadmin.vehiclemedia.example/res-tful/media",
						session.getAuthorization(),
						"application/json; charset=UTF-8",
						15000);
			} catch (Exception e) {
				logError(e);
			}

			return null;
		}

		@Override
		protected void onPostExecute(String response) {
			if (response == null) {
				if (session.getStockItems().size() == 0) {
					app.dispatchMessage(1001, "No response from server");
				}
				CustomProgressbar.hideProgressBar();
				return;
			}
			try {
				JSONObject json = new JSONObject(response);
				if ("SUCCESS".equalsIgnoreCase(json.getString("status"))) {
					// remove(Object) drops the first element equal to the item, so the list
					// shrinks by at most one.
					items.remove(itemToDelete);
				} else {
					RestUtils.sendDebugLog(app, "ERROR: " + response);
					app.dispatchMessage(1001, "Error deleting image.");
				}
				mPhotosAdapter.setItems(items);
			} catch (JSONException e) {
				logError(e);
				app.dispatchMessage(1001, e.toString());
			} finally {
				CustomProgressbar.hideProgressBar();
				app.dispatchMessage(1003);
				mPhotosAdapter.notifyDataSetChanged();
			}
		}
	}
}
