/*
 * Body for the custom video library call; Gson writes dealerId and folderId under snake_case keys
 * and term and info under their own names.
 */
package com.dormetia.network.requests;

import com.google.gson.annotations.SerializedName;

public class CustomVideoLibraryRequest {

    @SerializedName("dealership_id")
    Integer dealerId;

    @SerializedName("folder_id")
    Long folderId;

    String term;
    String info;

    public CustomVideoLibraryRequest(Integer dealerId, Long folderId, String term, String info) {
        this.dealerId = dealerId;
        this.folderId = folderId;
        this.term = term;
        this.info = info;
    }
}
