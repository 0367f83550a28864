/*
 * Holds one image's id and URL read from JSON, with a filter that StockItem uses to skip images.
 */
package com.dormetia.logic;

import java.io.Serializable;

import org.json.JSONException;
import org.json.JSONObject;

public class VideoPhoto implements Serializable {
    public VideoPhoto (JSONObject jsonObject) throws JSONException {
        photoId = jsonObject.getLong("ImageID");
        url = jsonObject.getString("ImageURL");
    }

    Long photoId;
    String url;

    public Long getPhotoId() {
        return photoId;
    }

    public String getUrl() {
        return url;
    }

    /**
     * Rejects null URLs and any URL containing "placeholder".
     */
    public boolean isValid() {
        return url != null && !url.contains("placeholder");
    }
}
