/*
 * Wraps a View360Item as a list Item of type item, paired with a position index; wrap turns a
 * whole list into such items with consecutive indexes.
 */
package com.dormetia.activities.apps.v360.item;

import android.graphics.Bitmap;

import com.dormetia.support.View360Item;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

public class SilhouetteItem extends Item {

	View360Item item;
	int index;

	public SilhouetteItem(View360Item item, int index) {
		super(Type.item);
		this.item = item;
		this.index = index;
	}

	public View360Item getItem() {
		return item;
	}

	/**
	 * Indexes run upward from startIndex in list order, so startIndex 5 with three items gives 5,
	 * 6 and 7; an empty list yields an empty list.
	 */
	public static Collection<? extends Item> wrap(List<View360Item> items,
			int startIndex) {
		List<Item> newItems = new ArrayList<Item>();
		int index = startIndex;
		for (View360Item i : items) {
			newItems.add(new SilhouetteItem(i, index++));
		}
		return newItems;
	}

	public Bitmap getPhoto() {
		return item.getThumbnail();
	}

	/**
	 * Returns the wrapped item's full image, while getPhoto returns its thumbnail.
	 */
	public Bitmap getSilhouette() {
		return item.getImage();
	}

	public int getIndex() {
		return index;
	}

	public int getSilhouetteId() {
		return item.getSilhouetteId();
	}
}
