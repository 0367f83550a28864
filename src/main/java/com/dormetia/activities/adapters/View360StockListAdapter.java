/*
 * Lists 360-view stock entries with stock number, VIN and an image, putting dashes in the year,
 * make and model columns. Items come from setItems. When a bound item has no image yet, getView
 * asks it to download one, passing a callback that calls notifyDataSetChanged. The list then
 * redraws and set shows the image.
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
import com.dormetia.support.View360;

import java.util.ArrayList;
import java.util.List;

@SuppressWarnings("unchecked")
public class View360StockListAdapter extends BaseAdapter {
	private List<View360> items = new ArrayList<View360>();
	private LayoutInflater inflater;

	public View360StockListAdapter(App app) {
		inflater = app.getLayoutInflater();
	}

	@Override
	public int getCount() {
		return items.size();
	}

	@Override
	public View360 getItem(int position) {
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
			convertView = inflater.inflate(R.layout.list_item_stock_view360, null);

			holder = new ListRowHolder();
			holder.stockId = (TextView) convertView.findViewById(R.id.stockId);
			holder.year = (TextView) convertView.findViewById(R.id.year);
			holder.make = (TextView) convertView.findViewById(R.id.make);
			holder.model = (TextView) convertView.findViewById(R.id.model);
			holder.vin = (TextView) convertView.findViewById(R.id.vin);
			holder.image = (ImageView) convertView.findViewById(R.id.image);
			convertView.setTag(holder);
		} else {
			holder = (ListRowHolder) convertView.getTag();
		}
		final View360 item = getItem(position);
		holder.set(item);
		// The check runs on every bind, so an item still without an image requests a download each
		// time its row is drawn.
		if (item.getImage() == null) {
			item.downloadImage(new Runnable() {
				@Override
				public void run() {
					View360StockListAdapter.this.notifyDataSetChanged();
				}
			});
		}
		return convertView;
	}

	/**
	 * Keeps the caller's list rather than a copy and notifies so rows rebind.
	 */
	public void setItems(List<View360> items) {
		this.items = items;
		notifyDataSetChanged();
	}

	static class ListRowHolder {
		TextView stockId;
		TextView year;
		TextView make;
		TextView model;
		TextView vin;
		ImageView image;

		public void set(final View360 item) {
			stockId.setText(item.getStockNumber());
			// Only stock number and VIN come from the item; the other text columns always show a
			// dash.
			year.setText("-");
			make.setText("-");
			model.setText("-");
			vin.setText(item.getVin());
			if (item.getImage() != null) {
				image.setImageBitmap(item.getImage());
			}
		}
	}
}
