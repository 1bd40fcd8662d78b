/*
 * Runs the weather side of the SDK against the stub server that setUp starts and tearDown stops.
 * It covers a location model's full refresh with its listener callbacks, two refreshes that
 * overlap, a refused request, the units setting and place search. Each asynchronous call reports
 * through a CompletionHandler that writes into the one-slot result array. await then drives the
 * main looper until that slot is filled, so a test that gets no answer fails with "timed out"
 * after 20 s instead of hanging.
 */
package com.sybemex.forecastsdk.controllers;

import static com.sybemex.forecastsdk.controllers.SdkTestSupport.await;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.bradanor.velocityweather.Core.Units;
import com.sybemex.forecastsdk.interfaces.CompletionHandler;
import com.sybemex.forecastsdk.interfaces.PostCompletionHandler;
import com.sybemex.forecastsdk.models.BSWeatherLocationModel;
import com.sybemex.forecastsdk.models.BSWeatherLocationModelListener;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

import stubserver.StubServer;

@RunWith(RobolectricTestRunner.class)
public class ForecastDataTest {

    /**
     * Set by setUp for each test and stopped in tearDown; start() also resets the SDK's
     * singletons, so settings such as a wrong key or the units choice do not carry into the next
     * test.
     */
    private StubServer server;
    /**
     * Names recorded by listeners and handlers in the order they fire; some tests compare it,
     * others use it only as a flag.
     */
    private final List<String> events = new ArrayList<>();
    /**
     * One-slot box that anonymous handlers and await lambdas can share. It stays null until a
     * handler runs, then holds "ok" or the Throwable; tests reset it to null before reusing it.
     */
    private final Object[] result = new Object[1];

    @Before
    public void setUp() throws Exception {
        // Starts the server on a free port, points the SDK's server setting at its URL, then
        // clears the SDK singletons and sets them up again with app, alert and forecast keys.
        server = SdkTestSupport.start();
    }

    @After
    public void tearDown() {
        // Clears the server setting before stopping, so a later test cannot reach a stopped
        // server's URL.
        SdkTestSupport.stop(server);
    }

    /**
     * A fresh handler per call, all writing to the same result slot; a success and a failure are
     * told apart by "ok" versus a Throwable.
     */
    private CompletionHandler handler() {
        return new CompletionHandler() {
            @Override
            public void onSuccess() {
                result[0] = "ok";
            }

            @Override
            public void onFailure(Throwable exception) {
                result[0] = exception;
            }
        };
    }

    /** The weather of a place, every type with its will/did callbacks, then onSuccess. */
    @Test
    public void refreshWeatherDataFetchesEveryTypeForThePlace() throws Exception {
        BSWeatherLocationModel model = new BSWeatherLocationModel(34.7, -86.6, "Huntsville", "US", "AL");
        // Eight listener methods each append one name, so the size check below counts how many
        // updates were announced in this refresh.
        model.addWeatherListener(new BSWeatherLocationModelListener() {
            @Override public void willUpdateCurrentConditions() { events.add("will"); }
            @Override public void didUpdateCurrentConditions() { events.add("current"); }
            @Override public void didUpdateDailyForecast() { events.add("daily"); }
            @Override public void didUpdateHourlyForecast() { events.add("hourly"); }
            @Override public void didUpdateTodayForecast() { events.add("today"); }
            @Override public void didUpdateSunEvents() { events.add("sun"); }
            @Override public void didUpdateMoonPhases() { events.add("moon"); }
            @Override public void didUpdateAlerts() { events.add("alerts"); }
        });
        model.refreshWeatherData(true, handler());
        // Returns once either handler path has run; the asserts below then tell success from
        // failure.
        await(() -> result[0] != null);

        assertEquals("ok", result[0]);
        assertEquals(8, events.size());
        // The two units appear to pick the metric and the imperial form; under Imperial the pair
        // (Celsius, Fahrenheit) yields Fahrenheit in the units test. Passing Celsius for both
        // makes this check hold whatever the units setting is.
        assertEquals(12.0, model.getCondition().temperature.getValue(Units.Celsius, Units.Celsius), 0.01);
        assertEquals("Partly Cloudy", model.getCondition().weatherCodeText);
        // The state reaches the daily forecast request (it went in as the country before).
        assertEquals(3, model.getDailyForecasts().size());
        // getSourceValue reads the value as the server sent it, without the units choice applied.
        assertEquals(16.0, model.getDailyForecasts().get(0).daytimeForecast.temperature.getSourceValue(), 0.01);
        assertEquals("Clear", model.getTodayForecast().nighttimeForecast.weatherCodeText);
        assertEquals(24, model.getHourlyForecasts().size());
        // Checks order rather than fixed times, so the test does not depend on the day's sun
        // times.
        assertTrue(model.getSunEvents().sunrise.before(model.getSunEvents().sunset));
        assertNotNull(model.getMoonPhase().phase);
        assertEquals("Wind Advisory", model.getAlerts().get(0).type);

        // Another place gets its own weather.
        result[0] = null;
        // Moves the same model to new coordinates; the refresh that follows must return this
        // place's conditions, seen through the new condition text.
        model.setCoordinate(new com.google.android.gms.maps.model.LatLng(39.7, -105.0));
        model.refreshWeatherData(false, handler());
        await(() -> result[0] != null);
        assertEquals("Light Snow", model.getCondition().weatherCodeText);
    }

    /** A refresh started before an earlier one has ended (the device moved on) lets both end. */
    @Test
    public void overlappingRefreshesBothEnd() throws Exception {
        BSWeatherLocationModel model = new BSWeatherLocationModel(34.7, -86.6, "Huntsville", "US", "AL");
        model.refreshWeatherData(true, handler());
        // Gives the first refresh's requests time to be answered, then runs just one queued
        // main-looper task. The first refresh is then partly handled when the second starts.
        Thread.sleep(1000);
        shadowOf(Looper.getMainLooper()).runOneTask();
        model.setCoordinate(new com.google.android.gms.maps.model.LatLng(39.7, -105.0));
        model.refreshWeatherData(false, new CompletionHandler() {
            @Override public void onSuccess() { events.add("second"); }
            @Override public void onFailure(Throwable exception) { events.add("second"); }
        });
        // Both handlers count as ending, whatever their outcome: result[0] comes from the first
        // refresh, "second" from either path of the second.
        await(() -> result[0] != null && events.contains("second"));
    }

    /** A request the server refuses (wrong forecast secret) ends in onFailure. */
    @Test
    public void failedRequestReachesOnFailure() throws Exception {
        // Right key, wrong secret, so the server refuses the requests that use them.
        BaronForecast.getInstance().setForecastKeys(SdkTestSupport.FORECAST_KEY, "wrong");
        BSWeatherLocationModel model = new BSWeatherLocationModel(51.5, -0.1);
        model.refreshWeatherData(true, handler());
        await(() -> result[0] != null);
        assertTrue(result[0] instanceof Throwable);
        // Nothing is stored from the refused refresh, so the model still has no condition.
        assertNull(model.getCondition());
    }

    /** Units setting kept, listeners told, values shown in the chosen system. */
    @Test
    public void unitsSettingConvertsAndNotifies() throws Exception {
        // An array so the listener lambda can change the count.
        final int[] told = {0};
        BaronForecast bf = BaronForecast.getInstance();
        // Added after setUp's initialize, so only the setUnits calls below can raise the count.
        bf.addUpdateListener(() -> told[0]++);
        BSWeatherLocationModel model = new BSWeatherLocationModel(39.7, -105.0);
        model.refreshWeatherData(true, handler());
        await(() -> result[0] != null);

        assertEquals(BaronForecast.BSForecastUnits.Imperial, bf.getUnits());
        // Imperial is the starting setting; 24.8 °F is the Fahrenheit form of -4 °C (-4 × 9/5 +
        // 32), the value shown in Celsius below.
        assertEquals(24.8, model.getCondition().temperature.getValue(Units.Celsius, Units.Fahrenheit), 0.01);
        bf.setUnits(BaronForecast.BSForecastUnits.Metric);
        bf.setUnits(BaronForecast.BSForecastUnits.Metric);
        // Two calls with the same value give one notification, so repeating the current setting
        // adds none.
        assertEquals(1, told[0]);
        assertEquals(Units.Celsius, bf.getTemperatureUnits());
        assertEquals("-4\u00b0C", model.getCondition().temperature.getDescription(Units.Celsius, Units.Fahrenheit));
        assertEquals(19.0, model.getCondition().windSpeed.getValue(Units.KilometerPerHour, Units.MilePerHour), 0.01);

        // Setting the SDK up again on the same application keeps Metric, so the choice is saved
        // rather than reset to Imperial.
        bf.initialize(org.robolectric.RuntimeEnvironment.getApplication());
        assertEquals(BaronForecast.BSForecastUnits.Metric, bf.getUnits());
    }

    /** A place found by name and by postal code through the geocode call. */
    @Test
    public void searchFindsPlacesByNameAndPostalCode() throws Exception {
        // Place search runs only after access keys are in place; the shared result slot shows that
        // step has ended.
        ServerApi.getInstance().provisionAccessKeys(handler());
        await(() -> result[0] != null);
        final JSONObject[] found = new JSONObject[2];
        PostCompletionHandler byName = new PostCompletionHandler() {
            @Override public void onSuccess(JSONObject response) { found[0] = response; }
            // Failures are dropped, so a failed search shows up only as the await timing out.
            @Override public void onFailure(Throwable exception) { }
        };
        PostCompletionHandler byZip = new PostCompletionHandler() {
            @Override public void onSuccess(JSONObject response) { found[1] = response; }
            @Override public void onFailure(Throwable exception) { }
        };
        // A partial name and, below, a postal code go through the same call; each reply carries a
        // "locations" array whose first entry is checked.
        BaronForecast.getInstance().searchLocations("denv", byName);
        BaronForecast.getInstance().searchLocations("35801", byZip);
        await(() -> found[0] != null && found[1] != null);
        assertEquals("Denver", found[0].getJSONArray("locations").getJSONObject(0).getString("name"));
        assertEquals("Huntsville", found[1].getJSONArray("locations").getJSONObject(0).getString("name"));
    }
}
