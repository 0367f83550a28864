package com.dormetia.activities.apps.v360.adapter;

import android.view.View;
import android.widget.TextView;

import com.dormetia.R;
import com.dormetia.activities.apps.v360.item.HeaderItem;
import com.dormetia.activities.apps.v360.item.Item;

/**
 * Binds a HeaderItem to a section header row, showing its title.
 */
public class HeaderItemHolder extends Holder {

	public void update(View cell, Item item) {
		// Adapter gives this holder only to header rows, so the cast holds.
		HeaderItem it = (HeaderItem) item;

		TextView text = (TextView) cell.findViewById(R.id.text);
		text.setText(it.getTitle());
	}

}
