// Stand-in for the app's backend (the res-tful API, the Retrofit APIs, the SMS gateway, the short-URL service, the VIN Solutions proxy and the Fortellis CRM API): a small HTTP server on loopback.
package server;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UncheckedIOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Routes purely by path and method (the app replaces every URL's scheme, host and port with {@link #url()} when the
 * system property aov.server is set). State lives in memory, seeded from the classpath resource /backend-data.json.
 */
public class BackendServer {

    private final HttpServer http;
    private final ExecutorService pool;
    private final Backend backend;

    private BackendServer(HttpServer http, ExecutorService pool, Backend backend) {
        this.http = http;
        this.pool = pool;
        this.backend = backend;
    }

    /** Binds a free port on 127.0.0.1 and starts serving. */
    public static BackendServer start() {
        try (InputStream in = BackendServer.class.getResourceAsStream("/backend-data.json")) {
            if (in == null) {
                throw new IllegalStateException("backend-data.json is not on the classpath");
            }
            JsonObject data = JsonParser.parseReader(new InputStreamReader(in, StandardCharsets.UTF_8)).getAsJsonObject();
            HttpServer http = HttpServer.create(new InetSocketAddress(InetAddress.getByName("127.0.0.1"), 0), 0);
            ExecutorService pool = Executors.newCachedThreadPool(r -> {
                Thread t = new Thread(r, "backend-stand-in");
                t.setDaemon(true);
                return t;
            });
            BackendServer server = new BackendServer(http, pool,
                    new Backend("http://127.0.0.1:" + http.getAddress().getPort(), data));
            http.createContext("/", server::serve);
            http.setExecutor(pool);
            http.start();
            return server;
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    /** The origin to put in system property aov.server, e.g. "http://127.0.0.1:40123". */
    public String url() {
        return backend.origin;
    }

    public void stop() {
        http.stop(0);
        pool.shutdownNow();
    }

    private void serve(HttpExchange exchange) throws IOException {
        Http.Reply reply;
        try {
            reply = backend.handle(Http.read(exchange));
        } catch (RuntimeException e) {
            reply = Http.Reply.text(500, "application/json; charset=utf-8", Backend.err(String.valueOf(e)).toString());
        }
        Http.write(exchange, reply);
    }

    // Read accessors of the state, for tests. Each returns a copy.

    /** E-mails sent through an account, a CRM, Fortellis or the password reset ("via" tells which). */
    public List<JsonObject> sentEmails() {
        return backend.sentEmails();
    }

    /** Texts sent through the SMS gateway (send-sms), the dealer number (aovsmsmt) or a CRM ("via" tells which). */
    public List<JsonObject> sentTexts() {
        return backend.sentTexts();
    }

    /** Multipart uploads: {id, path, user_id, metadata, files: {part: {filename, size, content_type}}}. */
    public List<JsonObject> uploads() {
        return backend.uploads();
    }

    /** A dealer's stock as get_stock lists it. */
    public JsonArray stock(int dealerId) {
        return backend.stock(dealerId);
    }

    /** Device UUIDs registered (terms accepted) by a user. */
    public List<String> registeredDevices(int userId) {
        return backend.registeredDevices(userId);
    }
}
