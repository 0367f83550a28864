package com.dormetia.support;

import java.io.Serializable;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A share-page template, read from one item of themes_list. None is selected at first, which
 * leaves the choice to the server. Kept in the Session, hence Serializable.
 */
public class Theme implements Serializable {
	private int id;
	private String name;
	/**
	 * The constructor leaves this false and only setSelected changes it, so a freshly read list
	 * has no selection.
	 */
	private boolean selected;

	public Theme(JSONObject json) throws JSONException {
		// Throws JSONException when a key is absent.
		id = json.getInt("id");
		name = json.getString("name");
	}

	public int getId() {
		return id;
	}

	public String getName() {
		return name;
	}

	public boolean isSelected() {
		return selected;
	}

	public void setSelected(boolean selected) {
		this.selected = selected;
	}
}
