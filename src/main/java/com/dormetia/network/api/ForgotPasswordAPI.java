/*
 * Declares a single Retrofit POST that submits a forgot-password request with the caller's
 * headers; unlike the other interfaces here it targets a versioned auth path.
 */
package com.dormetia.network.api;

import com.dormetia.network.requests.ForgotPasswordRequest;
import com.dormetia.network.requests.ForgotPasswordResponse;

import java.util.Map;

import retrofit2.Call;
import retrofit2.http.Body;
import retrofit2.http.HeaderMap;
import retrofit2.http.POST;

public interface ForgotPasswordAPI {

    @POST("/api/v1/auth/forgot-password")
    Call<ForgotPasswordResponse> send(@HeaderMap Map<String, String> headers,
                                      @Body ForgotPasswordRequest request);
}
