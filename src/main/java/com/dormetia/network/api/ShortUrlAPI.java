/*
 * Declares one Retrofit POST that sends a long URL in the body and parses the shortened link from
 * the reply; headers pass through unchanged.
 */
package com.dormetia.network.api;

import com.dormetia.network.requests.ShortUrlRequest;
import com.dormetia.network.requests.ShortUrlResponse;

import java.util.Map;

import retrofit2.Call;
import retrofit2.http.Body;
import retrofit2.http.HeaderMap;
import retrofit2.http.POST;

public interface ShortUrlAPI {

    @POST("/res-tful/short-url")
    Call<ShortUrlResponse> shortUrl(@HeaderMap Map<String, String> headers,
                                    @Body ShortUrlRequest request);
}
