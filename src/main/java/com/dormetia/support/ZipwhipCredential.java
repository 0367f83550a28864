/*
 * Builds a serializable credential from a JSON object, keeping its integer id and its string
 * identifier.
 */
package com.dormetia.support;

import java.io.Serializable;

import org.json.JSONException;
import org.json.JSONObject;

public class ZipwhipCredential implements Serializable {
	private int id;
	private String zipwhipId;
	
	public ZipwhipCredential(JSONObject credential) {
		try {
			// Missing or null keys are skipped, so id stays 0 and zipwhipId stays null; an id that
			// cannot be read as an int is only logged, and zipwhipId is then left unread.
			if (!credential.isNull("id"))
				id = credential.getInt("id");
			if (!credential.isNull("zipwhip_id"))
				zipwhipId = credential.getString("zipwhip_id");
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}
	
	public int getId() {
		return id;
	}
	public String getZipwhipId() {
		return zipwhipId;
	}
}
