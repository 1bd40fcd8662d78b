/*
 * Stand-in for the mobile host's configuration calls and the keystore host: serves
 * /config/productConfig.json and /config/ui.zip (zipped from stubs/server/config/ui) with ETag
 * and Last-Modified, answering 304 when the client's copy is current, and hands out new access
 * key pairs at /keystore/v1/keys to requests signed with the app's keystore open secret. The pairs
 * it issues go into the weather service's key store (SdkKeys), so requests signed with them pass.
 */
package stubserver;

import com.sun.net.httpserver.HttpExchange;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.text.SimpleDateFormat;
import java.util.Base64;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;
import java.util.UUID;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

public class ConfigApi {
    static final File DATA = new File("stubs/server/config");
    static final String OPEN_SECRET = "mobilemet-open-secret";

    /** Key pairs handed out, by access key: secret. */
    public static final Map<String, String> issuedKeys = new HashMap<>();

    static void register(StubServer server) {
        server.http.createContext("/config/", ConfigApi::config);
        server.http.createContext("/keystore/v1/keys", ConfigApi::keys);
    }

    static void config(HttpExchange exchange) throws IOException {
        String name = exchange.getRequestURI().getPath().substring("/config/".length());
        byte[] data;
        long modified;
        if (name.equals("ui.zip")) {
            File dir = new File(DATA, "ui");
            ByteArrayOutputStream zipped = new ByteArrayOutputStream();
            modified = dir.lastModified();
            try (ZipOutputStream zip = new ZipOutputStream(zipped)) {
                for (File file : dir.listFiles()) {
                    ZipEntry entry = new ZipEntry(file.getName());
                    entry.setTime(file.lastModified());
                    zip.putNextEntry(entry);
                    zip.write(Files.readAllBytes(file.toPath()));
                    modified = Math.max(modified, file.lastModified());
                }
            }
            data = zipped.toByteArray();
        } else if (name.equals("productConfig.json")) {
            File file = new File(DATA, name);
            data = Files.readAllBytes(file.toPath());
            modified = file.lastModified();
        } else {
            StubServer.reply(exchange, 404, null, new byte[0]);
            return;
        }
        String etag = "\"" + hex(sha1(data)) + "\"";
        SimpleDateFormat http = new SimpleDateFormat("EEE, dd MMM yyyy HH:mm:ss zzz", Locale.US);
        http.setTimeZone(TimeZone.getTimeZone("GMT"));
        String lastModified = http.format(new Date(modified));
        exchange.getResponseHeaders().set("ETag", etag);
        exchange.getResponseHeaders().set("Last-Modified", lastModified);
        String ifNoneMatch = exchange.getRequestHeaders().getFirst("If-None-Match");
        String ifModifiedSince = exchange.getRequestHeaders().getFirst("If-Modified-Since");
        // A request counts as current only on exact string equality, so If-None-Match must be the
        // one quoted ETag as sent and If-Modified-Since must repeat Last-Modified exactly. HTTP
        // also matches "*" or any tag in a comma-separated list, and answers 304 to any
        // If-Modified-Since date at or after the last change, so such requests get 200 here.
        boolean current = ifNoneMatch != null ? ifNoneMatch.equals(etag) : lastModified.equals(ifModifiedSince);
        if (current) {
            StubServer.reply(exchange, 304, null, new byte[0]);
        } else {
            StubServer.reply(exchange, 200, name.endsWith(".zip") ? "application/zip" : "application/json", data);
        }
    }

    static void keys(HttpExchange exchange) throws IOException {
        Map<String, String> form = StubServer.query(exchange);
        String body = StubServer.body(exchange);
        for (String pair : body.split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0) {
                form.put(java.net.URLDecoder.decode(pair.substring(0, eq), StandardCharsets.UTF_8),
                        java.net.URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
            }
        }
        String app = form.get("app");
        String host = form.get("host");
        String expected = sign(app + ":" + host + ":" + form.get("ts"));
        if (!"POST".equals(exchange.getRequestMethod()) || app == null || !expected.equals(form.get("sig"))) {
            StubServer.replyJson(exchange, 403, "{\"error\":\"bad signature\"}");
            return;
        }
        String key = UUID.randomUUID().toString();
        String secret = UUID.randomUUID().toString();
        synchronized (issuedKeys) {
            issuedKeys.put(key, secret);
        }
        SdkKeys.add(key, secret);
        StubServer.replyJson(exchange, 200, "{\"access_key\":\"" + key + "\",\"secret\":\"" + secret + "\"}");
    }

    static String sign(String text) {
        try {
            Mac mac = Mac.getInstance("HmacSHA256");
            mac.init(new SecretKeySpec(OPEN_SECRET.getBytes(StandardCharsets.UTF_8), "HmacSHA256"));
            return Base64.getEncoder().encodeToString(mac.doFinal(text.getBytes(StandardCharsets.UTF_8)));
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    static byte[] sha1(byte[] data) {
        try {
            return MessageDigest.getInstance("SHA-1").digest(data);
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    static String hex(byte[] bytes) {
        StringBuilder sb = new StringBuilder();
        for (byte b : bytes) {
            sb.append(String.format("%02x", b));
        }
        return sb.toString();
    }
}
