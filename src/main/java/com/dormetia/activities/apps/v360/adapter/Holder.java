package com.dormetia.activities.apps.v360.adapter;

import android.view.View;

import com.dormetia.activities.apps.v360.item.Item;

/**
 * Binds one kind of Item to its row view.
 */
public abstract class Holder {

	/**
	 * Called on every bind, for new and for recycled cells alike.
	 */
	public abstract void update(View cell, Item item);
}
