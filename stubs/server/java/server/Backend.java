// Stand-in for the app's backend: the in-memory state (seeded from backend-data.json) and every endpoint the app calls.
package server;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonNull;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.JsonPrimitive;

import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TimeZone;

/**
 * Unlike the real backend, this class keeps every change in memory only, starting from the seeded
 * data, and sends no e-mail or text: outgoing messages are only appended to lists that the
 * synchronized accessors copy out.
 */
final class Backend {

    /** Wrong input: answered with the error shape the callers check ({status|result|response: ERROR, message}). */
    static final class Bad extends RuntimeException {
        Bad(String message) {
            super(message);
        }
    }

    private static final Gson GSON = new GsonBuilder().serializeNulls().create();

    /** Routes that need header Auth: "Value <token>" from sign-in. */
    private static final Set<String> AUTHED = new HashSet<>(Arrays.asList(
            "POST /res-tful/register", "GET /res-tful/dealer", "PUT /res-tful/dealer", "POST /res-tful/dealer",
            "GET /res-tful/user-system-preferences", "POST /res-tful/pulls", "POST /res-tful/dealerstock",
            "POST /res-tful/media", "POST /res-tful/first-lead-contact", "POST /res-tful/view-image-slider",
            "GET /res-tful/view-image-slider/", "POST /res-tful/android-video", "POST /res-tful/android-cma-video-v2",
            "POST /res-tful/android-repair-video", "POST /res-tful/view360v4", "POST /res-tful/view360",
            "POST /res-tful/send-sms", "POST /res-tful/crm", "POST /res-tful/vin-solutions", "GET /res-tful/email",
            "POST /res-tful/email", "GET /res-tful/aovsmsmt", "POST /res-tful/aovsmsmt", "POST /res-tful/short-url"));

    private static final Set<String> HTML = new HashSet<>(Arrays.asList("GET /meov-email",
            "POST /res-tful/first-lead-contact", "POST /res-tful/view-image-slider"));

    private static final String[] FLAGS = {"has_app_access", "has_html_email", "has_text_message", "has_zipwhip",
            "has_view_360", "has_crm_first_contact", "logger_enabled"};

    final String origin;
    private final JsonObject data;
    private final Map<String, Integer> tokens = new HashMap<>();
    private final Map<String, Integer> resetCodes = new HashMap<>();
    private final Set<String> vinTokens = new HashSet<>();
    private final Map<String, String> shortUrls = new HashMap<>();
    private final Map<String, String> adIds = new HashMap<>();
    private final Map<String, String> adPages = new HashMap<>();
    private final Map<String, Http.Part> files = new HashMap<>();
    private final List<JsonObject> sentEmails = new ArrayList<>();
    private final List<JsonObject> sentTexts = new ArrayList<>();
    private final List<JsonObject> uploads = new ArrayList<>();
    private final List<JsonObject> logs = new ArrayList<>();
    private final List<JsonObject> tutorialMetrics = new ArrayList<>();
    private final SecureRandom random = new SecureRandom();
    private int nextId = 10000;

    Backend(String origin, JsonObject data) {
        this.origin = origin;
        this.data = data;
    }

    synchronized Http.Reply handle(Http.Req r) {
        String route = route(r.path);
        String key = r.method + " " + route;
        JsonObject u = AUTHED.contains(key) ? user(r.header("Auth")) : null;
        if (AUTHED.contains(key) && u == null) return json(401, err("Invalid or missing token."));
        try {
            switch (key) {
                case "POST /res-tful/aovoauth": return json(200, signIn(r.json()));
                case "POST /res-tful/register": return json(200, register(u, r.json()));
                case "GET /res-tful/dealer": return json(200, ok("user", pick(u, "email", "dealer_name", "phone_number",
                        "job_title", "video_scrolling_text", "email_subject", "signature"), "template", u.get("template")));
                case "PUT /res-tful/dealer": return json(200, updateProfile(u, r.json()));
                case "POST /res-tful/dealer": return json(200, profileUpload(u, r));
                case "GET /res-tful/user-system-preferences": return json(200, themes(r.query));
                case "POST /res-tful/pulls": return json(200, pulls(u, r.json()));
                case "POST /res-tful/dealerstock": return json(200, saveStock(u, r.json()));
                case "POST /res-tful/media": return json(200, r.isMultipart() ? uploadImage(u, r) : deleteImage(u, r.json()));
                case "POST /res-tful/first-lead-contact": return html(firstLeadContact(u, r.json()));
                case "POST /res-tful/view-image-slider": return html(slider(u, r.json()));
                case "GET /res-tful/view-image-slider/": return json(200, view360List(u, r.path.substring(route.length())));
                case "POST /res-tful/android-video":
                case "POST /res-tful/android-cma-video-v2":
                case "POST /res-tful/android-repair-video": return json(200, videoUpload(u, r, route.endsWith("repair-video")));
                case "POST /res-tful/view360v4":
                case "POST /res-tful/view360": return json(200, view360Upload(u, r));
                case "POST /res-tful/send-sms": return json(200, sendSms(u, r.json()));
                case "POST /res-tful/crm": return json(200, crmSend(u, r.json()));
                case "POST /res-tful/vin-solutions": return json(200, vinSolutions(u, r.json()));
                case "GET /res-tful/email":
                    check(num(r.query.get("id")) == i(u, "id"), "Unknown user.");
                    return json(200, ok("email_accounts", accountsJson(u)));
                case "POST /res-tful/email": return json(200, email(u, r.json()));
                case "GET /res-tful/aovsmsmt": return json(200, textMessages(u, r.query.get("version")));
                case "POST /res-tful/aovsmsmt": return json(200, r.json().has("ids") ? deleteTexts(u, r.json()) : sendText(u, r.json()));
                case "POST /res-tful/short-url": return json(200, shortUrl(r.json()));
                case "POST /api/v1/auth/forgot-password": return json(200, forgotPassword(r.json()));
                case "POST /res-tful/log":
                    JsonObject entry = r.json().deepCopy();
                    entry.addProperty("date_when", now());
                    logs.add(entry);
                    return json(200, ok());
                case "GET /meov-email": return html(meovEmail(r.query));
                case "GET /mail-html-ads/": return page(adPages.get(r.path.substring(route.length())), null);
                case "GET /s/": return page(null, shortUrls.get(r.path.substring(route.length())));
                case "GET /media/": return media(r.path);
                case "POST /sales/v1/elead/customers/search":
                case "GET /sales/v2/elead/opportunities/search-by-customerId/":
                case "POST /sales/v2/elead/opportunities/sendEmail": return fortellis(r, route);
                default: return Http.Reply.text(404, "text/plain", "Not found: " + r.method + " " + r.path);
            }
        } catch (Bad e) {
            if (!HTML.contains(key)) return json(200, err(e.getMessage()));
            return Http.Reply.text(400, "text/html; charset=utf-8", "<html><body><p>" + Pages.esc(e.getMessage()) + "</p></body></html>");
        }
    }

    private static String route(String path) {
        for (String prefix : new String[]{"/res-tful/view-image-slider/", "/mail-html-ads/", "/s/", "/media/",
                "/sales/v2/elead/opportunities/search-by-customerId/"}) {
            if (path.startsWith(prefix) && path.length() > prefix.length()) return prefix;
        }
        return path;
    }

    private JsonObject user(String auth) {
        Integer id = auth == null || !auth.startsWith("Value ") ? null : tokens.get(auth.substring(6).trim());
        return id == null ? null : userById(id);
    }

    // Sign-in, device, profile

    private JsonObject signIn(JsonObject b) {
        JsonObject u = null;
        for (JsonObject x : objs(a(data, "users"))) {
            if (s(x, "username").equalsIgnoreCase(String.valueOf(s(b, "UserID")).trim())) u = x;
        }
        if (u == null || !s(u, "password").equals(s(b, "Password"))) return err("Invalid user name or password.");
        String token = Long.toHexString(random.nextLong()) + Long.toHexString(random.nextLong());
        tokens.put(token, i(u, "id"));
        JsonObject own = dealerById(i(u, "dealership_id"));
        JsonArray dealers = new JsonArray();
        for (JsonObject d : dealersOf(u)) dealers.add(dealerJson(d));
        JsonObject res = ok("response", "SUCCESS", "data", obj("token", token, "dealership", dealerJson(own),
                        "view360", data.get("view360_silhouettes"), "logo", own.get("logo")),
                "userID", u.get("id"), "dealer_signature", u.get("signature"), "dealer_name", u.get("dealer_name"),
                "phone_number", u.get("phone_number"), "twilio_number", u.get("twilio_number"),
                "dealer_mail_subject", u.get("email_subject"), "default_intro_url", u.get("default_intro_url"),
                "apps_access", u.get("apps_access"), "email_accounts", accountsJson(u),
                "device_is_registered", a(u, "devices").contains(new JsonPrimitive(String.valueOf(s(b, "DeviceID")))),
                "zipwhip_credentials", a(u, "zipwhip_credentials"), "dealers", dealers);
        for (String flag : FLAGS) res.addProperty(flag, bool(u, flag));
        if (!bool(u, "has_app_access")) res.addProperty("message", "This account has no access to the app. Please contact your dealership.");
        return res;
    }

    private static JsonObject dealerJson(JsonObject d) {
        return pick(d, "id", "name", "sms_signature", "email_subject", "static_images_count", "crm_email_cc");
    }

    private JsonObject register(JsonObject u, JsonObject b) {
        check(bool(b, "terms_accepted"), "The terms must be accepted to register the device.");
        JsonPrimitive device = new JsonPrimitive(need(b, "device_uuid", "device_uuid"));
        if (!a(u, "devices").contains(device)) a(u, "devices").add(device);
        return ok();
    }

    private JsonObject updateProfile(JsonObject u, JsonObject b) {
        JsonObject p = b.getAsJsonObject("user");
        check(p != null, "The payload has no user.");
        String email = s(p, "email");
        check(email == null || email.isEmpty() || email.contains("@"), "Invalid e-mail address.");
        for (String k : new String[]{"dealer_name", "email", "job_title", "phone_number", "email_subject"}) {
            if (p.has(k)) u.add(k, p.get(k));
        }
        if (s(p, "password") != null && !s(p, "password").isEmpty()) u.add("password", p.get("password"));
        JsonObject t = b.getAsJsonObject("template");
        JsonObject mine = u.getAsJsonObject("template");
        if (t != null) {
            check(i(t, "id") == 0 || i(t, "id") == i(mine, "id"), "Unknown template.");
            for (String k : new String[]{"contact_text", "contact_name", "contact_mail", "contact_phone", "url_site"}) {
                if (t.has(k)) mine.add(k, t.get(k));
            }
        }
        return ok("message", "Profile updated.");
    }

    private JsonObject profileUpload(JsonObject u, Http.Req r) {
        JsonObject up = store(u, r, "payload-data");
        JsonObject meta = up.getAsJsonObject("metadata");
        String url;
        if (meta.has("picture-file")) {
            JsonObject t = u.getAsJsonObject("template");
            check(i(meta, "id") == 0 || i(meta, "id") == i(t, "id"), "Unknown template.");
            t.addProperty("contact_photo", url = "/media/img/profile-u" + i(u, "id") + "-" + i(up, "id") + ".png");
        } else if (bool(meta, "is_default_video")) {
            u.addProperty("default_intro_url", url = "/media/video/default-u" + i(u, "id") + "-" + i(up, "id") + ".mp4");
        } else if (bool(meta, "is_intro") || bool(meta, "is_outro")) {
            boolean intro = bool(meta, "is_intro");
            int id = next();
            url = "/media/video/" + (intro ? "intro-" : "outro-") + id + ".mp4";
            JsonObject f = file(id, s(meta, intro ? "video-intro-file" : "video-outro-file"), url, i(u, "id"));
            f.addProperty("is_intro", intro ? 1 : 0);
            f.addProperty("is_outro", intro ? 0 : 1);
            a(u, "intros_outros").add(f);
        } else {
            throw new Bad("The metadata names no picture or video.");
        }
        uploads.add(up);
        return ok("url", url, "message", "Profile updated.");
    }

    private JsonObject themes(Map<String, String> q) {
        JsonArray list = new JsonArray();
        for (JsonObject t : objs(a(data, "themes"))) {
            if (bool(t, "enabled") || !"1".equals(q.get("skip_disabled"))) list.add(pick(t, "id", "name", "enabled"));
        }
        return ok("data", obj("themes_list", list));
    }

    // Pulls, stock, photos

    private JsonObject pulls(JsonObject u, JsonObject b) {
        String info = need(b, "info", "info");
        switch (info) {
            case "SILHOUETTES": return ok("silhouettes", dealerOf(u, i(b, "dealership_id")).get("silhouettes"));
            case "GET_TUTORIALS": return ok("tutorials", data.get("tutorials"));
            case "POST_TUTORIAL_METRICS":
                check(b.has("tutorial_metrics") && b.get("tutorial_metrics").isJsonArray(), "tutorial_metrics is required.");
                List<JsonObject> metrics = objs(b.getAsJsonArray("tutorial_metrics"));
                for (JsonObject m : metrics) {
                    check(find(a(data, "tutorials"), "id", i(m, "tutorial_id")) != null
                            && i(m, "users_customer_id") == i(u, "id"), "Unknown tutorial or user in the metrics.");
                }
                tutorialMetrics.addAll(metrics);
                return ok();
            case "GET_USER_INTROS_OUTROS":
                check(i(b, "UserID") == i(u, "id"), "Unknown user.");
                return ok("files", matching(a(u, "intros_outros"), null, s(b, "term")));
            case "GET_CUSTOM_VIDEO_LIBRARY":
                return ok("files", matching(a(dealerOf(u, i(b, "dealership_id")), "library"), i(b, "folder_id"), s(b, "term")));
            case "GET_VIDEO_PAGE":
            case "GET_VIDEO_PAGE_UW":
                String path = path(need(b, "url", "url"));
                for (JsonObject item : objs(a(dealerOf(u, i(b, "dealerID")), info.endsWith("_UW") ? "unity_works" : "stock"))) {
                    JsonObject v = video(item);
                    if (v != null && path.equals(path(s(v, "url")))) {
                        return ok("data", obj("stock_id", i(item, "id"), "video_id", i(v, "videoid"), "url", v.get("url")));
                    }
                }
                throw new Bad("No video page for this URL.");
            case "SET_VIDEO_FOR_SEND_TO_LIBRARY": return sendToLibrary(u, i(b, "videoId"));
            case "GET_CRM": return ok("data", dealerOf(u, i(b, "dealership_id")).get("crms"));
            case "get_stock":
                JsonArray items = new JsonArray();
                for (JsonObject item : objs(a(dealerOf(u, i(b, "dealerID")), "stock"))) items.add(stockJson(item));
                return ok("result", "SUCCESS", "stockItems", items);
            case "GET_IMAGES_FOR_STOCK":
                JsonArray images = new JsonArray();
                for (JsonObject img : sorted(a(findStock(u, i(b, "stock_id")), "images"))) {
                    images.add(obj("url", img.get("url"), "image_sequence", img.get("sequence"), "id", img.get("id")));
                }
                return ok("data", images);
            case "UNITY_WORKS_VIDEOS":
                String term = String.valueOf(s(b, "term") == null ? "" : s(b, "term")).toLowerCase();
                JsonArray uw = new JsonArray();
                for (JsonObject item : objs(a(dealerOf(u, i(b, "dealership_id")), "unity_works"))) {
                    if ((s(item, "stockNumber") + " " + s(item, "vin") + " " + s(item, "yearOfManufacture") + " "
                            + s(item, "make") + " " + s(item, "model")).toLowerCase().contains(term)) uw.add(stockJson(item));
                }
                return ok("uw_items", uw);
            default: throw new Bad("Unknown info " + info + ".");
        }
    }

    private static JsonArray matching(JsonArray files, Integer folder, String term) {
        JsonArray out = new JsonArray();
        for (JsonObject f : objs(files)) {
            if ((folder == null || i(f, "id_folder") == folder) && (term == null
                    || String.valueOf(s(f, "name")).toLowerCase().contains(term.toLowerCase()))) out.add(f);
        }
        return out;
    }

    private JsonObject sendToLibrary(JsonObject u, int videoId) {
        for (JsonObject d : dealersOf(u)) {
            for (String list : new String[]{"stock", "repairs", "unity_works"}) {
                for (JsonObject item : objs(a(d, list))) {
                    JsonObject v = video(item);
                    if (v == null || i(v, "videoid") != videoId) continue;
                    for (JsonObject f : objs(a(d, "library"))) {
                        if (s(v, "url").equals(s(f, "url"))) return ok("id", f.get("id"));
                    }
                    JsonObject f = file(next(), title(item), s(v, "url"), i(u, "id"));
                    f.addProperty("filename", "video-" + videoId + ".mp4");
                    a(d, "library").add(f);
                    return ok("id", f.get("id"));
                }
            }
        }
        throw new Bad("Unknown video " + videoId + ".");
    }

    private static JsonObject file(int id, String name, String url, int owner) {
        return obj("id", id, "id_folder", 0, "name", name, "filename", name, "is_folder", 0, "url", url,
                "poster", "/media/img/poster-" + id + ".png", "owner_id", owner, "is_intro", 0, "is_outro", 0);
    }

    private static JsonObject stockJson(JsonObject item) {
        JsonObject o = pick(item, "stockNumber", "vin", "make", "model", "yearOfManufacture", "trimExtras", "colour", "milage", "isNewCar");
        o.addProperty("stockid", String.valueOf(i(item, "id")));
        JsonArray images = new JsonArray();
        for (JsonObject img : sorted(a(item, "images"))) images.add(obj("ImageID", img.get("id"), "ImageURL", img.get("url")));
        o.add("images", images);
        o.add("video", video(item) == null ? JsonNull.INSTANCE : video(item));
        return o;
    }

    private static final String[][] STOCK_FIELDS = {{"VIN", "vin"}, {"StockNumber", "stockNumber"}, {"Year", "yearOfManufacture"},
            {"Make", "make"}, {"Model", "model"}, {"Trim", "trimExtras"}, {"Colour", "colour"}, {"Mileage", "milage"}};

    private static final String[][] VIDEO_STOCK_FIELDS = {{"vin", "vin"}, {"stockNumber", "stockNumber"}, {"year", "yearOfManufacture"},
            {"make", "make"}, {"model", "model"}, {"trim", "trimExtras"}, {"color", "colour"}, {"mileage", "milage"}};

    private JsonObject newStockItem(JsonObject d, JsonObject source, String[][] fields, boolean isNew) {
        JsonObject item = obj("id", next(), "images", new JsonArray(), "video", null);
        for (String[] f : fields) item.addProperty(f[1], s(source, f[0]) == null ? "" : s(source, f[0]));
        item.addProperty("isNewCar", isNew ? "1" : "0");
        a(d, "stock").add(item);
        return item;
    }

    private JsonObject saveStock(JsonObject u, JsonObject b) {
        JsonObject d = dealerOf(u, i(b, "DealerID"));
        check(i(b, "UserID") == i(u, "id"), "Unknown user.");
        String number = need(b, "StockNumber", "Stock number");
        JsonObject item = find(a(d, "stock"), "id", i(b, "StockID"));
        if (i(b, "StockID") == 0) {
            for (JsonObject other : objs(a(d, "stock"))) {
                check(!number.equalsIgnoreCase(s(other, "stockNumber")), "Stock number " + number + " already exists.");
            }
            item = newStockItem(d, b, STOCK_FIELDS, "1".equals(s(b, "isNewCar")));
        }
        check(item != null, "Unknown stock item " + s(b, "StockID") + ".");
        for (String[] f : STOCK_FIELDS) item.addProperty(f[1], s(b, f[0]) == null ? "" : s(b, f[0]));
        item.addProperty("isNewCar", "1".equals(s(b, "isNewCar")) ? "1" : "0");
        return ok("stock_id", item.get("id"));
    }

    private JsonObject uploadImage(JsonObject u, Http.Req r) {
        JsonObject up = store(u, r, "payload-data-image");
        JsonObject meta = up.getAsJsonObject("metadata");
        Http.Part part = r.parts().get("payload-data-image");
        JsonObject image;
        if (i(meta, "ImageID") > 0) {
            image = findImage(u, i(meta, "ImageID"), false);
        } else {
            JsonObject item = find(a(dealerOf(u, i(meta, "DealerID")), "stock"), "id", i(meta, "StockID"));
            check(item != null, "Unknown stock item.");
            image = obj("id", next(), "sequence", i(meta, "SequenceNumber"));
            a(item, "images").add(image);
        }
        uploads.add(up);
        String url = "/media/uploads/" + i(up, "id") + "/" + (part.filename == null ? "image.jpg" : part.filename);
        files.put(url, part);
        image.addProperty("url", url);
        return ok("id", image.get("id"), "url", url);
    }

    private JsonObject deleteImage(JsonObject u, JsonObject b) {
        check("DELETE_IMAGE".equals(s(b, "Action")), "Unknown action.");
        findImage(u, i(b, "ImageID"), true);
        return ok();
    }

    private JsonObject findImage(JsonObject u, int imageId, boolean remove) {
        for (JsonObject d : dealersOf(u)) {
            for (JsonObject item : objs(a(d, "stock"))) {
                JsonObject img = find(a(item, "images"), "id", imageId);
                if (img != null && remove) a(item, "images").remove(img);
                if (img != null) return img;
            }
        }
        throw new Bad("Unknown image " + imageId + ".");
    }

    private JsonObject findStock(JsonObject u, int stockId) {
        for (JsonObject d : dealersOf(u)) {
            JsonObject item = find(a(d, "stock"), "id", stockId);
            if (item != null) return item;
        }
        throw new Bad("Unknown stock item " + stockId + ".");
    }

    // Uploads (videos, 360)

    /** Reads a multipart upload: the metadata part PayloadMetaData plus the named file part; callers record it once their checks pass. */
    private JsonObject store(JsonObject u, Http.Req r, String filePart) {
        check(r.isMultipart(), "A multipart body is required.");
        Map<String, Http.Part> parts = r.parts();
        check(parts.containsKey("PayloadMetaData") && parts.containsKey(filePart), "PayloadMetaData and " + filePart + " are required.");
        JsonObject list = new JsonObject();
        for (Http.Part p : parts.values()) {
            if (!p.name.equals("PayloadMetaData")) list.add(p.name, obj("filename", p.filename, "size", p.data.length, "content_type", p.contentType));
        }
        JsonObject up;
        try {
            up = obj("id", next(), "path", r.path, "user_id", u.get("id"),
                    "metadata", JsonParser.parseString(parts.get("PayloadMetaData").text()).getAsJsonObject(), "files", list);
        } catch (RuntimeException e) {
            throw new Bad("PayloadMetaData is not a JSON object.");
        }
        return up;
    }

    private JsonObject videoUpload(JsonObject u, Http.Req r, boolean repair) {
        JsonObject up = store(u, r, "payload-data"), meta = up.getAsJsonObject("metadata");
        int vid = next();
        JsonObject video = obj("videoid", String.valueOf(vid), "url", "/media/video/video-" + vid + ".mp4",
                "category", i(meta, "Category") == 0 ? 1 : i(meta, "Category"), "importdate", meta.get("ImportDate"), "recorddate", meta.get("RecordDate"));
        JsonObject item;
        if (repair) {
            JsonObject d = dealerOf(u, i(meta, "DealershipId"));
            item = obj("id", next(), "ro", need(meta, "RoNumber", "RO number"), "first_name", meta.get("FirstName"),
                    "last_name", meta.get("LastName"), "company", meta.get("CompanyName"), "service_type", meta.get("ServiceType"), "images", new JsonArray());
            a(d, "repairs").add(item);
        } else {
            JsonObject d = dealerOf(u, i(meta, "dealerID"));
            item = find(a(d, "stock"), "id", i(meta, "stockID"));
            if (item == null) item = newStockItem(d, meta, VIDEO_STOCK_FIELDS, bool(meta, "isNew"));
        }
        uploads.add(up);
        item.add("video", video);
        JsonArray images = new JsonArray();
        for (JsonObject rec : objs(meta.has("imageRecords") ? meta.getAsJsonArray("imageRecords") : new JsonArray())) {
            int id = next();
            JsonObject img = obj("id", id, "sequence", i(rec, "sequenceNumber"), "url", "/media/img/photo-" + i(item, "id") + "-" + id + ".png");
            a(item, "images").add(img);
            images.add(obj("url", img.get("url")));
        }
        return ok("data", obj("video", obj("id", vid, "url", video.get("url")), "images", images,
                repair ? "repair_id" : "stock_id", item.get("id")));
    }

    private JsonObject view360Upload(JsonObject u, Http.Req r) {
        JsonObject up = store(u, r, "payload-data"), meta = up.getAsJsonObject("metadata");
        JsonObject d = dealerOf(u, i(meta, "dealership_id"));
        int stockId = i(meta, "stock_id");
        check(stockId == 0 || find(a(d, "stock"), "id", stockId) != null, "Unknown stock item " + stockId + ".");
        check(meta.has("image_records") && meta.getAsJsonArray("image_records").size() > 0, "image_records is empty.");
        uploads.add(up);
        int id = next();
        JsonArray images = new JsonArray();
        for (JsonObject rec : objs(meta.getAsJsonArray("image_records"))) {
            JsonObject img = pick(rec, "type");
            if (rec.has("quarter")) img.add("quarter", rec.get("quarter"));
            img.addProperty("url", "/media/img/v360-" + id + "-" + (images.size() + 1) + ".png");
            images.add(img);
        }
        a(d, "view360").add(obj("id", id, "stock_id", stockId, "images", images));
        return ok("data", id);
    }

    private JsonObject view360List(JsonObject u, String dealerId) {
        JsonObject d = dealerOf(u, num(dealerId));
        JsonArray list = new JsonArray();
        for (JsonObject v : objs(a(d, "view360"))) {
            JsonObject item = find(a(d, "stock"), "id", i(v, "stock_id"));
            JsonArray outside = new JsonArray();
            for (JsonObject img : objs(a(v, "images"))) {
                if ("outside".equals(s(img, "type"))) outside.add(img.get("url"));
            }
            list.add(obj("view_360_id", v.get("id"), "dealership_id", d.get("id"), "stock_id", v.get("stock_id"), "images_outside", outside,
                    "stock_number", item == null ? "" : s(item, "stockNumber"), "stock_vin", item == null ? "" : s(item, "vin")));
        }
        return ok("data", list);
    }

    // HTML pages

    private String meovEmail(Map<String, String> q) {
        JsonObject user = userById(num(q.get("user_id")));
        check(user != null, "Unknown user.");
        JsonObject d = dealerOf(user, num(q.get("dealer_id")));
        String app = String.valueOf(q.get("app"));
        boolean service = app.equals("omr_pro") || app.equals("cmh_pro");
        JsonObject item = find(a(d, service ? "repairs" : "stock"), "id", num(q.get("stock_id")));
        // A UnityWorks video's page (GET_VIDEO_PAGE_UW) names the dealer's UnityWorks item.
        if (item == null && !service) item = find(a(d, "unity_works"), "id", num(q.get("stock_id")));
        check(item != null, "Unknown " + (service ? "repair order." : "stock item."));
        JsonObject theme = null;
        for (JsonObject t : objs(a(data, "themes"))) {
            if (q.containsKey("theme_id") ? i(t, "id") == num(q.get("theme_id")) : theme == null && bool(t, "enabled")) theme = t;
        }
        check(theme != null, "Unknown theme.");
        List<String> lines = new ArrayList<>();
        if (service) {
            lines.add("Hello " + s(item, "first_name") + " " + s(item, "last_name") + ",");
            lines.add("Your technician at " + s(d, "name") + " has recorded a video of your vehicle.");
        } else {
            lines.add("Stock " + s(item, "stockNumber") + ", VIN " + s(item, "vin") + ", " + s(item, "milage") + " miles, " + s(item, "colour") + ".");
        }
        String key = "video:" + i(d, "id") + ":" + i(item, "id") + ":" + i(user, "id") + ":" + app + ":" + i(theme, "id");
        return mailFor(key, d, user, s(theme, "color"), service ? "Video Multi-point Inspection, RO " + s(item, "ro") : title(item), lines, item);
    }

    private String firstLeadContact(JsonObject u, JsonObject b) {
        JsonObject d = dealerOf(u, i(b, "dealership_id"));
        String number = need(b, "stock_number", "stock_number");
        String name = need(b, "contact_name", "contact_name");
        JsonObject item = find(a(d, "stock"), "stockNumber", number);
        check(item != null, "Unknown stock number " + number + ".");
        List<String> lines = Arrays.asList("Dear " + name + ",",
                "Here is the video of the " + title(item) + " (stock " + number + ", " + s(item, "milage") + " miles) you asked about.",
                "Retail: $ " + s(b, "retail") + "   Discount: $ " + s(b, "discount") + "   e-Price: $ " + s(b, "e_price"));
        String key = "lead:" + i(d, "id") + ":" + i(item, "id") + ":" + i(u, "id") + ":" + name + ":" + s(b, "e_price");
        return mailFor(key, d, u, "#1f3b73", "Your " + title(item), lines, item);
    }

    private String slider(JsonObject u, JsonObject b) {
        int id = i(b, "view360_id");
        for (JsonObject d : dealersOf(u)) {
            JsonObject v = find(a(d, "view360"), "id", id);
            if (v == null) continue;
            JsonObject item = find(a(d, "stock"), "id", i(v, "stock_id"));
            List<String> images = new ArrayList<>();
            for (JsonObject img : objs(a(v, "images"))) images.add(s(img, "url"));
            String heading = "360 view" + (item == null ? "" : " of the " + title(item));
            String ad = ad("v360:" + id + ":" + i(u, "id"), Pages.adPage(origin, d, u, heading, null, null, images));
            return Pages.mail(origin, strings(a(data, "page_hosts")), ad, d, u, "#1f3b73", heading,
                    List.of("Take a look around the vehicle."), images.isEmpty() ? null : images.get(0), images);
        }
        throw new Bad("Unknown 360 view " + id + ".");
    }

    private String mailFor(String key, JsonObject d, JsonObject user, String color, String heading, List<String> lines, JsonObject item) {
        JsonObject v = video(item);
        String poster = v == null ? null : "/media/img/poster-video-" + s(v, "videoid") + ".png";
        List<String> images = new ArrayList<>();
        for (JsonObject img : sorted(a(item, "images"))) images.add(s(img, "url"));
        String ad = ad(key, Pages.adPage(origin, d, user, heading, v == null ? null : s(v, "url"), poster, images));
        return Pages.mail(origin, strings(a(data, "page_hosts")), ad, d, user, color, heading, lines, poster, images);
    }

    /** The id of the public page for this content (the same content keeps its id); the page is rebuilt from the state. */
    private String ad(String key, String page) {
        String id = adIds.computeIfAbsent(key, k -> String.valueOf(next()));
        adPages.put(id, page);
        return id;
    }

    private static String title(JsonObject item) {
        if (item.has("ro")) return "RO " + s(item, "ro");
        return s(item, "yearOfManufacture") + " " + s(item, "make") + " " + s(item, "model");
    }

    // Texts, CRM, VIN Solutions

    private JsonObject sendSms(JsonObject u, JsonObject b) {
        int credential = i(b, "zipwhip_credential_id");
        check(credential == 0 || find(a(u, "zipwhip_credentials"), "id", credential) != null, "Unknown Zipwhip credential.");
        JsonObject sent = record("send-sms", u, pick(b, "from", "name", "app", "stock_id"));
        sent.addProperty("to", need(b, "to", "Recipient"));
        sent.addProperty("text", need(b, "text", "Text"));
        sent.addProperty("zipwhip_credential_id", credential);
        // The message is kept in sentTexts only; no text reaches the recipient.
        sentTexts.add(sent);
        return ok();
    }

    private JsonObject crmSend(JsonObject u, JsonObject b) {
        JsonObject d = dealerOf(u, i(b, "dealer_id"));
        JsonObject crm = find(a(d, "crms"), "id", i(b, "crm_id"));
        boolean email = "email".equals(s(b, "type"));
        check(crm != null && (email || "text".equals(s(b, "type"))), "Unknown CRM or message type.");
        JsonObject sent = record("crm", u, obj("crm_id", crm.get("id"), "crm_name", crm.get("name"), "dealer_id", d.get("id"),
                "to", need(b, "to", "Recipient"), "subject", b.get("subject"), email ? "body" : "text", b.get("body")));
        (email ? sentEmails : sentTexts).add(sent);
        return ok();
    }

    private JsonObject vinSolutions(JsonObject u, JsonObject b) {
        JsonObject d = dealerOf(u, i(b, "aov_dealer_id"));
        check(i(b, "aov_user_id") == i(u, "id"), "Unknown user.");
        if ("CHECK".equals(s(b, "action"))) return ok("has_vin_solutions", bool(d, "vin_solutions"));
        check("SEARCH_CONTACT".equals(s(b, "action")), "Unknown action.");
        check(bool(d, "vin_solutions"), "VIN Solutions is not enabled for this dealer.");
        String token = s(b, "vin_access_token");
        if (token == null || !vinTokens.contains(token)) vinTokens.add(token = "vin-" + Long.toHexString(random.nextLong()));
        String first = s(b, "search_first_name") == null ? "" : s(b, "search_first_name").trim().toLowerCase();
        String last = s(b, "search_last_name") == null ? "" : s(b, "search_last_name").trim().toLowerCase();
        JsonArray contacts = new JsonArray();
        for (JsonObject c : objs(a(d, "vin_customers"))) {
            JsonObject info = c.getAsJsonObject("ContactInformation");
            if (String.valueOf(s(info, "FirstName")).toLowerCase().startsWith(first)
                    && String.valueOf(s(info, "LastName")).toLowerCase().startsWith(last)) contacts.add(c);
        }
        return ok("vin_access_token", token, "contacts", contacts);
    }

    /** Messages newer than the app's sync marker (the highest id it holds). */
    private JsonObject textMessages(JsonObject u, String version) {
        long since;
        try {
            since = Long.parseLong(version == null ? "0" : version.trim());
        } catch (NumberFormatException e) {
            since = 0;
        }
        JsonArray messages = new JsonArray();
        for (JsonObject m : objs(a(u, "texts"))) {
            if (i(m, "id") > since) messages.add(m);
        }
        return ok("messages", messages);
    }

    private JsonObject sendText(JsonObject u, JsonObject b) {
        String from = s(u, "twilio_number");
        check(from != null && !from.isEmpty(), "This account has no texting number.");
        JsonObject m = obj("id", next(), "type", "MT", "from", from, "to", need(b, "to", "Recipient"),
                "message", need(b, "message", "Message"), "date_when", now(), "read", 1);
        a(u, "texts").add(m);
        sentTexts.add(record("aovsmsmt", u, obj("from", from, "to", m.get("to"), "text", m.get("message"))));
        return ok("message", "Message sent.", "id", m.get("id"));
    }

    private JsonObject deleteTexts(JsonObject u, JsonObject b) {
        int deleted = 0;
        for (JsonElement id : b.getAsJsonArray("ids")) {
            JsonObject m = find(a(u, "texts"), "id", num(id.getAsString()));
            if (m != null && a(u, "texts").remove(m)) deleted++;
        }
        return ok("deleted", deleted);
    }

    // E-mail, short URL, password reset

    private static JsonArray accountsJson(JsonObject u) {
        JsonArray list = new JsonArray();
        for (JsonObject acc : objs(a(u, "email_accounts"))) list.add(pick(acc, "id", "email", "type"));
        return list;
    }

    /** POST /res-tful/email: action ADD_GOOGLE, ADD_OUTLOOK, ADD_SMTP or SEND (without action: SEND when "to" is present, else ADD_SMTP). */
    private JsonObject email(JsonObject u, JsonObject b) {
        String action = s(b, "action") != null ? s(b, "action") : b.has("to") ? "SEND" : "ADD_SMTP";
        JsonObject acc;
        switch (action) {
            case "ADD_GOOGLE":
            case "ADD_OUTLOOK":
                String type = action.equals("ADD_GOOGLE") ? "google" : "outlook";
                JsonElement granted = data.getAsJsonObject("oauth_codes").getAsJsonObject(type).remove(need(b, "code", "code"));
                check(granted != null, "Invalid or used authorization code.");
                acc = null;
                for (JsonObject x : objs(a(u, "email_accounts"))) {
                    if (type.equals(s(x, "type")) && granted.getAsString().equalsIgnoreCase(s(x, "email"))) acc = x;
                }
                if (acc == null) a(u, "email_accounts").add(acc = obj("id", next(), "email", granted, "type", type));
                return ok("id", acc.get("id"), "email", acc.get("email"));
            case "ADD_SMTP":
                checkMailbox(need(b, "smtp_username", "SMTP user name"), need(b, "smtp_password", "SMTP password"));
                if (i(b, "id") == 0) {
                    check(need(b, "email", "E-mail").contains("@"), "Invalid e-mail address.");
                    a(u, "email_accounts").add(acc = obj("id", next(), "type", "smtp"));
                } else {
                    acc = find(a(u, "email_accounts"), "id", i(b, "id"));
                    check(acc != null && "smtp".equals(s(acc, "type")), "Unknown SMTP account.");
                }
                for (String k : new String[]{"email", "name", "smtp_host", "smtp_username", "smtp_password"}) {
                    if (s(b, k) != null) acc.add(k, b.get(k));
                }
                if (i(b, "smtp_port") != 0) acc.addProperty("smtp_port", i(b, "smtp_port"));
                return ok("id", acc.get("id"));
            case "SEND":
                acc = find(a(u, "email_accounts"), "id", i(b, "account_id"));
                check(acc != null, "Unknown e-mail account.");
                if ("smtp".equals(s(acc, "type"))) checkMailbox(s(acc, "smtp_username"), s(acc, "smtp_password"));
                String body = s(b, "body");
                try {
                    if ("html".equals(s(b, "type")) && "google".equals(s(acc, "type")) && body != null) {
                        body = new String(Base64.getDecoder().decode(body), StandardCharsets.UTF_8);
                    }
                } catch (IllegalArgumentException e) {
                    throw new Bad("The HTML body of a Google account must be Base64.");
                }
                // The e-mail is only recorded in sentEmails; nothing is delivered.
                sentEmails.add(record("account", u, obj("account_id", acc.get("id"), "from", acc.get("email"), "to", need(b, "to", "To"),
                        "cc", b.get("cc"), "bcc", b.get("bcc"), "subject", need(b, "subject", "Subject"), "body", body, "type", b.get("type"))));
                return ok();
            default: throw new Bad("Unknown action " + action + ".");
        }
    }

    /** The mail provider's side of an SMTP login: the mailbox must exist with this password. */
    private void checkMailbox(String username, String password) {
        JsonElement known = data.getAsJsonObject("mailboxes").get(String.valueOf(username));
        check(known != null && known.getAsString().equals(password), "The mail server rejected the user name or password.");
    }

    private JsonObject shortUrl(JsonObject b) {
        need(b, "passkey", "passkey");
        String longUrl = need(b, "longurl", "longurl");
        check(longUrl.startsWith("http://") || longUrl.startsWith("https://"), "longurl must be an http(s) URL.");
        String code = null;
        for (Map.Entry<String, String> e : shortUrls.entrySet()) {
            if (e.getValue().equals(longUrl)) code = e.getKey();
        }
        if (code == null) shortUrls.put(code = Integer.toString(next(), 36), longUrl);
        return ok("data", obj("url", origin + "/s/" + code));
    }

    /** Steps: {email} sends a code by e-mail, {code} checks it, {code, password} sets the password. */
    private JsonObject forgotPassword(JsonObject b) {
        String email = s(b, "email") == null ? "" : s(b, "email").trim();
        if (!email.isEmpty()) {
            JsonObject user = null;
            for (JsonObject x : objs(a(data, "users"))) {
                if (email.equalsIgnoreCase(s(x, "username")) || email.equalsIgnoreCase(s(x, "email"))) user = x;
            }
            check(user != null, "No account matches " + email + ".");
            String code = String.format("%06d", random.nextInt(1000000));
            resetCodes.put(code, i(user, "id"));
            // The reset code is only recorded in sentEmails, so it reaches no inbox; sentEmails()
            // is the only place it can be read.
            sentEmails.add(record("password-reset", user, obj("to", user.get("email"), "subject", "Password reset code",
                    "body", "Your password reset code is " + code)));
            return ok("message", "A code was sent to your e-mail.");
        }
        String code = s(b, "code") == null ? "" : s(b, "code").trim();
        check(resetCodes.containsKey(code), "Invalid or expired code.");
        if (s(b, "password") == null || s(b, "password").isEmpty()) return ok();
        userById(resetCodes.remove(code)).add("password", b.get("password"));
        return ok("message", "Password changed.");
    }

    // Files, redirects, Fortellis

    private Http.Reply media(String path) {
        Http.Part stored = files.get(path);
        if (stored != null) return new Http.Reply(200, stored.contentType == null ? "application/octet-stream" : stored.contentType, stored.data);
        String lower = path.toLowerCase();
        if (lower.endsWith(".png") || lower.endsWith(".jpg") || lower.endsWith(".jpeg")) return new Http.Reply(200, "image/png", Pages.png(path));
        byte[] video = lower.endsWith(".mp4") ? Pages.video() : null;
        return video == null ? Http.Reply.text(404, "text/plain", "Not found") : new Http.Reply(200, "video/mp4", video);
    }

    private static Http.Reply page(String html, String redirect) {
        if (html != null) return html(html);
        return redirect != null ? Http.Reply.redirect(redirect) : Http.Reply.text(404, "text/plain", "Not found");
    }

    private Http.Reply fortellis(Http.Req r, String route) {
        JsonObject f = data.getAsJsonObject("fortellis");
        String auth = r.header("Authorization");
        String subscription = r.header("Subscription-Id");
        if (auth == null || !auth.startsWith("Bearer ") || subscription == null || subscription.isEmpty()
                || !a(f, "access_tokens").contains(new JsonPrimitive(auth.substring(7).trim()))) return json(401, obj("code", 401, "message", "Unauthorized"));
        JsonArray items = new JsonArray();
        try {
            if (route.endsWith("/search")) {
                JsonObject b = r.json();
                for (JsonObject c : objs(a(f, "customers"))) {
                    if ((s(b, "firstName") == null || s(b, "firstName").equalsIgnoreCase(s(c, "firstName")))
                            && (s(b, "lastName") == null || s(b, "lastName").equalsIgnoreCase(s(c, "lastName")))) items.add(c);
                }
            } else if (route.endsWith("/search-by-customerId/")) {
                String customerId = r.path.substring(route.length());
                if (find(a(f, "customers"), "id", customerId) == null) return json(404, obj("code", 404, "message", "Customer " + customerId + " not found"));
                for (JsonObject o : objs(a(f, "opportunities"))) {
                    if (customerId.equals(s(o, "customerId"))) items.add(o);
                }
            } else {
                JsonObject b = r.json();
                JsonObject opportunity = find(a(f, "opportunities"), "id", s(b, "opportunityId"));
                JsonObject m = b.get("message") != null && b.get("message").isJsonObject() ? b.getAsJsonObject("message") : new JsonObject();
                check(opportunity != null && a(m, "recipients").size() > 0, "A known opportunityId and a message with recipients are required");
                sentEmails.add(obj("via", "fortellis", "opportunity_id", opportunity.get("id"), "from", m.get("from"),
                        "to", String.join(",", strings(a(m, "recipients"))), "cc", String.join(",", strings(a(m, "carbonCopies"))),
                        "subject", m.get("subject"), "body", m.get("body"), "type", bool(m, "isHtml") ? "html" : "plain", "date_when", now()));
                return json(202, obj("opportunityId", opportunity.get("id"), "messageId", "msg-" + next()));
            }
        } catch (Bad e) {
            return json(400, obj("code", 400, "message", e.getMessage()));
        }
        return json(200, obj("items", items, "totalItems", items.size()));
    }

    // Read accessors for tests (copies)

    synchronized List<JsonObject> sentEmails() {
        return copies(sentEmails);
    }

    synchronized List<JsonObject> sentTexts() {
        return copies(sentTexts);
    }

    synchronized List<JsonObject> uploads() {
        return copies(uploads);
    }

    synchronized JsonArray stock(int dealerId) {
        JsonArray out = new JsonArray();
        for (JsonObject item : objs(a(dealerById(dealerId), "stock"))) out.add(abs(stockJson(item)));
        return out;
    }

    synchronized List<String> registeredDevices(int userId) {
        return strings(a(userById(userId), "devices"));
    }

    // Helpers

    private Http.Reply json(int status, JsonObject o) {
        return Http.Reply.text(status, "application/json; charset=utf-8", GSON.toJson(abs(o)));
    }

    private static Http.Reply html(String html) {
        return Http.Reply.text(200, "text/html; charset=utf-8", html);
    }

    /** A copy where every stored "/media/..." path becomes a URL under this server's origin. */
    private JsonElement abs(JsonElement e) {
        if (e.isJsonObject()) {
            JsonObject o = new JsonObject();
            for (Map.Entry<String, JsonElement> m : e.getAsJsonObject().entrySet()) o.add(m.getKey(), abs(m.getValue()));
            return o;
        }
        if (e.isJsonArray()) {
            JsonArray arr = new JsonArray();
            for (JsonElement x : e.getAsJsonArray()) arr.add(abs(x));
            return arr;
        }
        boolean media = e.isJsonPrimitive() && e.getAsJsonPrimitive().isString() && e.getAsString().startsWith("/media/");
        return media ? new JsonPrimitive(origin + e.getAsString()) : e;
    }

    /** The path of a URL the app got from this server (or a bare path). */
    private static String path(String url) {
        try {
            return url == null ? "" : url.startsWith("/") ? url : URI.create(url).getPath();
        } catch (IllegalArgumentException e) {
            return url;
        }
    }

    /** A JSON object from key/value pairs; values are JSON elements, strings, numbers, booleans or null. */
    static JsonObject obj(Object... kv) {
        JsonObject o = new JsonObject();
        for (int k = 0; k < kv.length; k += 2) {
            Object v = kv[k + 1];
            o.add((String) kv[k], v == null ? JsonNull.INSTANCE : v instanceof JsonElement ? (JsonElement) v
                    : v instanceof Number ? new JsonPrimitive((Number) v) : v instanceof Boolean ? new JsonPrimitive((Boolean) v)
                    : new JsonPrimitive(v.toString()));
        }
        return o;
    }

    static JsonObject ok(Object... kv) {
        JsonObject o = obj("status", "SUCCESS");
        obj(kv).entrySet().forEach(e -> o.add(e.getKey(), e.getValue()));
        return o;
    }

    static JsonObject err(String message) {
        return obj("status", "ERROR", "result", "ERROR", "response", "ERROR", "message", message);
    }

    private static JsonObject pick(JsonObject src, String... keys) {
        JsonObject o = new JsonObject();
        for (String k : keys) o.add(k, src.has(k) ? src.get(k) : JsonNull.INSTANCE);
        return o;
    }

    private JsonObject record(String via, JsonObject u, JsonObject fields) {
        JsonObject o = obj("via", via, "user_id", u.get("id"), "date_when", now());
        fields.entrySet().forEach(e -> o.add(e.getKey(), e.getValue()));
        return o;
    }

    private static void check(boolean ok, String message) {
        if (!ok) throw new Bad(message);
    }

    private int next() {
        return nextId++;
    }

    private static String now() {
        SimpleDateFormat f = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        f.setTimeZone(TimeZone.getTimeZone("UTC"));
        return f.format(new Date());
    }

    private JsonObject userById(int id) {
        return find(a(data, "users"), "id", id);
    }

    private JsonObject dealerById(int id) {
        return find(a(data, "dealers"), "id", id);
    }

    private List<JsonObject> dealersOf(JsonObject u) {
        List<JsonObject> list = new ArrayList<>();
        for (JsonElement id : a(u, "dealers")) list.add(dealerById(id.getAsInt()));
        return list;
    }

    private JsonObject dealerOf(JsonObject u, int dealerId) {
        check(a(u, "dealers").contains(new JsonPrimitive(dealerId)), "Dealer " + dealerId + " is not available to this user.");
        return dealerById(dealerId);
    }

    private static JsonObject video(JsonObject item) {
        JsonElement v = item.get("video");
        return v == null || v.isJsonNull() ? null : v.getAsJsonObject();
    }

    static String s(JsonObject o, String k) {
        JsonElement e = o == null ? null : o.get(k);
        return e == null || e.isJsonNull() ? null : e.getAsString();
    }

    /** A number sent as a number or as text; missing, null or empty is 0. */
    static int i(JsonObject o, String k) {
        return num(s(o, k));
    }

    private static int num(String v) {
        try {
            return v == null || v.trim().isEmpty() ? 0 : (int) Double.parseDouble(v.trim());
        } catch (NumberFormatException e) {
            throw new Bad("Invalid number " + v + ".");
        }
    }

    private static boolean bool(JsonObject o, String k) {
        String v = s(o, k);
        return v != null && (v.equalsIgnoreCase("true") || v.equals("1"));
    }

    private static String need(JsonObject o, String k, String what) {
        String v = s(o, k);
        check(v != null && !v.trim().isEmpty(), what + " is required.");
        return v.trim();
    }

    private static JsonArray a(JsonObject o, String k) {
        if (o.get(k) == null || !o.get(k).isJsonArray()) o.add(k, new JsonArray());
        return o.getAsJsonArray(k);
    }

    private static List<JsonObject> objs(JsonArray arr) {
        List<JsonObject> list = new ArrayList<>();
        for (JsonElement e : arr) list.add(e.getAsJsonObject());
        return list;
    }

    private static List<JsonObject> sorted(JsonArray images) {
        List<JsonObject> list = objs(images);
        list.sort(Comparator.comparingInt(img -> i(img, "sequence")));
        return list;
    }

    /** The first object whose key holds the value (numbers compared as numbers). */
    private static JsonObject find(JsonArray arr, String k, Object value) {
        for (JsonObject o : objs(arr)) {
            if (value instanceof Integer ? s(o, k) != null && i(o, k) == (Integer) value : String.valueOf(value).equals(s(o, k))) return o;
        }
        return null;
    }

    private static List<String> strings(JsonArray arr) {
        List<String> list = new ArrayList<>();
        for (JsonElement e : arr) list.add(e.getAsString());
        return list;
    }

    private static List<JsonObject> copies(List<JsonObject> list) {
        List<JsonObject> out = new ArrayList<>();
        for (JsonObject o : list) out.add(o.deepCopy());
        return out;
    }
}
