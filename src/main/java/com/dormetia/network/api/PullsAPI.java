/*
 * Declares Retrofit POSTs that fetch file lists; both share one path and verb, so only the request
 * body distinguishes them.
 */
package com.dormetia.network.api;

import com.dormetia.network.requests.CustomVideoLibraryRequest;
import com.dormetia.network.requests.CustomVideoLibraryResponse;
import com.dormetia.network.requests.UserIntrosOutrosRequest;
import com.dormetia.network.requests.UserIntrosOutrosResponse;

import java.util.Map;

import retrofit2.Call;
import retrofit2.http.Body;
import retrofit2.http.HeaderMap;
import retrofit2.http.POST;

public interface PullsAPI {

    @POST("/res-tful/pulls")
    Call<UserIntrosOutrosResponse> getUserIntrosOutros(@HeaderMap Map<String, String> headers,
                                                       @Body UserIntrosOutrosRequest request);

    /**
     * This body identifies a dealership and folder, while getUserIntrosOutros sends a user id;
     * both also carry term and info strings.
     */
    @POST("/res-tful/pulls")
    Call<CustomVideoLibraryResponse> getCustomVideoLibrary(@HeaderMap Map<String, String> headers,
                                                           @Body CustomVideoLibraryRequest request);
}
