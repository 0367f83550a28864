/*
 * Holds one video's metadata read from a JSON object. Category is optional and stays 0 when the
 * key is missing, null or an empty string. The other four keys are required strings.
 */
package com.dormetia.logic;

import java.io.Serializable;

import org.json.JSONException;
import org.json.JSONObject;

public class Video implements Serializable {
    public Video (JSONObject jsonObject) throws JSONException {
        // Both checks are needed because getInt would throw on an empty string. A non-numeric
        // value would still throw JSONException.
        if (!jsonObject.isNull("category") && !jsonObject.getString("category").equals("")) {
            this.category = jsonObject.getInt("category");
        }
        this.importdate = jsonObject.getString("importdate");
        this.videoid = jsonObject.getString("videoid");
        this.url = jsonObject.getString("url");
        this.recorddate = jsonObject.getString("recorddate");
    }

    private int category;
    private String importdate;
    private String videoid;
    private String url;
    private String recorddate;

    public int getCategory() {
        return category;
    }

    public String getImportdate() {
        return importdate;
    }

    public String getVideoid() {
        return videoid;
    }

    public String getUrl() {
        return url;
    }

    public String getRecorddate() {
        return recorddate;
    }
}
