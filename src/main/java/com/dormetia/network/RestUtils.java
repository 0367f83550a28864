package com.dormetia.network;

import android.util.Log;

import com.dormetia.App;
import com.dormetia.helpers.ProgressHttpEntityWrapper;
import com.dormetia.logic.Session;

import org.apache.http.HttpEntity;
import org.apache.http.entity.StringEntity;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;

/**
 * Blocking HTTP calls to the backend: call them off the UI thread. Each returns the response body
 * as text, also for an error status, so callers read the server's status and message. A failed
 * connection or transfer throws IOException (doPostFile returns null instead).
 */
public class RestUtils {

    private static final String TAG = "RestUtils";

    /**
     * System property holding an origin such as "http://127.0.0.1:8089". When it is set, every
     * request goes there in place of the scheme and host written in the URL.
     */
    private static final String SERVER_PROPERTY = "aov.server";

    /**
     * Connect and read time-out of the plain calls, as the Retrofit client's read time-out.
     */
    private static final int DEFAULT_TIMEOUT = 30 * 1000;

    /**
     * Uploads carry whole videos and the server answers once it has stored them.
     */
    private static final int UPLOAD_TIMEOUT = 5 * 60 * 1000;

    private static final String LOG_URL = SessionManager.API_URL + "/res-tful/log";

    /**
     * Rewrites the scheme, host and port of an absolute URL to the origin in the system property
     * aov.server, keeping the path and query; e.g. "https://host.example/res-tful/pulls?x=1" gives
     * "http://127.0.0.1:8089/res-tful/pulls?x=1". Unchanged when the property is not set.
     */
    public static String url(String url) {
        // The property is read on every call, so setting or clearing it affects the very next
        // request.
        String server = System.getProperty(SERVER_PROPERTY);
        if (server == null || server.length() == 0 || url == null)
            return url;
        int schemeEnd = url.indexOf("://");
        // Only URLs whose first slash is the one right after "://" are rewritten. Relative paths
        // and other forms pass through unchanged.
        if (schemeEnd <= 0 || url.indexOf('/') != schemeEnd + 1)
            return url;
        int hostEnd = schemeEnd + 3;
        while (hostEnd < url.length() && "/?#".indexOf(url.charAt(hostEnd)) < 0) {
            hostEnd++;
        }
        // Trailing slashes are removed so the kept path's leading '/' is not doubled.
        while (server.endsWith("/")) {
            server = server.substring(0, server.length() - 1);
        }
        return server + url.substring(hostEnd);
    }

    // region Requests

    public static String doGet(String url) throws IOException {
        return doGet(url, null);
    }

    public static String doGet(String url, String authorization) throws IOException {
        return execute("GET", null, url, authorization, null, DEFAULT_TIMEOUT);
    }

    public static String doPost(HttpEntity entity, String url, String contentType) throws IOException {
        return doPost(entity, url, null, contentType);
    }

    /**
     * A null contentType sends the entity's own content type (a multipart entity's carries its
     * boundary).
     */
    public static String doPost(HttpEntity entity, String url, String authorization, String contentType) throws IOException {
        return doPost(entity, url, authorization, contentType, DEFAULT_TIMEOUT);
    }

    /**
     * timeout is in milliseconds, for connecting and for the wait on the answer each.
     */
    public static String doPost(HttpEntity entity, String url, String authorization, String contentType, int timeout) throws IOException {
        return execute("POST", entity, url, authorization, contentType, timeout);
    }

    public static String doPut(HttpEntity entity, String url, String authorization, String contentType) throws IOException {
        return execute("PUT", entity, url, authorization, contentType, DEFAULT_TIMEOUT);
    }

    /**
     * Posts a (multipart) entity and reports the percentage of it sent through callback. Returns
     * null when the upload fails.
     */
    public static String doPostFile(HttpEntity entity, String url, String authorization, ProgressHttpEntityWrapper.ProgressCallback callback) {
        try {
            // A null contentType makes the entity's own type go out, so a multipart boundary stays
            // intact.
            return execute("POST", new ProgressHttpEntityWrapper(entity, callback), url, authorization, null, UPLOAD_TIMEOUT);
        } catch (IOException e) {
            Log.e(TAG, "doPostFile " + url, e);
            // Callers must check for null, since no exception reaches them.
            return null;
        }
    }

    private static String execute(String method, HttpEntity entity, String url, String authorization, String contentType, int timeout) throws IOException {
        // url() is applied here, so every request method honours the aov.server property.
        HttpURLConnection connection = (HttpURLConnection) new URL(url(url)).openConnection();
        try {
            connection.setRequestMethod(method);
            connection.setConnectTimeout(timeout);
            connection.setReadTimeout(timeout);
            connection.setUseCaches(false);
            // The same header the Retrofit calls send (network.SessionManager.defaultHeaders).
            if (authorization != null)
                connection.setRequestProperty("Auth", authorization);
            if (entity != null) {
                String type = contentType;
                // An explicit contentType wins over the entity's own.
                if (type == null && entity.getContentType() != null)
                    type = entity.getContentType().getValue();
                if (type != null)
                    connection.setRequestProperty("Content-Type", type);
                connection.setDoOutput(true);
                // Streamed, not buffered whole, so large uploads fit in memory and the progress
                // follows the bytes actually sent.
                long length = entity.getContentLength();
                // A negative length means unknown. Chunked mode is used then, and 0 picks the
                // default chunk size.
                if (length >= 0)
                    connection.setFixedLengthStreamingMode(length);
                else
                    connection.setChunkedStreamingMode(0);
                // getOutputStream connects, so the headers and the streaming mode have to be set
                // before this call.
                OutputStream out = connection.getOutputStream();
                try {
                    entity.writeTo(out);
                    out.flush();
                } finally {
                    out.close();
                }
            }
            // This blocks until the status line arrives, bounded by the read time-out.
            int status = connection.getResponseCode();
            if (status >= 400)
                Log.w(TAG, method + " " + url + ": HTTP " + status);
            // For an error status the body is on the error stream, since getInputStream throws
            // then. The error stream is null when there is no body, which gives "".
            InputStream in = status >= 400 ? connection.getErrorStream() : connection.getInputStream();
            if (in == null)
                return "";
            try {
                return read(in, charsetOf(connection.getContentType()));
            } finally {
                in.close();
            }
        } finally {
            // Disconnecting in finally also releases the connection after a failed write or read.
            connection.disconnect();
        }
    }

    private static String read(InputStream in, Charset charset) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        int read;
        while ((read = in.read(buffer)) != -1) {
            bytes.write(buffer, 0, read);
        }
        // Decoding the whole body at once avoids breaking a multi-byte character that spans two
        // buffer reads.
        return new String(bytes.toByteArray(), charset);
    }

    // The charset named in the response's Content-Type, UTF-8 when none or unknown.
    private static Charset charsetOf(String contentType) {
        if (contentType != null) {
            for (String part : contentType.split(";")) {
                part = part.trim();
                // For example, "text/html; charset=\"ISO-8859-1\"" gives ISO-8859-1, with the 8
                // characters of "charset=" and the quotes stripped.
                if (part.toLowerCase().startsWith("charset=")) {
                    try {
                        // An unknown or malformed name throws here, and the loop goes on to the
                        // UTF-8 fallback.
                        return Charset.forName(part.substring(8).replace("\"", "").trim());
                    } catch (Exception ignored) {
                    }
                }
            }
        }
        return StandardCharsets.UTF_8;
    }

    // endregion

    // region Logs

    public static void sendDebugLog(App app, String message) {
        sendLog(app, "debug", message);
    }

    public static void sendErrorLog(App app, Throwable error) {
        sendLog(app, "error", Log.getStackTraceString(error));
    }

    /**
     * Posts {type, message, user} to the backend's log in the background. Failures are only
     * written to the device log.
     */
    private static void sendLog(final App app, final String type, final String message) {
        // The log goes out on its own thread, so the caller never waits on the network.
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    String user = null;
                    String authorization = null;
                    Session session = app != null ? app.getSession() : null;
                    if (session != null) {
                        // The Auth header is sent only when there is a token; otherwise the log
                        // goes out without it.
                        if (session.getToken() != null)
                            authorization = session.getAuthorization();
                        if (session.getUser() != null)
                            user = session.getUser().getUsername();
                    }
                    JSONObject json = new JSONObject();
                    json.put("type", type);
                    json.put("message", message);
                    // JSONObject.NULL keeps the "user" key with a null value, since put with plain
                    // null removes the key.
                    json.put("user", user != null ? user : JSONObject.NULL);
                    doPost(new StringEntity(json.toString(), "UTF-8"), LOG_URL, authorization, "application/json; charset=UTF-8");
                } catch (Exception e) {
                    Log.w(TAG, "log not sent: " + e);
                }
            }
        }, "RestUtils-log").start();
    }

    // endregion
}
