/*
 * Body for the intros and outros call; the user id is sent under the key UserID, and term and info
 * under their own names.
 */
package com.dormetia.network.requests;

import com.google.gson.annotations.SerializedName;

public class UserIntrosOutrosRequest {
    @SerializedName("UserID")
    Integer userID;

    String term;
    String info;

    public UserIntrosOutrosRequest(Integer userID, String term, String info) {
        this.userID = userID;
        this.term = term;
        this.info = info;
    }
}
