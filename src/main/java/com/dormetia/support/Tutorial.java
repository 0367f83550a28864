package com.dormetia.support;

import java.io.Serializable;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A tutorial video, read from one item of the GET_TUTORIALS reply. Kept in the Session, hence
 * Serializable.
 */
public class Tutorial implements Serializable {
	private int id;
	private String name;
	private String url;

	/**
	 * Throws JSONException when id, name or url is absent, so no partly filled Tutorial is built.
	 */
	public Tutorial(JSONObject json) throws JSONException {
		id = json.getInt("id");
		name = json.getString("name");
		url = json.getString("url");
	}

	public int getId() {
		return id;
	}

	public String getName() {
		return name;
	}

	public String getUrl() {
		return url;
	}
}
