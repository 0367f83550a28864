/*
 * Lists upload entries described by JSON objects. Each row shows a stock number and a creation
 * date, and ordinary videos also get a thumbnail and a size line. Entries flagged v360 get a fixed
 * icon and no size line instead. The list comes from setItems and shrinks through removeItem, both
 * of which notify the view. Binding reads the JSON fields in ListRowHolder.set, and a JSON error
 * there is printed and leaves the row partly bound.
 */
package com.dormetia.activities.adapters;

import android.app.Activity;
import android.graphics.Bitmap;
import android.net.Uri;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.dormetia.App;
import com.dormetia.R;
import com.dormetia.helpers.MediaHelpers;
import com.dormetia.helpers.Utils;
import com.dormetia.support.MediaMetadata;

import java.io.File;
import java.util.LinkedList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class UploadListAdapter extends BaseAdapter {

	private List<JSONObject> items = new LinkedList<JSONObject>();
	private LayoutInflater inflater;
	private Activity activity;

	public UploadListAdapter(App app, Activity activity) {
		inflater = app.getLayoutInflater();
		this.activity = activity;
	}

	/**
	 * The adapter uses the caller's list directly, so removeItem also removes from that list.
	 */
	public void setItems(List<JSONObject> items) {
		this.items = items;
		notifyDataSetChanged();
	}

	@Override
	public int getCount() {
		return items.size();
	}

	@Override
	public Object getItem(int position) {
		// Positions past the end give null instead of throwing, and getView then skips binding for
		// that row.
		if (position >= items.size()) {
			return null;
		}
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
			convertView = inflater.inflate(R.layout.list_item_upload, null);

			holder = new ListRowHolder();
			holder.video = (ImageView) convertView
					.findViewById(R.id.videoThumb);
			holder.stockNumber = (TextView) convertView
					.findViewById(R.id.stockNumber);
			holder.videoSize = (TextView) convertView
					.findViewById(R.id.videoSize);
			holder.creationDate = (TextView) convertView
					.findViewById(R.id.creationDate);
			convertView.setTag(holder);
		} else {
			holder = (ListRowHolder) convertView.getTag();
		}
		JSONObject videoInfo = (JSONObject) getItem(position);
		if (videoInfo != null) {
			try {
				holder.set(videoInfo, activity);
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
		return convertView;
	}
	
	/**
	 * An invalid position throws IndexOutOfBoundsException from List.remove, and
	 * notifyDataSetChanged is then not called.
	 */
	public void removeItem(int itemPosition) {
		items.remove(itemPosition);
		notifyDataSetChanged();
	}

	static class ListRowHolder {
		ImageView video;
		TextView stockNumber;
		TextView videoSize;
		TextView creationDate;

		public void set(final JSONObject videoInfo, Activity activity)
				throws JSONException {

			// getBoolean throws JSONException when v360 is missing, which aborts binding before
			// any field is set.
			if (videoInfo.getBoolean("v360") == false) {
				// The same videopath string serves as a URI for the metadata and thumbnail and as
				// a File path for the size in the log line.
				String videoPath = videoInfo.getString("videopath");
				Uri videoUri = Uri.parse(videoPath);
				File videoFile = new File(videoPath);
				
				MediaMetadata meta = new MediaMetadata(videoUri, activity);
				Log.d("ListRowHolder", String.format(
				"----- Final video ----- \nResolution: %d x %d \nSize: %s \n------------", meta.getWidth(), meta.getHeight(), 
				Utils.bytesToHumanReadable(videoFile.length())));
				
				Bitmap videoThumb = MediaHelpers
						.getVideoThumbnail(videoUri, activity);
				video.setImageBitmap(videoThumb);

				// The displayed size is the stored videosize string, not the measured file length
				// used in the log line above.
				videoSize.setText("VIDEO SIZE: "
						+ videoInfo.getString("videosize"));
				videoSize.setVisibility(View.VISIBLE);
			}
			else {
				// GONE removes the size line's space for 360 entries; the ordinary branch sets it
				// VISIBLE again so recycled rows get it back.
				videoSize.setVisibility(View.GONE);
				video.setImageResource(R.drawable.ic_v360);
			}
			stockNumber.setText("STOCK NUMBER: "
					+ videoInfo.getString("stocknumber"));
			creationDate.setText("CREATION DATE: "
					+ videoInfo.getString("creationdate"));
		}
	}
}
