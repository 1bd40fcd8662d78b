/*
 * Stand-in server part for the velocity weather stations call (the map's sensors layer):
 * GET /v1/sensors/<key>/metar/region.json?n&s&e&w&ts&sig answers the stations inside the box,
 * from stubs/server/sensors.json, when signed with a key of SdkKeys: sig = HMAC-SHA1(secret, "key:ts").
 */
package stubserver;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Map;

public class SensorsApi {

    static void register(StubServer server) throws IOException {
        JsonObject data = JsonParser.parseString(new String(
                Files.readAllBytes(Paths.get("stubs/server/sensors.json")), StandardCharsets.UTF_8)).getAsJsonObject();
        JsonArray stations = data.getAsJsonArray("stations");
        server.http.createContext("/v1/sensors/", exchange -> {
            String[] path = exchange.getRequestURI().getPath().split("/");
            Map<String, String> q = StubServer.query(exchange);
            String key = path.length > 3 ? path[3] : "";
            if (!SdkKeys.signed(key, key + ":{ts}", q)) {
                StubServer.replyJson(exchange, 403, "{\"error\":\"bad key or signature\"}");
                return;
            }
            try {
                double n = Double.parseDouble(q.get("n")), s = Double.parseDouble(q.get("s"));
                double e = Double.parseDouble(q.get("e")), w = Double.parseDouble(q.get("w"));
                JsonArray found = new JsonArray();
                for (JsonElement station : stations) {
                    JsonArray c = station.getAsJsonObject().getAsJsonArray("coordinates");
                    double lon = c.get(0).getAsDouble(), lat = c.get(1).getAsDouble();
                    if (lat <= n && lat >= s && lon <= e && lon >= w) {
                        found.add(station);
                    }
                }
                JsonObject reply = new JsonObject();
                reply.add("stations", found);
                StubServer.replyJson(exchange, 200, reply.toString());
            } catch (RuntimeException ex) {
                StubServer.replyJson(exchange, 400, "{\"error\":\"n, s, e and w are required\"}");
            }
        });
    }
}
