/*
 * Stand-in for the mobile host's media files and the UGC host: serves the files under
 * stubs/server/media at /media/<name> (streams, VAST ad tags, PDFs), and takes photo uploads at
 * POST /ugc/v1/upload?caption=... (the photo as the body, its type as Content-Type), keeping each
 * in `uploads` and answering {"id": ...}; an empty photo is refused with 400.
 */
package stubserver;

import com.sun.net.httpserver.HttpExchange;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;

public class MediaApi {
    static final File DATA = new File("stubs/server/media");

    /** A photo sent in. */
    public static class Upload {
        public final String caption;
        public final String type;
        public final byte[] photo;

        Upload(String caption, String type, byte[] photo) {
            this.caption = caption;
            this.type = type;
            this.photo = photo;
        }
    }

    /** Photos sent in, by id. */
    public static final Map<String, Upload> uploads = Collections.synchronizedMap(new LinkedHashMap<>());

    static void register(StubServer server) {
        server.http.createContext("/media/", MediaApi::media);
        server.http.createContext("/ugc/v1/upload", MediaApi::upload);
    }

    static void media(HttpExchange exchange) throws IOException {
        File file = new File(DATA, new File(exchange.getRequestURI().getPath()).getName());
        if (!file.isFile()) {
            StubServer.reply(exchange, 404, null, new byte[0]);
            return;
        }
        String name = file.getName();
        String type = name.endsWith(".mp3") ? "audio/mpeg" : name.endsWith(".m3u8") ? "application/vnd.apple.mpegurl"
                : name.endsWith(".xml") ? "application/xml" : name.endsWith(".pdf") ? "application/pdf" : "application/octet-stream";
        StubServer.reply(exchange, 200, type, Files.readAllBytes(file.toPath()));
    }

    static void upload(HttpExchange exchange) throws IOException {
        byte[] photo = exchange.getRequestBody().readAllBytes();
        if (!exchange.getRequestMethod().equals("POST") || photo.length == 0) {
            StubServer.replyJson(exchange, 400, "{\"error\":\"no photo\"}");
            return;
        }
        String caption = StubServer.query(exchange).getOrDefault("caption", "");
        String id = "ugc-" + (uploads.size() + 1);
        uploads.put(id, new Upload(caption, exchange.getRequestHeaders().getFirst("Content-Type"), photo));
        StubServer.replyJson(exchange, 200, "{\"id\":\"" + id + "\"}");
    }
}
