package com.dormetia.activities.apps.v360.item;

/**
 * A row of the sectioned View360 list: a section header or a silhouette item.
 */
public abstract class Item {

	/**
	 * The order of these constants sets the view type numbers the Adapter hands to the list.
	 */
	public enum Type {
		item, header
	}

	private Type type;

	public Item(Type type) {
		this.type = type;
	}

	public Type getType() {
		return type;
	}
}
