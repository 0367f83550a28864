/*
 * Declares the Retrofit calls for text messages; all three hit one path, and each sends the
 * caller's header map unchanged.
 */
package com.dormetia.network.api;

import com.dormetia.network.requests.AOVSMSDeleteMessagesRequest;
import com.dormetia.network.requests.AOVSMSGetMessagesResponse;
import com.dormetia.network.requests.AOVSMSSendMessageRequest;
import com.jaltelix.rest.Response;

import java.util.Map;

import retrofit2.Call;
import retrofit2.http.Body;
import retrofit2.http.GET;
import retrofit2.http.HeaderMap;
import retrofit2.http.POST;
import retrofit2.http.Query;

public interface AOVSMSAPI {
    @POST("/res-tful/aovsmsmt")
    Call<Response> send(@HeaderMap Map<String, String> headers,
                        @Body AOVSMSSendMessageRequest request);

    @GET("/res-tful/aovsmsmt")
    Call<AOVSMSGetMessagesResponse> messages(@HeaderMap Map<String, String> headers,
                                             @Query("version") String version);

    /**
     * Shares its path and verb with send, so only the body tells the two apart; here it carries
     * ids instead of to and message.
     */
    @POST("/res-tful/aovsmsmt")
    Call<Response> delete(@HeaderMap Map<String, String> headers,
                          @Body AOVSMSDeleteMessagesRequest request);
}
