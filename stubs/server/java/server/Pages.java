// Stand-in for the app's backend: the HTML mail pages and the image/video files it serves under its own address.
package server;

import com.google.gson.JsonObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.List;
import java.util.zip.CRC32;
import java.util.zip.Deflater;

final class Pages {

    /**
     * The clip every video URL serves (3 s, 160x120 H.264 with an AAC sound track, made once with Debian's ffmpeg),
     * read from the project tree relative to the working directory.
     */
    static final Path VIDEO = Paths.get("stubs/server/resources/library-clip.mp4");

    private Pages() {
    }

    static String abs(String origin, String path) {
        if (path == null) {
            return "";
        }
        return path.startsWith("/") ? origin + path : path;
    }

    static String esc(String s) {
        if (s == null) {
            return "";
        }
        return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
    }

    /**
     * A mail body. Its "watch online" link is {@code <first page host>/mail-html-ads/<adId>}; the same page under the
     * other public host names is listed as alternate links in the head, since each app screen looks for its own.
     */
    static String mail(String origin, List<String> hosts, String adId, JsonObject dealer, JsonObject user, String color,
                       String heading, List<String> lines, String poster, List<String> images) {
        StringBuilder h = new StringBuilder();
        String link = hosts.get(0) + "/mail-html-ads/" + adId;
        h.append("<!DOCTYPE html>\n<html><head><meta charset=\"utf-8\"><title>").append(esc(heading)).append("</title>\n");
        for (String host : hosts.subList(1, hosts.size())) {
            h.append("<link rel=\"alternate\" href=\"").append(host).append("/mail-html-ads/").append(adId).append("\">\n");
        }
        h.append("</head>\n<body style=\"font-family:Arial,sans-serif;margin:0\">\n");
        h.append("<div style=\"background:").append(color).append(";color:#fff;padding:12px\"><h2>")
                .append(esc(Backend.s(dealer, "name"))).append("</h2></div>\n<h3>").append(esc(heading)).append("</h3>\n");
        for (String line : lines) {
            h.append("<p>").append(esc(line)).append("</p>\n");
        }
        if (poster != null) {
            h.append("<p><a href=\"").append(link).append("\"><img src=\"").append(abs(origin, poster))
                    .append("\" width=\"480\" alt=\"Open the page\"></a></p>\n");
        }
        h.append("<p><a href=\"").append(link).append("\">Watch it online</a></p>\n");
        for (String image : images) {
            h.append("<img src=\"").append(abs(origin, image)).append("\" width=\"160\"> ");
        }
        h.append("\n").append(contact(origin, user));
        h.append("</body></html>\n");
        return h.toString();
    }

    /** The public page a mail links to. */
    static String adPage(String origin, JsonObject dealer, JsonObject user, String heading, String videoUrl,
                         String poster, List<String> images) {
        StringBuilder h = new StringBuilder();
        h.append("<!DOCTYPE html>\n<html><head><meta charset=\"utf-8\"><title>").append(esc(heading))
                .append("</title></head>\n<body>\n<h2>").append(esc(Backend.s(dealer, "name"))).append("</h2>\n<h3>")
                .append(esc(heading)).append("</h3>\n");
        if (videoUrl != null) {
            h.append("<video controls width=\"640\" src=\"").append(abs(origin, videoUrl)).append("\"");
            if (poster != null) {
                h.append(" poster=\"").append(abs(origin, poster)).append("\"");
            }
            h.append("></video>\n");
        }
        for (String image : images) {
            h.append("<img src=\"").append(abs(origin, image)).append("\" width=\"320\"> ");
        }
        h.append("\n").append(contact(origin, user)).append("</body></html>\n");
        return h.toString();
    }

    private static String contact(String origin, JsonObject user) {
        JsonObject t = user.getAsJsonObject("template");
        StringBuilder h = new StringBuilder("<div class=\"contact\">\n");
        if (Backend.s(t, "contact_photo") != null) {
            h.append("<img src=\"").append(abs(origin, Backend.s(t, "contact_photo"))).append("\" width=\"64\">\n");
        }
        h.append("<p>").append(esc(Backend.s(t, "contact_text"))).append("</p>\n<p>")
                .append(esc(Backend.s(t, "contact_name"))).append("<br>").append(esc(Backend.s(t, "contact_phone")))
                .append("<br>").append(esc(Backend.s(t, "contact_mail"))).append("</p>\n<p>")
                .append(esc(Backend.s(user, "signature"))).append("</p>\n</div>\n");
        return h.toString();
    }

    /** A small solid-colour PNG; the colour follows from the path, so each image URL looks the same every time. */
    static byte[] png(String path) {
        int w = 64;
        int h = 48;
        int rgb = path.hashCode() & 0xffffff;
        byte[] raw = new byte[h * (1 + w * 3)];
        for (int y = 0; y < h; y++) {
            int row = y * (1 + w * 3);
            for (int x = 0; x < w; x++) {
                raw[row + 1 + x * 3] = (byte) (rgb >> 16);
                raw[row + 2 + x * 3] = (byte) (rgb >> 8);
                raw[row + 3 + x * 3] = (byte) rgb;
            }
        }
        Deflater deflater = new Deflater();
        deflater.setInput(raw);
        deflater.finish();
        ByteArrayOutputStream compressed = new ByteArrayOutputStream();
        byte[] buf = new byte[4096];
        while (!deflater.finished()) {
            compressed.write(buf, 0, deflater.deflate(buf));
        }
        deflater.end();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        out.write(new byte[]{(byte) 0x89, 'P', 'N', 'G', '\r', '\n', 0x1a, '\n'}, 0, 8);
        byte[] header = {0, 0, 0, (byte) w, 0, 0, 0, (byte) h, 8, 2, 0, 0, 0};
        chunk(out, "IHDR", header);
        chunk(out, "IDAT", compressed.toByteArray());
        chunk(out, "IEND", new byte[0]);
        return out.toByteArray();
    }

    private static void chunk(ByteArrayOutputStream out, String type, byte[] data) {
        byte[] t = type.getBytes();
        writeInt(out, data.length);
        out.write(t, 0, 4);
        out.write(data, 0, data.length);
        CRC32 crc = new CRC32();
        crc.update(t);
        crc.update(data);
        writeInt(out, (int) crc.getValue());
    }

    private static void writeInt(ByteArrayOutputStream out, int v) {
        out.write(v >>> 24);
        out.write(v >>> 16);
        out.write(v >>> 8);
        out.write(v);
    }

    /** The MP4 bytes every video URL serves, or null while the project file is absent. */
    static byte[] video() {
        try {
            return Files.isRegularFile(VIDEO) ? Files.readAllBytes(VIDEO) : null;
        } catch (IOException e) {
            return null;
        }
    }
}
