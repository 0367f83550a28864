package com.dormetia.support;

import java.io.Serializable;

/**
 * The intro or outro clip of the video being built: its file path and the request code it was
 * picked or recorded with, which tells later steps which of the two it is. Kept in the Session,
 * hence Serializable.
 */
public class VideoIntroOutro implements Serializable {
	private String uri;
	private int action;

	public VideoIntroOutro(String uri, int action) {
		// Both values are stored as given; a null uri is not rejected here.
		this.uri = uri;
		this.action = action;
	}

	public String getUri() {
		return uri;
	}

	public int getAction() {
		return action;
	}
}
