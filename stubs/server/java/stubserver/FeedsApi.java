/*
 * Stand-in for the mobile host's news feeds: serves the RSS files of stubs/server/feeds at
 * /feeds/<name> with ETag and Last-Modified, answering 304 when the client's copy is current.
 * "{server}" in a feed becomes this server's URL, so item links and images point here.
 * statuses records the status of each feed answer.
 */
package stubserver;

import com.sun.net.httpserver.HttpExchange;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

public class FeedsApi {
    static final File DATA = new File("stubs/server/feeds");

    public static final List<Integer> statuses = new ArrayList<>();

    static void register(StubServer server) {
        server.http.createContext("/feeds/", exchange -> feed(exchange, server));
    }

    static void feed(HttpExchange exchange, StubServer server) throws IOException {
        File file = new File(DATA, new File(exchange.getRequestURI().getPath()).getName());
        if (!file.isFile()) {
            StubServer.reply(exchange, 404, null, new byte[0]);
            return;
        }
        byte[] data = Files.readAllBytes(file.toPath());
        boolean rss = file.getName().endsWith(".rss");
        if (rss) {
            data = new String(data, StandardCharsets.UTF_8).replace("{server}", server.url()).getBytes(StandardCharsets.UTF_8);
        }
        String etag = "\"" + ConfigApi.hex(ConfigApi.sha1(data)) + "\"";
        SimpleDateFormat http = new SimpleDateFormat("EEE, dd MMM yyyy HH:mm:ss zzz", Locale.US);
        http.setTimeZone(TimeZone.getTimeZone("GMT"));
        String lastModified = http.format(new Date(file.lastModified()));
        exchange.getResponseHeaders().set("ETag", etag);
        exchange.getResponseHeaders().set("Last-Modified", lastModified);
        String ifNoneMatch = exchange.getRequestHeaders().getFirst("If-None-Match");
        String ifModifiedSince = exchange.getRequestHeaders().getFirst("If-Modified-Since");
        boolean current = ifNoneMatch != null ? ifNoneMatch.equals(etag) : lastModified.equals(ifModifiedSince);
        int status = current ? 304 : 200;
        if (rss) {
            synchronized (statuses) {
                statuses.add(status);
            }
        }
        StubServer.reply(exchange, status, rss ? "application/rss+xml" : "image/png", current ? new byte[0] : data);
    }
}
