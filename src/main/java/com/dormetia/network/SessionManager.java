/*
 * Wraps the app's REST endpoints for email accounts, text messages, URL shortening, intro and
 * outro clips, a custom video library and password reset behind one lazily created instance. Each
 * asynchronous method follows the same path: it builds a request object, attaches headers from
 * defaultHeaders, enqueues the call with Retrofit, and passes either the parsed body or, when that
 * is null, the error body parsed by getErrorResponse to a RequestCallback. Transport and
 * conversion failures go to onFailure instead. Three Retrofit instances, one per base address,
 * share the single OkHttpClient built in the constructor, so they share its timeouts and
 * connection pool.
 */
package com.dormetia.network;

import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.dormetia.App;
import com.dormetia.db.TextMessageDaoImpl;
import com.dormetia.network.api.AOVSMSAPI;
import com.dormetia.network.api.EmailAPI;
import com.dormetia.network.api.ForgotPasswordAPI;
import com.dormetia.network.api.PullsAPI;
import com.dormetia.network.api.ShortUrlAPI;
import com.dormetia.network.requests.AOVSMSDeleteMessagesRequest;
import com.dormetia.network.requests.AOVSMSGetMessagesResponse;
import com.dormetia.network.requests.AOVSMSSendMessageRequest;
import com.dormetia.network.requests.CustomVideoLibraryRequest;
import com.dormetia.network.requests.CustomVideoLibraryResponse;
import com.dormetia.network.requests.EmailAccountsResponse;
import com.dormetia.network.requests.EmailAddGoogleRequest;
import com.dormetia.network.requests.EmailAddGoogleResponse;
import com.dormetia.network.requests.EmailAddOutlookRequest;
import com.dormetia.network.requests.EmailAddOutlookResponse;
import com.dormetia.network.requests.EmailAddSmtpRequest;
import com.dormetia.network.requests.EmailAddSmtpResponse;
import com.dormetia.network.requests.EmailSendRequest;
import com.dormetia.network.requests.EmailSendResponse;
import com.dormetia.network.requests.ForgotPasswordRequest;
import com.dormetia.network.requests.ForgotPasswordResponse;
import com.dormetia.network.requests.ShortUrlRequest;
import com.dormetia.network.requests.ShortUrlResponse;
import com.dormetia.network.requests.UserIntrosOutrosRequest;
import com.dormetia.network.requests.UserIntrosOutrosResponse;
import com.dormetia.support.AOVFile;
import com.jaltelix.logger.Logger;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.TypeAdapter;
import com.google.gson.stream.JsonReader;
import com.google.gson.stream.JsonToken;
import com.google.gson.stream.JsonWriter;

import java.io.IOException;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Executor;
import java.util.concurrent.TimeUnit;

import okhttp3.OkHttpClient;

import org.json.JSONArray;
import org.json.JSONObject;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;
import retrofit2.Retrofit;
import retrofit2.converter.gson.GsonConverterFactory;

/**
 * Used as a process-wide singleton; callers reach it through shared(), since the constructor is
 * private.
 */
public class SessionManager {
    public static final String TAG = "SessionManager";
    /**
     * Base address for the long-lived Retrofit instance; the library, intro and password-reset
     * calls use the other bases built in retrofitServer and retrofitDash2.
     */
    public static final String API_URL = "https://portal.videoapp.example";

    /**
     * Created by shared() on first use and then kept for the life of the process.
     */
    private static SessionManager instance;
    
    /**
     * Built once with the API_URL base; the methods that talk to the other bases build a new
     * Retrofit instance on every call instead.
     */
    private final Retrofit retrofit;

    /** Callbacks run on the main thread, as Retrofit's Android platform runs them. */
    private static final Executor MAIN = new Executor() {
        @Override
        public void execute(Runnable command) {
            // A new Handler is made for each posted task, but each one targets the main looper, so
            // every task still runs in posting order on the main thread.
            new Handler(Looper.getMainLooper()).post(command);
        }
    };

    /**
     * Builds the shared OkHttpClient first, because this Retrofit instance and those from
     * retrofitServer and retrofitDash2 all pass it to client(). A connection may take up to 10
     * seconds, sending a request body up to 60 and waiting for reply data up to 30; exceeding any
     * of these ends in onFailure.
     */
    private SessionManager() {
        OkHttpClient.Builder builder = new OkHttpClient.Builder().connectTimeout(10, TimeUnit.SECONDS)
            .writeTimeout(60, TimeUnit.SECONDS)
            .readTimeout(30, TimeUnit.SECONDS);
        // Assigns the package-private field declared further down; it has to be set before the
        // Retrofit builder below reads it.
        client = builder.build();

        retrofit = new Retrofit.Builder()
                .baseUrl(RestUtils.url(API_URL))
                .addConverterFactory(GsonConverterFactory.create())
                .client(client)
                .callbackExecutor(MAIN)
                .build();
    }

    /**
     * Later calls return the same object, so all requests share one client.
     */
    public static SessionManager shared() {
        if (instance == null) {
            instance = new SessionManager();
        }
        return instance;
    }

    /**
     * Sends the caller's request as given. A 2xx reply with a body goes straight to onResponse; a
     * non-2xx reply still reaches onResponse, carrying the error body parsed into the same
     * response type, which is null if that body is missing or unparsable.
     */
    public void addSmtpEmailAccount(final EmailAddSmtpRequest request, final RequestCallback<EmailAddSmtpResponse> callback) {
        EmailAPI api = retrofit.create(EmailAPI.class);
        Call<EmailAddSmtpResponse> call = api.addSmtp(defaultHeaders(), request);
        call.enqueue(new Callback<EmailAddSmtpResponse>() {
            @Override
            public void onResponse(Call<EmailAddSmtpResponse> call, Response<EmailAddSmtpResponse> response) {
                EmailAddSmtpResponse body = response.body();
                // body() is null for every non-2xx status and also for a 2xx reply with no
                // content; in that second case errorBody() is null, getErrorResponse catches the
                // resulting exception and the callback receives null.
                if (body == null) {
                    body = getErrorResponse(response, EmailAddSmtpResponse.class);
                }
                callback.onResponse(body);
            }

            @Override
            public void onFailure(Call<EmailAddSmtpResponse> call, Throwable t) {
                callback.onFailure(t);
            }
        });
    }

    /**
     * Wraps the authorization code in a request object; the reply is then handled exactly as in
     * addSmtpEmailAccount.
     */
    public void addGoogleEmailAccount(final String authorizationCode, final RequestCallback<EmailAddGoogleResponse> callback) {
        EmailAddGoogleRequest request = new EmailAddGoogleRequest(authorizationCode);
        EmailAPI api = retrofit.create(EmailAPI.class);
        Call<EmailAddGoogleResponse> call = api.addGoogle(defaultHeaders(), request);
        call.enqueue(new Callback<EmailAddGoogleResponse>() {
            @Override
            public void onResponse(Call<EmailAddGoogleResponse> call, Response<EmailAddGoogleResponse> response) {
                EmailAddGoogleResponse body = response.body();
                if (body == null) {
                    body = getErrorResponse(response, EmailAddGoogleResponse.class);
                }
                callback.onResponse(body);
            }

            @Override
            public void onFailure(Call<EmailAddGoogleResponse> call, Throwable t) {
                callback.onFailure(t);
            }
        });
    }

    /**
     * Same flow as addGoogleEmailAccount, but posted through api.addOutlook with its own request
     * and response types.
     */
    public void addOutlookEmailAccount(final String authorizationCode, final RequestCallback<EmailAddOutlookResponse> callback) {
        EmailAddOutlookRequest request = new EmailAddOutlookRequest(authorizationCode);
        EmailAPI api = retrofit.create(EmailAPI.class);
        Call<EmailAddOutlookResponse> call = api.addOutlook(defaultHeaders(), request);
        call.enqueue(new Callback<EmailAddOutlookResponse>() {
            @Override
            public void onResponse(Call<EmailAddOutlookResponse> call, Response<EmailAddOutlookResponse> response) {
                EmailAddOutlookResponse body = response.body();
                if (body == null) {
                    body = getErrorResponse(response, EmailAddOutlookResponse.class);
                }
                callback.onResponse(body);
            }

            @Override
            public void onFailure(Call<EmailAddOutlookResponse> call, Throwable t) {
                callback.onFailure(t);
            }
        });
    }
    
    /**
     * Sends a request the caller has built; results follow the same body-or-error-body rule as the
     * other email calls.
     */
    public void emailSend(final EmailSendRequest request, final RequestCallback<EmailSendResponse> callback) {
        EmailAPI api = retrofit.create(EmailAPI.class);
        Call<EmailSendResponse> call = api.send(defaultHeaders(), request);
        call.enqueue(new Callback<EmailSendResponse>() {
            @Override
            public void onResponse(Call<EmailSendResponse> call, Response<EmailSendResponse> response) {
                EmailSendResponse body = response.body();
                if (body == null) {
                    body = getErrorResponse(response, EmailSendResponse.class);
                }
                callback.onResponse(body);
            }

            @Override
            public void onFailure(Call<EmailSendResponse> call, Throwable t) {
                callback.onFailure(t);
            }
        });
    }

    /**
     * Reads the signed-in user's id from the app session at call time and requests that user's
     * accounts. The try block covers building and enqueuing the call, so an exception there, such
     * as one from the session lookup, is printed and the method returns without calling either
     * callback method.
     */
    public void accounts(final RequestCallback<EmailAccountsResponse> callback) {
        try {
            EmailAPI api = retrofit.create(EmailAPI.class);
            Call<EmailAccountsResponse> call = api.accounts(defaultHeaders(), App.getInstance().getSession().getUser().getId());
            call.enqueue(new Callback<EmailAccountsResponse>() {
                @Override
                public void onResponse(Call<EmailAccountsResponse> call, Response<EmailAccountsResponse> response) {
                    EmailAccountsResponse body = response.body();
                    if (body == null) {
                        body = getErrorResponse(response, EmailAccountsResponse.class);
                    }
                    callback.onResponse(body);
                }

                @Override
                public void onFailure(Call<EmailAccountsResponse> call, Throwable t) {
                    callback.onFailure(t);
                }
            });
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Posts one message to one recipient; the reply is parsed as the shared base response type
     * rather than a message-specific one.
     */
    public void sendTextMessage(String to, String message, final RequestCallback<com.jaltelix.rest.Response> callback) {
        AOVSMSAPI api = retrofit.create(AOVSMSAPI.class);
        AOVSMSSendMessageRequest request = new AOVSMSSendMessageRequest(to, message);
        Call<com.jaltelix.rest.Response> call = api.send(defaultHeaders(), request);
        call.enqueue(new Callback<com.jaltelix.rest.Response>() {
            @Override
            public void onResponse(Call<com.jaltelix.rest.Response> call, Response<com.jaltelix.rest.Response> response) {
                com.jaltelix.rest.Response body = response.body();
                if (body == null) {
                    body = getErrorResponse(response, com.jaltelix.rest.Response.class);
                }
                callback.onResponse(body);
            }

            @Override
            public void onFailure(Call<com.jaltelix.rest.Response> call, Throwable t) {
                callback.onFailure(t);
            }
        });
    }

    public void getTextMessages(final RequestCallback<AOVSMSGetMessagesResponse> callback) {
        AOVSMSAPI api = retrofit.create(AOVSMSAPI.class);
        TextMessageDaoImpl dao = new TextMessageDaoImpl();
        // The local store's version string is read synchronously on the calling thread, before the
        // request is enqueued, and sent with it.
        String version = dao.version();
        Call<AOVSMSGetMessagesResponse> call = api.messages(defaultHeaders(), version);
        call.enqueue(new Callback<AOVSMSGetMessagesResponse>() {
            @Override
            public void onResponse(Call<AOVSMSGetMessagesResponse> call, Response<AOVSMSGetMessagesResponse> response) {
                AOVSMSGetMessagesResponse body = response.body();
                if (body == null) {
                    body = getErrorResponse(response, AOVSMSGetMessagesResponse.class);
                }
                callback.onResponse(body);
            }

            @Override
            public void onFailure(Call<AOVSMSGetMessagesResponse> call, Throwable t) {
                callback.onFailure(t);
            }
        });
    }

    /**
     * Passes the id list to the request object as given, with no check, so an empty list still
     * produces a request.
     */
    public void deleteThreads(List<Long> threadIds, final RequestCallback<com.jaltelix.rest.Response> callback) {
        AOVSMSAPI api = retrofit.create(AOVSMSAPI.class);
        AOVSMSDeleteMessagesRequest request = new AOVSMSDeleteMessagesRequest(threadIds);
        Call<com.jaltelix.rest.Response> call = api.delete(defaultHeaders(), request);
        call.enqueue(new Callback<com.jaltelix.rest.Response>() {
            @Override
            public void onResponse(Call<com.jaltelix.rest.Response> call, Response<com.jaltelix.rest.Response> response) {
                com.jaltelix.rest.Response body = response.body();
                if (body == null) {
                    body = getErrorResponse(response, com.jaltelix.rest.Response.class);
                }
                callback.onResponse(body);
            }

            @Override
            public void onFailure(Call<com.jaltelix.rest.Response> call, Throwable t) {
                callback.onFailure(t);
            }
        });
    }
    
    /**
     * Shared by all three Retrofit instances; assigned once in the constructor.
     */
    OkHttpClient client;
    
    /**
     * Unlike the other methods this one blocks: call.execute() runs the request on the calling
     * thread. It must run off the main thread, where Android throws a runtime exception that the
     * IOException catch below does not cover. The short form is returned only when the parsed body
     * reports success and carries a non-null short URL; in every other case, including an
     * IOException, the input url comes back unchanged.
     */
    public String shortUrl(String url) {
        ShortUrlAPI api = retrofit.create(ShortUrlAPI.class);
        ShortUrlRequest request = new ShortUrlRequest(url);
        Call<ShortUrlResponse> call = api.shortUrl(defaultHeaders(), request);
        try {
            Response<ShortUrlResponse> response = call.execute();
            ShortUrlResponse body = response.body();
            if (body == null) {
                body = getErrorResponse(response, ShortUrlResponse.class);
            }
            // Example: an error body parsed with success false, a null body, or a success reply
            // without a short URL all leave url as the caller passed it.
            if (body != null && body.isSuccess() && body.getShortUrl() != null) {
                url = body.getShortUrl();
            }
        } catch (IOException e) {
        }
        return url;
    }

    /**
     * Builds a fresh Retrofit on each call, reusing the shared client and MAIN; nothing is cached.
     * The replace strips the trailing path segment, so the base URL holds only the host.
     */
    public Retrofit retrofitServer() {
        String baseServerURL = "https://admin.videoapp.example/res-tful".replace("/res-tful", "");
        return new Retrofit.Builder()
                .baseUrl(RestUtils.url(baseServerURL))
                .addConverterFactory(GsonConverterFactory.create())
                .client(client)
                .callbackExecutor(MAIN)
                .build();
    }

    /**
     * Same pattern as retrofitServer, for the host and port used by the forgotPassword methods;
     * also rebuilt on every call.
     */
    public Retrofit retrofitDash2() {
        return new Retrofit.Builder()
                .baseUrl(RestUtils.url("https://api2.videoapp.example:3001"))
                .addConverterFactory(GsonConverterFactory.create())
                .client(client)
                .callbackExecutor(MAIN)
                .build();
    }

    /**
     * Posts through PullsAPI on the admin base; the request object carries the user id, the fetch
     * type unchanged and a fixed action name.
     */
    public void getIntrosOutros(final int userId, final String fetchType, final RequestCallback<UserIntrosOutrosResponse> callback) {
        Retrofit server = retrofitServer();
        PullsAPI api = server.create(PullsAPI.class);
        UserIntrosOutrosRequest request = new UserIntrosOutrosRequest(userId, fetchType, "GET_USER_INTROS_OUTROS");
        Call<UserIntrosOutrosResponse> call = api.getUserIntrosOutros(defaultHeaders(), request);
        call.enqueue(new Callback<UserIntrosOutrosResponse>() {
            @Override
            public void onResponse(Call<UserIntrosOutrosResponse> call, Response<UserIntrosOutrosResponse> response) {
                UserIntrosOutrosResponse body = response.body();
                if (body == null) {
                    body = getErrorResponse(response, UserIntrosOutrosResponse.class);
                }
                callback.onResponse(body);
            }

            @Override
            public void onFailure(Call<UserIntrosOutrosResponse> call, Throwable t) {
                callback.onFailure(t);
            }
        });
    }

    /**
     * Takes the dealer id from the session's selected dealer at call time, so a dealer must be
     * selected before calling. Besides the usual body-or-error-body rule, it logs each outcome: a
     * null body, a null file list, or the list's size with the file names.
     */
    public void getCustomVideoLibrary(final long folderId, final String term, final RequestCallback<CustomVideoLibraryResponse> callback) {
        Retrofit server = retrofitServer();
        PullsAPI api = server.create(PullsAPI.class);
        CustomVideoLibraryRequest request = new CustomVideoLibraryRequest(App.getInstance().getSession().getSelectedDealer().getId(), folderId, term, "GET_CUSTOM_VIDEO_LIBRARY");
        Call<CustomVideoLibraryResponse> call = api.getCustomVideoLibrary(defaultHeaders(), request);
        call.enqueue(new Callback<CustomVideoLibraryResponse>() {
            @Override
            public void onResponse(Call<CustomVideoLibraryResponse> call, Response<CustomVideoLibraryResponse> response) {
                CustomVideoLibraryResponse body = response.body();
                if (body == null) {
                    Logger.log(TAG, "getCustomVideoLibrary body is null", null);
                    body = getErrorResponse(response, CustomVideoLibraryResponse.class);
                } else {
                    // Builds a JSON array of the file names only, for the log; any exception here
                    // is printed and does not stop the callback below.
                    if (body.getFiles() != null) {
                        try {
                            JSONArray jsonArray = new JSONArray();
                            for (AOVFile file : body.getFiles()) {
                                jsonArray.put(file.getName());
                            }
                            JSONObject json = new JSONObject();
                            json.put("files", jsonArray);
                            // For two files named a and b this logs "files size: 2" with
                            // {"files":["a","b"]} attached.
                            Logger.log(TAG, "files size: " + body.getFiles().size(), json);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    } else {
                        Logger.log(TAG, "getCustomVideoLibrary body files is null", null);
                    }
                }
                callback.onResponse(body);
            }

            @Override
            public void onFailure(Call<CustomVideoLibraryResponse> call, Throwable t) {
                // The callback runs before the log line; t is checked for null only to build the
                // log text.
                callback.onFailure(t);
                Logger.log(TAG, "getCustomVideoLibrary exception: " + (t != null ? t.toString() : ""), null);
            }
        });
    }
    
    /**
     * First of three methods that share one endpoint and request type; they differ only in which
     * fields are filled: the email alone here, the code alone in forgotPasswordCheckCode, and the
     * code with the new password in forgotPasswordChange.
     */
    public void forgotPasswordGenCode(final String email, final RequestCallback<ForgotPasswordResponse> callback) {
        ForgotPasswordAPI api = retrofitDash2().create(ForgotPasswordAPI.class);
        ForgotPasswordRequest request = new ForgotPasswordRequest(email, null, null);
        Call<ForgotPasswordResponse> call = api.send(defaultHeaders(), request);
        call.enqueue(new Callback<ForgotPasswordResponse>() {
            @Override
            public void onResponse(Call<ForgotPasswordResponse> call, Response<ForgotPasswordResponse> response) {
                ForgotPasswordResponse body = response.body();
                if (body == null) {
                    body = getErrorResponse(response, ForgotPasswordResponse.class);
                }
                callback.onResponse(body);
            }

            @Override
            public void onFailure(Call<ForgotPasswordResponse> call, Throwable t) {
                callback.onFailure(t);
            }
        });
    }

    public void forgotPasswordCheckCode(final String code, final RequestCallback<ForgotPasswordResponse> callback) {
        ForgotPasswordAPI api = retrofitDash2().create(ForgotPasswordAPI.class);
        // Null email and password leave only the code set in the request.
        ForgotPasswordRequest request = new ForgotPasswordRequest(null, code, null);
        Call<ForgotPasswordResponse> call = api.send(defaultHeaders(), request);
        call.enqueue(new Callback<ForgotPasswordResponse>() {
            @Override
            public void onResponse(Call<ForgotPasswordResponse> call, Response<ForgotPasswordResponse> response) {
                ForgotPasswordResponse body = response.body();
                if (body == null) {
                    body = getErrorResponse(response, ForgotPasswordResponse.class);
                }
                callback.onResponse(body);
            }

            @Override
            public void onFailure(Call<ForgotPasswordResponse> call, Throwable t) {
                callback.onFailure(t);
            }
        });
    }

    public void forgotPasswordChange(final String code, final String password, final RequestCallback<ForgotPasswordResponse> callback) {
        ForgotPasswordAPI api = retrofitDash2().create(ForgotPasswordAPI.class);
        // The code is sent again together with the new password; this class keeps nothing between
        // the three calls, so the caller has to hold on to the code.
        ForgotPasswordRequest request = new ForgotPasswordRequest(null, code, password);
        Call<ForgotPasswordResponse> call = api.send(defaultHeaders(), request);
        call.enqueue(new Callback<ForgotPasswordResponse>() {
            @Override
            public void onResponse(Call<ForgotPasswordResponse> call, Response<ForgotPasswordResponse> response) {
                ForgotPasswordResponse body = response.body();
                if (body == null) {
                    body = getErrorResponse(response, ForgotPasswordResponse.class);
                }
                callback.onResponse(body);
            }

            @Override
            public void onFailure(Call<ForgotPasswordResponse> call, Throwable t) {
                callback.onFailure(t);
            }
        });
    }
    
    /**
     * Builds a fresh map per request and reads the session's authorization value each time, so a
     * token changed after login applies from the next call on.
     */
    private Map<String, String> defaultHeaders() {
        Map<String, String> headers = new HashMap<>();
        headers.put("Accept", "application/json");
        headers.put("Auth", App.getInstance().getSession().getAuthorization());
        return headers;
    }
    
    // Parses the error body, tolerating numbers sent as non-numeric strings
    private <T> T getErrorResponse(Response<T> response, Class<T> type) {
        // Returns null on any failure: a missing error body, an unreadable stream, or JSON that
        // does not fit the given type. Since every non-2xx reply goes through here, each
        // RequestCallback in this class has to expect onResponse(null).
        try {
            GsonBuilder builder = new GsonBuilder();
            // Registered for boxed Integer only, so primitive int fields keep Gson's default
            // handling.
            builder.registerTypeAdapter(Integer.class, new TypeAdapter<Integer>() {
                @Override
                public void write(JsonWriter out, Integer value) throws IOException {
                    if (value == null) {
                        out.nullValue();
                    } else {
                        out.value(value);
                    }
                }

                @Override
                public Integer read(JsonReader in) throws IOException {
                    if (in.peek() == JsonToken.NULL) {
                        in.nextNull();
                        return null;
                    }
                    // nextString accepts both a JSON number and a JSON string, so 12 and "12" both
                    // give 12, while "n/a" or 3.5 give null instead of failing the whole parse. A
                    // token that is an object or array makes nextString throw, and the outer catch
                    // turns that into a null result for the whole response.
                    String s = in.nextString();
                    Integer v = null;
                    try {
                        v = Integer.valueOf(s);
                    } catch (NumberFormatException ignored) {
                    }
                    return v;
                }
            });
            builder.registerTypeAdapter(Double.class, new TypeAdapter<Double>() {
                @Override
                public void write(JsonWriter out, Double value) throws IOException {
                    if (value == null) {
                        out.nullValue();
                    } else {
                        out.value(value);
                    }
                }

                @Override
                public Double read(JsonReader in) throws IOException {
                    if (in.peek() == JsonToken.NULL) {
                        in.nextNull();
                        return null;
                    }
                    // Same rule for boxed Double: 2.5 and "2.5" both give 2.5, while "abc" gives
                    // null.
                    String s = in.nextString();
                    Double v = null;
                    try {
                        v = Double.valueOf(s);
                    } catch (NumberFormatException ignored) {
                    }
                    return v;
                }
            });
            Gson gson = builder.create();
            // string() reads the error stream to the end; a null errorBody() raises an exception
            // here, which the catch below turns into a null result.
            return gson.fromJson(response.errorBody().string(), type);
        } catch (Exception e) {
            // Logs only the exception, with no message text.
            Log.e(TAG, null, e);
        }
        return null;
    }
    
    // region Inner Class
    public interface RequestCallback<T extends com.jaltelix.rest.Response> {
        /**
         * May receive null when neither the body nor the error body could be parsed.
         */
        void onResponse(T response);
        /**
         * Receives Retrofit's failure cause, such as a network error, a timeout from the shared
         * client, or a successful body the converter could not parse.
         */
        void onFailure(Throwable t);
    }
    // endregion
}
