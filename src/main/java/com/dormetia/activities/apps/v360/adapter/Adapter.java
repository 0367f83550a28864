package com.dormetia.activities.apps.v360.adapter;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import com.dormetia.R;
import com.dormetia.activities.apps.v360.item.Item;

import java.util.List;

/**
 * Sectioned list of View360 items: header rows and silhouette rows, each with its own layout and
 * holder. The list is read live, so notifyDataSetChanged shows changed photos.
 */
public class Adapter extends BaseAdapter {

	/**
	 * Kept by reference, so changes to the caller's list show after notifyDataSetChanged; it must
	 * not be null.
	 */
	private List<Item> items;

	public Adapter(List<Item> items) {
		this.items = items;
	}

	@Override
	public int getCount() {
		return items.size();
	}

	@Override
	public Item getItem(int position) {
		return items.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public int getViewTypeCount() {
		// One view type per Item.Type, so the ordinals returned below always fall in 0 to count
		// minus 1.
		return Item.Type.values().length;
	}

	@Override
	public int getItemViewType(int position) {
		return getItem(position).getType().ordinal();
	}

	/**
	 * Header rows are not selectable.
	 */
	@Override
	public boolean areAllItemsEnabled() {
		return false;
	}

	@Override
	public boolean isEnabled(int position) {
		// Only Type.item rows can be clicked or selected.
		return getItem(position).getType() == Item.Type.item;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		Item item = getItem(position);
		View cell = convertView;
		Holder holder;

		// Recycled views always come from the same view type, so their holder fits the item.
		if (cell == null) {
			LayoutInflater inflater = LayoutInflater.from(parent.getContext());
			if (item.getType() == Item.Type.header) {
				// attachToRoot is false because the list adds the returned row itself.
				cell = inflater.inflate(R.layout.list_item_view360_header, parent, false);
				holder = new HeaderItemHolder();
			} else {
				cell = inflater.inflate(R.layout.silhouette_list_item, parent, false);
				holder = new SilhouetteItemHolder();
			}
			cell.setTag(holder);
		} else {
			holder = (Holder) cell.getTag();
		}

		holder.update(cell, item);
		return cell;
	}
}
