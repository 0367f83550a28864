/*
 * Lists stock vehicles from the app session, keeping either items with video or, when that session
 * flag is off, new or used cars according to the app's stock mode. The filtered list is rebuilt
 * inside notifyDataSetChanged, so every refresh rereads the session. Each row shows stock number,
 * year, make, model and VIN, plus video and photo indicators. Tapping the video icon passes the
 * item's video URL to the registered listener.
 */
package com.dormetia.activities.adapters;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.dormetia.App;
import com.dormetia.R;
import com.dormetia.logic.StockItem;

import java.util.LinkedList;
import java.util.List;

@SuppressWarnings("unchecked")
public class StockListAdapter extends BaseAdapter {
	/**
	 * Receives the URL of the video to play when a row's video icon is tapped.
	 */
	public interface PlayVideoListener {
		void onPlayVideo(String url);
	}
	private List<StockItem> items = new LinkedList<StockItem>();
	private LayoutInflater inflater;
	private App app;
	private PlayVideoListener listener;

	public StockListAdapter(App app) {
		this.app = app;
		inflater = app.getLayoutInflater();
		populateList();
	}

	/**
	 * Clears and refills the adapter's own list, so the session's list is never changed. The
	 * video-only flag takes precedence: when it is set, new and used cars with video are both
	 * kept.
	 */
	private void populateList() {
		items.clear();
		List<StockItem> stockItems = app.getSession().getStockItems();
		for (final StockItem item : stockItems) {
			if (app.getSession().isStockItemsOnlyWithVideo()) {
				if (item.hasVideo()) {
					items.add(item);
				}
			} else { 
				if (app.isStockNew()) {
					if (item.isNewCar()) {
						items.add(item);
					}
				} else { 
					if (!item.isNewCar()) {
						items.add(item);
					}
				}
			}
		}
	}

	@Override
	public void notifyDataSetChanged() {
		populateList();
		super.notifyDataSetChanged();
	}

	@Override
	public int getCount() {
		return items.size();
	}

	@Override
	public Object getItem(int position) {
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
			convertView = inflater.inflate(R.layout.list_item_stock, null);

			holder = new ListRowHolder();
			holder.stockId = (TextView) convertView.findViewById(R.id.stockId);
			holder.year = (TextView) convertView.findViewById(R.id.year);
			holder.make = (TextView) convertView.findViewById(R.id.make);
			holder.model = (TextView) convertView.findViewById(R.id.model);
			holder.vin = (TextView) convertView.findViewById(R.id.vin);
			holder.videoed = (ImageView) convertView.findViewById(R.id.videoed);
			holder.hasPhotos = (ImageView) convertView.findViewById(R.id.hasPhotos);
			convertView.setTag(holder);
		} else {
			holder = (ListRowHolder) convertView.getTag();
		}
		final StockItem item = (StockItem) getItem(position);
		holder.set(item);
		// Replaced on each bind so a recycled row plays the video of the item it now shows;
		// tapping an item without video does nothing.
		holder.videoed.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				if (item.hasVideo()) {
					listener.onPlayVideo(item.getVideo().getUrl());
				}
			}
		});
		return convertView;
	}
	
	/**
	 * Must be set before a user taps a video icon, since the click handler calls the listener
	 * directly.
	 */
	public void setOnPlayVideo(PlayVideoListener listener) {
		this.listener = listener;
	}

	static class ListRowHolder {
		TextView stockId;
		TextView year;
		TextView make;
		TextView model;
		TextView vin;
		ImageView videoed;
		ImageView hasPhotos;

		public void set(final StockItem item) {
			stockId.setText(item.getStockNumber());
			year.setText(item.getYear());
			make.setText(item.getMake());
			model.setText(item.getModel());
			vin.setText(item.getVin());
			videoed.setVisibility(item.hasVideo() ? View.VISIBLE : View.INVISIBLE);
			hasPhotos.setVisibility(item.hasPhotos() ? View.VISIBLE : View.INVISIBLE);
			// Up to 10 photos shows the yellow light and 11 or more the blue one, so 10 photos
			// gives yellow and 11 gives blue.
			if (item.hasPhotos()) {
				hasPhotos.setImageResource(item.getPhotos().size() <= 10 ? R.drawable.yellow_light:R.drawable.blue_light);
			}
		}
	}
}
