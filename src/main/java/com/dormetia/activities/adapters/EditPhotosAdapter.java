/*
 * Shows a list of photo items, each row with a preview image, a progress spinner and retake and
 * delete buttons. Row views are recycled through a holder kept in the view tag. Binding a row uses
 * the item's cached bitmap if it has one, otherwise decodes a local file. Failing both, it posts a
 * download job that stores the decoded bitmap on the item and then posts notifyDataSetChanged to
 * the UI handler, so the row rebinds with the image. Button clicks go back to the owning activity
 * with the row's item.
 */
package com.dormetia.activities.adapters;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ProgressBar;

import com.dormetia.App;
import com.dormetia.R;
import com.dormetia.activities.apps.EditPhotosActivity;
import com.dormetia.logic.PhotoItem;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.LinkedList;
import java.util.List;

public class EditPhotosAdapter extends BaseAdapter {
	private final static String TAG = EditPhotosAdapter.class.getName();
	/**
	 * Replaced wholesale by setItems and may become null, which getCount reports as zero rows.
	 */
	private List<PhotoItem> items = new LinkedList<PhotoItem>();
	private LayoutInflater inflater;
	private final App app;
	private EditPhotosActivity activity;
	
	public EditPhotosAdapter(App app, EditPhotosActivity activity) {
		inflater = app.getLayoutInflater();
		this.app = app;
		this.activity = activity;
	}
	
	/**
	 * Keeps the caller's list itself rather than a copy, and notifies so the list redraws.
	 */
	public void setItems(List<PhotoItem> items) {
		this.items = items;
		notifyDataSetChanged();
	}
	
	@Override
	public int getCount() {
		return items == null ? 0 : items.size();
	}
	
	@Override
	public PhotoItem getItem(int position) {
		return items.get(position);
	}
	
	@Override
	public long getItemId(int position) {
		return position;
	}
	
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ListRowHolder holder;
		if (convertView == null) {
			convertView = inflater.inflate(R.layout.edit_photos_list_item, null);
			
			holder = new ListRowHolder();
			holder.img = (ImageView) convertView.findViewById(R.id.imagePreview);
			holder.retake = (Button) convertView.findViewById(R.id.button_retake);
			holder.delete = (Button) convertView.findViewById(R.id.button_delete);
			holder.progressBar = (ProgressBar) convertView.findViewById(R.id.progress);
			convertView.setTag(holder);
		} else {
			holder = (ListRowHolder) convertView.getTag();
		}
		// Rebinding on every call is needed because a recycled view still carries the previous
		// row's image, spinner state and button tags.
		holder.update(getItem(position));
		
		return convertView;
	}
	
	class ListRowHolder {
		ProgressBar progressBar;
		ImageView img;
		Button retake;
		Button delete;
		
		public void update(final PhotoItem item) {
			Bitmap bmp = item.getBitmap();
			// Paths starting with http are never decoded locally; they go straight to the download
			// branch below.
			if (bmp == null && !item.getPath().startsWith("http")) {
				BitmapFactory.Options options = new BitmapFactory.Options();
				options.inDither = false;
				options.inPreferredConfig = Bitmap.Config.RGB_565;
				// Sample size 2 halves each dimension, and RGB_565 uses 2 bytes per pixel: a
				// 4000x3000 photo decodes to 2000x1500, about 6 MB instead of 48 MB at full size
				// in ARGB.
				options.inSampleSize = 2;
				bmp = BitmapFactory.decodeFile(item.getPath(), options);
			}
			// Hidden first so a reused row drops a spinner left over from an earlier item; it is
			// shown again only while no bitmap is available.
			progressBar.setVisibility(View.INVISIBLE);
			if (bmp == null) {
				progressBar.setVisibility(View.VISIBLE);
				progressBar.animate();
				// Download the photo in the background, then refresh the list
				app.getJobHandler().post(new Runnable() {
					@Override
					public void run() {
						Bitmap bmp = null;
						try {
							URL url = new URL(item.getPath());
							HttpURLConnection conn = (HttpURLConnection) url.openConnection();
							conn.setConnectTimeout(3000);
							conn.setReadTimeout(3000);
							conn.setInstanceFollowRedirects(true);
							int code = conn.getResponseCode();
							// Any status other than 200 ends the job without setting a bitmap on
							// the item.
							if (code != HttpURLConnection.HTTP_OK) {
								Log.e(TAG, "Invalid Link:" + item.getPath());
								return;
							}
							Log.d(EditPhotosAdapter.class.getName(), "downloadAsync2 " + code);

							InputStream in = conn.getInputStream ();
							BitmapFactory.Options options = new BitmapFactory.Options();
							options.inDither = false;
							options.inPreferredConfig = Bitmap.Config.RGB_565;
							options.inSampleSize = 2;
							bmp = BitmapFactory.decodeStream(in, null, options);
							if (bmp == null) return;
							// Caching on the item lets the next bind take the bitmap directly and
							// skip both decoding and downloading.
							item.setBitmap(bmp);
							// The refresh is posted to the UI handler rather than called here, so
							// the redraw runs wherever that handler dispatches.
							app.getUiHandler().post (new Runnable() {
								public void run() {
									notifyDataSetChanged();
								}
							});
						} catch (Exception e) {
							Log.e(TAG, null, e);
						}
					}
				});
			}
			// With no bitmap yet this passes null, which clears any image left by a recycled row.
			img.setImageBitmap(bmp);
			// The listeners read the item back from the button tag at click time, so a reused
			// button reports the item it currently shows.
			retake.setTag(item);
			delete.setTag(item);
			retake.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					activity.onRetakeAction((PhotoItem) retake.getTag());
				}
			});
			delete.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					activity.onDeleteAction((PhotoItem) delete.getTag());
				}
			});
		}
	}
}
