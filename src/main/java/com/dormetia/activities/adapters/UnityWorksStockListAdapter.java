/*
 * Lists stock vehicles given by the caller through setItems, showing stock number, year, make,
 * model and VIN. A video icon is visible only for items that have a video. Row views are recycled
 * through a holder in the view tag, and tapping the icon sends the item's video URL to the
 * listener set with setOnPlayVideo. Unlike the session-backed stock list, it does no filtering of
 * its own.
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
public class UnityWorksStockListAdapter extends BaseAdapter {
	public interface PlayVideoListener {
		void onPlayVideo(String url);
	}
	private List<StockItem> items = new LinkedList<StockItem>();
	private LayoutInflater inflater;
	@SuppressWarnings("unused")
	private App app;
	private PlayVideoListener listener;

	public UnityWorksStockListAdapter(App app) {
		this.app = app;
		inflater = app.getLayoutInflater();
	}

	/**
	 * Stores the given list as is, without copying or filtering, and notifies so the view redraws.
	 */
	public void setItems(List<StockItem> items) {
		this.items = items;
		notifyDataSetChanged();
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
			convertView.setTag(holder);
		} else {
			holder = (ListRowHolder) convertView.getTag();
		}
		final StockItem item = (StockItem) getItem(position);
		holder.set(item);
		// Rebound each time so a recycled row's icon plays the current item's video; items without
		// video ignore the tap.
		holder.videoed.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				if(item.hasVideo()) {
					listener.onPlayVideo(item.getVideo().getUrl());
				}
			}
		});
		return convertView;
	}
	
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

		public void set(final StockItem item) {
			stockId.setText(item.getStockNumber());
			year.setText(item.getYear());
			make.setText(item.getMake());
			model.setText(item.getModel());
			vin.setText(item.getVin());
			// INVISIBLE rather than GONE keeps the icon's space, so the row layout stays the same
			// whether or not a video exists.
			videoed.setVisibility(item.hasVideo() ? View.VISIBLE : View.INVISIBLE);
		}
	}
}
