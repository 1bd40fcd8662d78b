/*
 * Fetches and holds the weather for one latitude/longitude: current conditions, daily, hourly and
 * today's forecasts, sun and moon events, and point alerts. Each refresh method goes through
 * fetch. If the same report succeeded less than MAX_AGE_MS ago, fetch skips the request; otherwise
 * it calls the static get, which sends a signed Volley GET, and parses the reply into a field.
 * Each success is timestamped per report in fetched, and a change of coordinate clears those
 * stamps. Failures go to the caller's callback and are also kept in lastError, which
 * reportingFailures clears and later checks to turn a round's success into a failure.
 */
package com.sybemex.forecastsdk.models;

import android.content.Context;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.toolbox.StringRequest;
import com.android.volley.toolbox.Volley;
import com.bradanor.velocityweather.Core.DataValue;
import com.bradanor.velocityweather.Core.Models.Astronomy.MoonPhase;
import com.bradanor.velocityweather.Core.Models.Astronomy.SunEvents;
import com.bradanor.velocityweather.Core.Models.Forecasts.DailyForecast;
import com.bradanor.velocityweather.Core.Models.Forecasts.HourlyForecast;
import com.bradanor.velocityweather.Core.Models.NWS.Alert;
import com.bradanor.velocityweather.Core.Models.Observation.Condition;
import com.bradanor.velocityweather.Core.SDKConfiguration;
import com.google.android.gms.maps.model.LatLng;
import com.sybemex.forecastsdk.controllers.ApplicationContextManager;
import com.sybemex.forecastsdk.interfaces.CompletionHandler;
import com.sybemex.forecastsdk.utils.Util;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.net.URLEncoder;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;

/**
 * The weather of one coordinate, fetched from the weather server's v1 reports (signed with the
 * forecast keys of SDKConfiguration) and parsed into the velocityweather types.
 */
public class BSWeatherModel {

    /**
     * Receives null when the report was parsed or was still fresh, otherwise the request's or the
     * parser's error.
     */
    public interface RequestCallback {
        void onComplete(Throwable e);
    }

    /**
     * Exactly one argument is non-null: the parsed object on success, or the error.
     */
    public interface JsonCallback {
        void onResult(JSONObject json, Throwable error);
    }

    /** Data younger than this is kept unless a refresh is forced. */
    private static final long MAX_AGE_MS = 10 * 60 * 1000;
    /**
     * Base address for every request; setApiUrl changes it for all models and every later request.
     */
    private static String apiUrl = "https://api.velocityweather.com/v1/";
    /**
     * A single Volley queue shared by all models, created on the first call to get.
     */
    private static RequestQueue queue;

    private double latitude;
    private double longitude;
    private Condition condition;
    private List<DailyForecast> dailyForecasts;
    private List<HourlyForecast> hourlyForecasts;
    private DailyForecast todayForecast;
    private SunEvents sunEvents;
    private MoonPhase moonPhase;
    private List<Alert> alerts;
    /**
     * Maps each report path to the time its last successful parse finished; the key ignores the
     * extra query, so a daily forecast fetched for one country counts as fresh for another within
     * MAX_AGE_MS.
     */
    private final Map<String, Long> fetched = new HashMap<>();
    /**
     * Holds the most recent failure of any report since reportingFailures last cleared it; later
     * successes do not clear it.
     */
    private Throwable lastError;

    public BSWeatherModel(LatLng coordinate) {
        // A null coordinate leaves latitude and longitude at 0 until setCoordinate is called.
        if (coordinate != null) {
            setCoordinate(coordinate.latitude, coordinate.longitude);
        }
    }

    public static void setApiUrl(String url) {
        apiUrl = url;
    }

    public void setCoordinate(double latitude, double longitude) {
        // The comparison is exact: any change clears every freshness stamp, so the next refresh of
        // each report fetches again, while setting the same coordinate keeps them.
        if (latitude != this.latitude || longitude != this.longitude) {
            fetched.clear();
        }
        this.latitude = latitude;
        this.longitude = longitude;
    }

    /**
     * Each getter returns null until its report has been parsed once.
     */
    public Condition getCondition() { return condition; }
    public List<DailyForecast> getDailyForecasts() { return dailyForecasts; }
    public List<HourlyForecast> getHourlyForecasts() { return hourlyForecasts; }
    public DailyForecast getTodayForecast() { return todayForecast; }
    public SunEvents getSunEvents() { return sunEvents; }
    public MoonPhase getMoonPhase() { return moonPhase; }
    public List<Alert> getAlerts() { return alerts; }

    /** The handler, told onFailure instead of onSuccess when a request of this round failed. */
    CompletionHandler reportingFailures(final CompletionHandler handler) {
        // lastError is cleared when the wrapper is made, so only failures recorded after this call
        // count; make the wrapper before starting the round's refreshes.
        lastError = null;
        // Even with no handler, lastError is still cleared.
        if (handler == null) {
            return null;
        }
        return new CompletionHandler() {
            @Override
            public void onSuccess() {
                // lastError is read when the round reports success; for example, if one of three
                // refreshes failed, the caller gets onFailure with that error instead of
                // onSuccess.
                if (lastError != null) {
                    handler.onFailure(lastError);
                } else {
                    handler.onSuccess();
                }
            }

            @Override
            public void onFailure(Throwable exception) {
                handler.onFailure(exception);
            }
        };
    }

    // ---- requests

    /** GETs a signed v1 report ("reports/...json") and hands over its JSON object. */
    public static void get(String report, String query, final JsonCallback callback) {
        Context context = ApplicationContextManager.getInstance().getAppContext();
        // The queue is built on the first request from the application context and reused
        // afterwards.
        if (queue == null) {
            queue = Volley.newRequestQueue(context);
        }
        // The URL is the base, the shared access key, a slash, the report path and the query, e.g.
        // base + key + "/reports/metar/nearest.json?lat=…&lon=…"; SDKConfiguration.signUrl then
        // signs it.
        String url = Util.serverUrl(apiUrl) + SDKConfiguration.getSharedAccessKey() + "/" + report + "?" + query;
        // Volley delivers both listeners on the main thread, so callbacks and parsers run there;
        // network failures are passed on as the error.
        StringRequest request = new StringRequest(Request.Method.GET, SDKConfiguration.signUrl(url),
                response -> {
                    try {
                        JSONObject json = new JSONObject(response);
                        // A reply that parses but carries an error key is a failure, with that
                        // key's text as the message.
                        if (json.has("error")) {
                            callback.onResult(null, new Exception(json.optString("error")));
                        } else {
                            callback.onResult(json, null);
                        }
                    } catch (JSONException e) {
                        // A body that is not a JSON object is reported as the error.
                        callback.onResult(null, e);
                    }
                },
                error -> callback.onResult(null, error));
        // get returns at once; the callback runs later, when Volley delivers the reply.
        queue.add(request);
    }

    /**
     * A parser may throw JSONException, which fetch reports as the request's error.
     */
    private interface Parser {
        void parse(JSONObject json) throws JSONException;
    }

    /**
     * Every refresh uses this path: it serves from the stamp in fetched while that is fresh,
     * otherwise it requests the report for the current coordinate and lets parser store the
     * result.
     */
    private void fetch(String report, String extra, Boolean force, final RequestCallback callback, final Parser parser) {
        Long last = fetched.get(report);
        // A null or false force honours freshness; e.g. a report stamped 5 minutes ago is skipped,
        // and one stamped 11 minutes ago is fetched again.
        if (!Boolean.TRUE.equals(force) && last != null && System.currentTimeMillis() - last < MAX_AGE_MS) {
            // Here the callback runs synchronously, before fetch returns, with no error.
            callback.onComplete(null);
            return;
        }
        // Locale.US keeps a decimal point whatever the device locale, and %f gives six decimals,
        // e.g. lat=35.500000&lon=-86.250000, followed by the report's extra parameters.
        String query = String.format(Locale.US, "lat=%f&lon=%f", latitude, longitude) + extra;
        get(report, query, (json, error) -> {
            if (error == null) {
                try {
                    parser.parse(json);
                    // The stamp is set only after a successful parse, so a failed attempt is
                    // retried on the next call.
                    fetched.put(report, System.currentTimeMillis());
                } catch (JSONException e) {
                    // A parse error turns the reply into a failure, both for lastError and for the
                    // callback.
                    error = e;
                }
            }
            if (error != null) {
                lastError = error;
            }
            callback.onComplete(error);
        });
    }

    public void refreshCurrentWeather(Boolean force, RequestCallback callback) {
        fetch("reports/metar/nearest.json", "", force, callback, json -> condition = condition(json.getJSONObject("metar")));
    }

    public void refreshDailyForecast(String country, String state, Boolean force, RequestCallback callback) {
        // Country and state are URL-encoded and left out when null; e.g. country US with state AL
        // gives &days=7&country=US&state=AL.
        String extra = "&days=7";
        try {
            extra += (country != null ? "&country=" + URLEncoder.encode(country, "UTF-8") : "")
                    + (state != null ? "&state=" + URLEncoder.encode(state, "UTF-8") : "");
        } catch (java.io.UnsupportedEncodingException e) {
            // Every Java platform supports UTF-8, so this branch is not expected to run.
            throw new IllegalStateException(e);
        }
        fetch("reports/forecast/daily.json", extra, force, callback, json -> {
            // The new list replaces the old one only after every day has parsed, so a bad entry
            // keeps the previous forecasts.
            JSONArray days = json.getJSONArray("daily");
            List<DailyForecast> list = new ArrayList<>();
            for (int i = 0; i < days.length(); i++) {
                list.add(daily(days.getJSONObject(i)));
            }
            dailyForecasts = list;
        });
    }

    public void refreshHourlyForecast(Boolean force, RequestCallback callback) {
        // Asks for 24 hours; the list is replaced as a whole only after every hour has parsed.
        fetch("reports/forecast/hourly.json", "&hours=24", force, callback, json -> {
            JSONArray hours = json.getJSONArray("hourly");
            List<HourlyForecast> list = new ArrayList<>();
            for (int i = 0; i < hours.length(); i++) {
                JSONObject h = hours.getJSONObject(i);
                HourlyForecast f = new HourlyForecast();
                f.validBegin = date(h, "valid_begin");
                f.weatherCodeValue = h.optString("weather_code", null);
                f.weatherCodeText = h.optString("weather_text", null);
                f.temperature = DataValue.fromJson(h, "temperature");
                f.precipitationProbability = DataValue.fromJson(h, "precip_probability");
                list.add(f);
            }
            hourlyForecasts = list;
        });
    }

    public void refreshTodaysForecast(Boolean force, RequestCallback callback) {
        fetch("reports/forecast/today.json", "", force, callback, json -> todayForecast = daily(json.getJSONObject("today")));
    }

    public void refreshSunPositions(Boolean force, RequestCallback callback) {
        fetch("reports/astronomy/sun.json", "", force, callback, json -> {
            JSONObject s = json.getJSONObject("sun");
            SunEvents events = new SunEvents();
            events.sunrise = date(s, "sunrise");
            events.sunset = date(s, "sunset");
            sunEvents = events;
        });
    }

    public void refreshMoonPhase(Boolean force, RequestCallback callback) {
        fetch("reports/astronomy/moon.json", "", force, callback, json -> {
            JSONObject m = json.getJSONObject("moon");
            MoonPhase phase = new MoonPhase();
            phase.date = date(m, "date");
            phase.phase = m.optString("phase", null);
            phase.illumination = DataValue.fromJson(m, "illumination");
            moonPhase = phase;
        });
    }

    public void refreshAlerts(Boolean force, RequestCallback callback) {
        fetch("reports/alerts/point.json", "", force, callback, json -> {
            // Only each alert's type is kept; a missing type becomes null.
            JSONArray array = json.getJSONArray("alerts");
            List<Alert> list = new ArrayList<>();
            for (int i = 0; i < array.length(); i++) {
                Alert alert = new Alert();
                alert.type = array.getJSONObject(i).optString("type", null);
                list.add(alert);
            }
            alerts = list;
        });
    }

    // ---- parsing

    private static Condition condition(JSONObject m) throws JSONException {
        // Absent weather codes and raw text become null, and a missing or non-numeric
        // flight_category becomes 0.
        Condition c = new Condition();
        c.temperature = DataValue.fromJson(m, "temperature");
        c.dewPoint = DataValue.fromJson(m, "dew_point");
        c.heatIndex = DataValue.fromJson(m, "heat_index");
        c.windChill = DataValue.fromJson(m, "wind_chill");
        c.windSpeed = DataValue.fromJson(m, "wind_speed");
        c.windDirection = DataValue.fromJson(m, "wind_direction");
        c.cloudCover = DataValue.fromJson(m, "cloud_cover");
        c.visibility = DataValue.fromJson(m, "visibility");
        c.relativeHumidity = DataValue.fromJson(m, "relative_humidity");
        c.pressure = DataValue.fromJson(m, "pressure");
        c.weatherCodeValue = m.optString("weather_code", null);
        c.weatherCodeText = m.optString("weather_text", null);
        c.rawMetar = m.optString("raw", null);
        c.flightCategory = m.optInt("flight_category", 0);
        return c;
    }

    private static DailyForecast daily(JSONObject d) throws JSONException {
        DailyForecast f = new DailyForecast();
        // A missing day or night object leaves that half null, through part.
        f.daytimeForecast = part(d.optJSONObject("day"));
        f.nighttimeForecast = part(d.optJSONObject("night"));
        return f;
    }

    private static DailyForecast.Forecast part(JSONObject p) throws JSONException {
        if (p == null) {
            return null;
        }
        DailyForecast.Forecast f = new DailyForecast.Forecast();
        f.validBegin = date(p, "valid_begin");
        f.weatherCodeValue = p.optString("weather_code", null);
        f.weatherCodeText = p.optString("weather_text", null);
        f.description = p.optString("description", null);
        f.text = p.optString("text", null);
        f.temperature = DataValue.fromJson(p, "temperature");
        f.precipitationProbability = DataValue.fromJson(p, "precip_probability");
        return f;
    }

    private static Date date(JSONObject o, String key) throws JSONException {
        // isNull is true for a missing key as well as for a JSON null, so either gives a null
        // date.
        if (o.isNull(key)) {
            return null;
        }
        // A new formatter is made on each call because SimpleDateFormat must not be shared across
        // threads; the X pattern requires a zone, such as Z, at the end.
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssX", Locale.US);
        format.setTimeZone(TimeZone.getTimeZone("UTC"));
        try {
            return format.parse(o.getString(key));
        } catch (ParseException e) {
            // An unparsable date becomes a JSONException, so fetch reports the whole report as
            // failed.
            throw new JSONException("Bad date " + o.getString(key));
        }
    }
}
