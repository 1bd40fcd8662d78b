/*
 * Stand-in for the weather service's v1 API (api.velocityweather.com): current conditions,
 * daily/hourly/today's forecasts, sun and moon, alerts, geocode and reverse geocode, answered from
 * the place data of stubs/server/sdk/places.json (nearest place to the asked coordinate), and the
 * shared key that an app gets for its open secret. Calls must carry a valid signature.
 */
package stubserver;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;

import java.io.IOException;
import java.time.LocalDate;
import java.time.ZoneOffset;
import java.time.ZonedDateTime;
import java.time.temporal.ChronoUnit;
import java.util.Map;

public class WeatherApi {

    static JsonObject data;

    public static void register(StubServer server) throws IOException {
        data = SdkKeys.load();
        server.http.createContext("/v1/", WeatherApi::handle);
    }

    static void handle(HttpExchange ex) throws IOException {
        String[] parts = ex.getRequestURI().getRawPath().split("/", 4); // "", v1, key, rest
        String key = parts[2];
        String rest = parts.length > 3 ? parts[3] : "";
        Map<String, String> q = StubServer.query(ex);
        if (rest.equals("sharedkey") && ex.getRequestMethod().equals("POST")) {
            JsonObject body = AlertsApi.json(StubServer.body(ex));
            if (!SdkKeys.appSecretOk(key, AlertsApi.str(body, "open_shared_key_secret"))) {
                StubServer.replyJson(ex, 403, "{\"error\":\"unknown app or open secret\"}");
                return;
            }
            String[] pair = SdkKeys.issue();
            JsonObject out = new JsonObject();
            out.addProperty("key", pair[0]);
            out.addProperty("secret", pair[1]);
            StubServer.replyJson(ex, 200, out.toString());
            return;
        }
        if (!SdkKeys.signed(key, key + ":{ts}", q)) {
            StubServer.replyJson(ex, 401, "{\"error\":\"bad signature\"}");
            return;
        }
        JsonObject out = new JsonObject();
        if (rest.startsWith("reports/geocode/city.json") || rest.startsWith("reports/geocode/address.json")) {
            String name = q.getOrDefault("name", "").toLowerCase();
            String zip = q.get("location");
            JsonArray found = new JsonArray();
            for (JsonElement e : data.getAsJsonArray("places")) {
                JsonObject p = e.getAsJsonObject();
                if (zip != null ? zip.equals(AlertsApi.str(p, "zip"))
                        : !name.isEmpty() && AlertsApi.str(p, "name").toLowerCase().startsWith(name)) {
                    found.add(place(p));
                }
            }
            out.add("locations", found);
            StubServer.replyJson(ex, 200, out.toString());
            return;
        }
        JsonObject p = nearest(Double.parseDouble(q.get("lat")), Double.parseDouble(q.get("lon")));
        LocalDate today = LocalDate.now(ZoneOffset.UTC);
        JsonArray days = p.getAsJsonArray("days");
        switch (rest) {
            case "reports/geocode/reverse.json":
                out.add("location", place(p));
                break;
            case "reports/metar/nearest.json":
                out.add("metar", metar(p));
                break;
            case "reports/forecast/daily.json":
                if ((q.containsKey("country") && !q.get("country").equals(AlertsApi.str(p, "country")))
                        || (q.containsKey("state") && !q.get("state").equals(AlertsApi.str(p, "state")))) {
                    out.addProperty("error", "no forecast for region " + q.get("country") + "/" + q.get("state"));
                    break;
                }
                JsonArray daily = new JsonArray();
                int n = Math.min(days.size(), Integer.parseInt(q.getOrDefault("days", "7")));
                for (int i = 0; i < n; i++) {
                    daily.add(day(days.get(i).getAsJsonObject(), today.plusDays(i)));
                }
                out.add("daily", daily);
                break;
            case "reports/forecast/today.json":
                out.add("today", day(days.get(0).getAsJsonObject(), today));
                break;
            case "reports/forecast/hourly.json":
                out.add("hourly", hourly(p, Integer.parseInt(q.getOrDefault("hours", "24"))));
                break;
            case "reports/astronomy/sun.json":
                JsonObject sun = new JsonObject();
                sun.addProperty("sunrise", today + "T" + AlertsApi.str(p, "sunrise") + ":00Z");
                sun.addProperty("sunset", today + "T" + AlertsApi.str(p, "sunset") + ":00Z");
                out.add("sun", sun);
                break;
            case "reports/astronomy/moon.json":
                out.add("moon", moon(today));
                break;
            case "reports/alerts/point.json":
                out.add("alerts", p.getAsJsonArray("alerts"));
                break;
            default:
                StubServer.replyJson(ex, 404, "{\"error\":\"no such report\"}");
                return;
        }
        StubServer.replyJson(ex, 200, out.toString());
    }

    /** The place of the data nearest to the coordinate. */
    static JsonObject nearest(double lat, double lon) {
        JsonObject best = null;
        double bestKm = Double.MAX_VALUE;
        for (JsonElement e : data.getAsJsonArray("places")) {
            JsonObject p = e.getAsJsonObject();
            double km = km(lat, lon, p.get("lat").getAsDouble(), p.get("lon").getAsDouble());
            if (km < bestKm) {
                bestKm = km;
                best = p;
            }
        }
        return best;
    }

    static double km(double lat1, double lon1, double lat2, double lon2) {
        double dLat = Math.toRadians(lat2 - lat1);
        double dLon = Math.toRadians(lon2 - lon1);
        double a = Math.pow(Math.sin(dLat / 2), 2)
                + Math.cos(Math.toRadians(lat1)) * Math.cos(Math.toRadians(lat2)) * Math.pow(Math.sin(dLon / 2), 2);
        return 6371 * 2 * Math.atan2(Math.sqrt(a), Math.sqrt(1 - a));
    }

    static JsonObject place(JsonObject p) {
        JsonObject o = new JsonObject();
        for (String k : new String[]{"name", "state", "country", "zip", "lat", "lon"}) {
            o.add(k, p.get(k));
        }
        return o;
    }

    static JsonObject value(double v, String units) {
        JsonObject o = new JsonObject();
        o.addProperty("value", Math.round(v * 10) / 10.0);
        o.addProperty("units", units);
        return o;
    }

    static JsonObject metar(JsonObject p) {
        JsonObject c = p.getAsJsonObject("current");
        double t = c.get("temperature").getAsDouble();
        double wind = c.get("wind_speed").getAsDouble();
        double rh = c.get("relative_humidity").getAsDouble();
        JsonObject m = new JsonObject();
        m.add("temperature", value(t, "C"));
        m.add("dew_point", value(c.get("dew_point").getAsDouble(), "C"));
        m.add("wind_speed", value(wind, "km/h"));
        m.add("wind_direction", value(c.get("wind_direction").getAsDouble(), "deg"));
        m.add("relative_humidity", value(rh, "%"));
        m.add("cloud_cover", value(c.get("cloud_cover").getAsDouble(), "%"));
        m.add("visibility", value(c.get("visibility").getAsDouble(), "km"));
        m.add("pressure", value(c.get("pressure").getAsDouble(), "hPa"));
        if (t <= 10 && wind > 4.8) { // wind chill (Environment Canada / NWS formula)
            double v = Math.pow(wind, 0.16);
            m.add("wind_chill", value(13.12 + 0.6215 * t - 11.37 * v + 0.3965 * t * v, "C"));
        }
        if (t >= 27) { // heat index (Rothfusz regression, in Fahrenheit)
            double f = t * 9 / 5 + 32;
            double hi = -42.379 + 2.04901523 * f + 10.14333127 * rh - 0.22475541 * f * rh - 0.00683783 * f * f
                    - 0.05481717 * rh * rh + 0.00122874 * f * f * rh + 0.00085282 * f * rh * rh - 0.00000199 * f * f * rh * rh;
            m.add("heat_index", value(hi, "F"));
        }
        m.addProperty("weather_code", AlertsApi.str(c, "code"));
        m.addProperty("weather_text", AlertsApi.str(c, "text"));
        m.addProperty("flight_category", p.get("flight_category").getAsInt());
        m.addProperty("raw", AlertsApi.str(p, "station") + " " + Math.round(t) + "/" + Math.round(c.get("dew_point").getAsDouble()));
        return m;
    }

    static JsonObject day(JsonObject d, LocalDate date) {
        JsonObject o = new JsonObject();
        o.add("day", part(date + "T12:00:00Z", d, "", "high", "pop"));
        o.add("night", part(date + "T23:59:00Z", d, "night_", "low", "night_pop"));
        return o;
    }

    static JsonObject part(String begin, JsonObject d, String prefix, String temp, String pop) {
        JsonObject o = new JsonObject();
        String text = AlertsApi.str(d, prefix + "text");
        o.addProperty("valid_begin", begin);
        o.addProperty("weather_code", AlertsApi.str(d, prefix + "code"));
        o.addProperty("weather_text", text);
        o.addProperty("description", text);
        o.addProperty("text", text + ". " + (temp.equals("high") ? "High" : "Low") + " " + d.get(temp).getAsInt()
                + "\u00b0C. Chance of precipitation " + d.get(pop).getAsInt() + "%.");
        o.add("temperature", value(d.get(temp).getAsDouble(), "C"));
        o.add("precip_probability", value(d.get(pop).getAsDouble(), "%"));
        return o;
    }

    /** Hourly temperatures between the day's low (at sunrise) and high (9 hours later). */
    static JsonArray hourly(JsonObject p, int hours) {
        JsonArray out = new JsonArray();
        JsonObject d = p.getAsJsonArray("days").get(0).getAsJsonObject();
        double low = d.get("low").getAsDouble();
        double high = d.get("high").getAsDouble();
        int rise = Integer.parseInt(AlertsApi.str(p, "sunrise").substring(0, 2));
        ZonedDateTime start = ZonedDateTime.now(ZoneOffset.UTC).truncatedTo(ChronoUnit.HOURS);
        for (int i = 0; i < hours; i++) {
            ZonedDateTime t = start.plusHours(i);
            double phase = Math.cos(2 * Math.PI * (t.getHour() - rise - 9) / 24.0); // warmest 9 h after sunrise
            JsonObject h = new JsonObject();
            h.addProperty("valid_begin", t.toInstant().toString());
            h.addProperty("weather_code", AlertsApi.str(d, "code"));
            h.addProperty("weather_text", AlertsApi.str(d, "text"));
            h.add("temperature", value(low + (high - low) * (phase + 1) / 2, "C"));
            h.add("precip_probability", value(d.get("pop").getAsDouble(), "%"));
            out.add(h);
        }
        return out;
    }

    /** The moon's age in the synodic month since the new moon of 2000-01-06, named. */
    static JsonObject moon(LocalDate date) {
        double age = ((ChronoUnit.DAYS.between(LocalDate.of(2000, 1, 6), date) % 29.530588) + 29.530588) % 29.530588;
        String[] names = {"New Moon", "Waxing Crescent", "First Quarter", "Waxing Gibbous",
                "Full Moon", "Waning Gibbous", "Last Quarter", "Waning Crescent"};
        JsonObject m = new JsonObject();
        m.addProperty("date", date + "T00:00:00Z");
        m.addProperty("phase", names[(int) Math.floor(age / 29.530588 * 8 + 0.5) % 8]);
        m.add("illumination", value((1 - Math.cos(2 * Math.PI * age / 29.530588)) / 2 * 100, "%"));
        return m;
    }
}
