/*
 * Fills a list cell from a SilhouetteItem: the item's thumbnail goes into imagePreview and its
 * silhouette image into silhouetteItem.
 */
package com.dormetia.activities.apps.v360.adapter;

import android.view.View;
import android.widget.ImageView;

import com.dormetia.R;
import com.dormetia.activities.apps.v360.item.Item;
import com.dormetia.activities.apps.v360.item.SilhouetteItem;

public class SilhouetteItemHolder extends Holder {

	public void update(View cell, Item item) {
		// Passing any other Item subtype throws ClassCastException, so only silhouette items may
		// be routed to this holder.
		SilhouetteItem it = (SilhouetteItem) item;

		ImageView img = (ImageView) cell.findViewById(R.id.imagePreview);
		ImageView silhouette = (ImageView) cell
				.findViewById(R.id.silhouetteItem);

		img.setImageBitmap(it.getPhoto());
		silhouette.setImageBitmap(it.getSilhouette());
	}

}
