package com.dormetia.activities.apps.v360.item;

/**
 * Section title row of the View360 list.
 */
public class HeaderItem extends Item {

	private String title;

	public HeaderItem(String title) {
		// Always of header type, so the row is shown as a header and is not clickable.
		super(Type.header);
		this.title = title;
	}

	public String getTitle() {
		return title;
	}
}
