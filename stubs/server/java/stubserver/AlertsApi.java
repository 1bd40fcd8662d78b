/*
 * Stand-in for the alerts service v2 (alerts-v2.velocityweather.com): subscribers with their push
 * token, locations, subscriptions and notices (the alerts of stubs/server/sdk/places.json at their
 * locations), access-key rotation, and the key errors 800103 (purged key) and 403101 (key or
 * subscriber unknown to each other). Each call must be signed with its access key's secret.
 */
package stubserver;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;

import java.io.IOException;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class AlertsApi {

    /** Subscribers by id: fields as sent, plus "key", "status", "locations" and "subscriptions". */
    public static final Map<String, JsonObject> subscribers = new ConcurrentHashMap<>();
    private static int nextId = 1;

    public static void register(StubServer server) {
        subscribers.clear();
        server.http.createContext("/v2/", AlertsApi::handle);
    }

    static String str(JsonObject o, String key) {
        JsonElement e = o == null ? null : o.get(key);
        return e == null || e.isJsonNull() ? null : e.getAsString();
    }

    /** Parses a body. */
    static JsonObject json(String body) {
        if (body == null || body.isEmpty()) {
            return new JsonObject();
        }
        return JsonParser.parseString(body).getAsJsonObject();
    }

    static void handle(HttpExchange ex) throws IOException {
        String[] parts = ex.getRequestURI().getRawPath().split("/", 4); // "", v2, key, path
        String key = parts[2];
        String path = parts.length > 3 ? parts[3] : "";
        String method = ex.getRequestMethod();
        if (!SdkKeys.secrets.containsKey(key)) {
            StubServer.replyJson(ex, 200, "{\"error_code\":403101}");
            return;
        }
        if (!SdkKeys.signed(key, "GET\n/v2/" + key + "/" + path + "\nts={ts}", StubServer.query(ex))) {
            StubServer.replyJson(ex, 401, "{\"error\":\"bad signature\"}");
            return;
        }
        JsonObject body = json(StubServer.body(ex));
        if (SdkKeys.purged.contains(key)) {
            StubServer.replyJson(ex, 200, "{\"error_code\":800103}");
            return;
        }
        String[] p = path.split("/");
        JsonObject out = new JsonObject();
        if (path.equals("subscriber/") && method.equals("POST")) {
            String id = "sub" + (nextId++);
            body.addProperty("subscriber_id", id);
            body.addProperty("key", key);
            body.addProperty("status", "inactive");
            body.add("locations", new JsonArray());
            body.add("subscriptions", new JsonObject());
            subscribers.put(id, body);
            out.add("subscriber", body);
            StubServer.replyJson(ex, 200, out.toString());
            return;
        }
        JsonObject sub = p.length > 1 ? subscribers.get(p[1]) : null;
        if (sub == null || (!key.equals(str(sub, "key")) && !body.has("old_access_key"))) {
            StubServer.replyJson(ex, 200, "{\"error_code\":403101}");
            return;
        }
        String rest = path.substring(("subscriber/" + p[1]).length());
        JsonArray locations = sub.getAsJsonArray("locations");
        JsonObject subscriptions = sub.getAsJsonObject("subscriptions");
        if (rest.isEmpty() && method.equals("PUT")) {
            if (body.has("old_access_key")) {
                String oldKey = str(sub, "key");
                String proof = SdkKeys.hmac(SdkKeys.secrets.get(oldKey), oldKey);
                if (!proof.equals(str(body, "old_access_key"))) {
                    StubServer.replyJson(ex, 403, "{\"error\":\"old access key proof does not match\"}");
                    return;
                }
                sub.addProperty("key", key);
                body.remove("old_access_key");
            }
            for (Map.Entry<String, JsonElement> e : body.entrySet()) {
                sub.add(e.getKey(), e.getValue());
            }
            out.add("subscriber", sub);
        } else if (rest.equals("/alert_types")) {
            out.add("alert_types", SdkKeys.data.getAsJsonArray("alert_types"));
        } else if (rest.equals("/locations") && method.equals("GET")) {
            out.add("locations", locations);
        } else if (rest.equals("/locations") && method.equals("POST")) {
            JsonArray added = new JsonArray();
            for (JsonElement e : body.getAsJsonArray("locations")) {
                JsonObject loc = e.getAsJsonObject();
                loc.addProperty("location_id", "loc" + (nextId++));
                locations.add(loc);
                added.add(loc);
            }
            out.add("locations", added);
        } else if (rest.equals("/locations/subscriptions") && method.equals("PUT")) {
            for (JsonElement e : body.getAsJsonArray("subscription_profiles")) {
                JsonObject profile = e.getAsJsonObject();
                subscriptions.add(str(profile, "location_id"), profile.get("subscriptions"));
            }
            out.add("subscription_profiles", body.get("subscription_profiles"));
        } else if (rest.startsWith("/locations/subscriptions/")) {
            String id = p[p.length - 1];
            out.addProperty("location_id", id);
            out.add("subscriptions", subscriptions.has(id) ? subscriptions.get(id) : new JsonArray());
        } else if (rest.startsWith("/locations/")) {
            JsonObject loc = null;
            for (JsonElement e : locations) {
                if (p[p.length - 1].equals(str(e.getAsJsonObject(), "location_id"))) {
                    loc = e.getAsJsonObject();
                }
            }
            if (loc == null) {
                StubServer.replyJson(ex, 404, "{\"error\":\"no such location\"}");
                return;
            }
            if (method.equals("DELETE")) {
                locations.remove(loc);
                subscriptions.remove(str(loc, "location_id"));
                out.addProperty("deleted", str(loc, "location_id"));
            } else {
                for (Map.Entry<String, JsonElement> e : body.entrySet()) {
                    loc.add(e.getKey(), e.getValue());
                }
                out.add("location", loc);
            }
        } else if (rest.equals("/notices")) {
            out.add("notices", notices(sub));
        } else if (rest.equals("/ping") && method.equals("POST")) {
            if (str(body, "delivery_token") != null) {
                sub.add("delivery_token", body.get("delivery_token"));
            }
            out.addProperty("ping", "ok");
        } else {
            StubServer.replyJson(ex, 404, "{\"error\":\"no such call\"}");
            return;
        }
        StubServer.replyJson(ex, 200, out.toString());
    }

    /** The alerts in force within 100 km of each active location, of the types it subscribed to. */
    static JsonArray notices(JsonObject sub) {
        JsonArray notices = new JsonArray();
        for (JsonElement e : sub.getAsJsonArray("locations")) {
            JsonObject loc = e.getAsJsonObject();
            JsonArray xy = JsonParser.parseString(str(loc, "location_value")).getAsJsonObject().getAsJsonArray("coordinates");
            double lon = xy.get(0).getAsDouble();
            double lat = xy.get(1).getAsDouble();
            JsonObject place = WeatherApi.nearest(lat, lon);
            JsonElement subscribed = sub.getAsJsonObject("subscriptions").get(str(loc, "location_id"));
            if (WeatherApi.km(lat, lon, place.get("lat").getAsDouble(), place.get("lon").getAsDouble()) > 100) {
                continue;
            }
            for (JsonElement a : place.getAsJsonArray("alerts")) {
                JsonObject alert = a.getAsJsonObject();
                if (subscribed != null && subscribed.getAsJsonArray().contains(alert.get("code"))) {
                    JsonObject n = new JsonObject();
                    n.addProperty("location_id", str(loc, "location_id"));
                    n.addProperty("label", str(loc, "label"));
                    n.add("code", alert.get("code"));
                    n.add("type", alert.get("type"));
                    n.addProperty("headline", str(alert, "type") + " for " + str(place, "name"));
                    notices.add(n);
                }
            }
        }
        return notices;
    }
}
