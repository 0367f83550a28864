/*
 * Declares the Retrofit calls for email accounts and sending; all five use one path, and the four
 * POSTs differ only in body type and in which response class the JSON is parsed into.
 */
package com.dormetia.network.api;

import com.dormetia.network.requests.EmailAccountsResponse;
import com.dormetia.network.requests.EmailAddGoogleRequest;
import com.dormetia.network.requests.EmailAddGoogleResponse;
import com.dormetia.network.requests.EmailAddOutlookRequest;
import com.dormetia.network.requests.EmailAddOutlookResponse;
import com.dormetia.network.requests.EmailAddSmtpRequest;
import com.dormetia.network.requests.EmailAddSmtpResponse;
import com.dormetia.network.requests.EmailSendRequest;
import com.dormetia.network.requests.EmailSendResponse;

import java.util.Map;

import retrofit2.Call;
import retrofit2.http.Body;
import retrofit2.http.GET;
import retrofit2.http.HeaderMap;
import retrofit2.http.POST;
import retrofit2.http.Query;

public interface EmailAPI {

    /**
     * The Google and Outlook add bodies carry a fixed action value, ADD_GOOGLE or ADD_OUTLOOK,
     * while path and verb stay the same as here.
     */
    @POST("/res-tful/email")
    Call<EmailAddSmtpResponse> addSmtp(@HeaderMap Map<String, String> headers,
                                       @Body EmailAddSmtpRequest request);

    @POST("/res-tful/email")
    Call<EmailAddOutlookResponse> addOutlook(@HeaderMap Map<String, String> headers,
                                             @Body EmailAddOutlookRequest request);

    @POST("/res-tful/email")
    Call<EmailAddGoogleResponse> addGoogle(@HeaderMap Map<String, String> headers,
                                           @Body EmailAddGoogleRequest request);

    @POST("/res-tful/email")
    Call<EmailSendResponse> send(@HeaderMap Map<String, String> headers,
                                 @Body EmailSendRequest request);

    /**
     * The id is an Integer, so passing null drops the query parameter from the URL, since Retrofit
     * omits null query values.
     */
    @GET("/res-tful/email")
    Call<EmailAccountsResponse> accounts(@HeaderMap Map<String, String> headers,
                                         @Query("id") Integer id);
}
