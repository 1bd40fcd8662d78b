package com.sybemex.forecastsdk.controllers;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Looper;

import org.json.JSONObject;
import org.robolectric.RuntimeEnvironment;

import com.sybemex.forecastsdk.interfaces.CompletionHandler;
import com.sybemex.forecastsdk.interfaces.PostCompletionHandler;
import com.sybemex.forecastsdk.models.BSLocationModel;
import com.sybemex.forecastsdk.models.BSWeatherModel;
import com.sybemex.forecastsdk.utils.Util;

import java.time.Duration;
import java.util.function.BooleanSupplier;

import stubserver.StubServer;

/** Starts the stand-in server and sets the SDK up against it as the app does. */
public class SdkTestSupport {

    public static final String FORECAST_KEY = "mobilemet-private";
    /**
     * The secret the server accepts; ForecastDataTest passes another one to get a refusal.
     */
    public static final String FORECAST_SECRET = "5zLsODXlh2Fc1QtXtgQLyJo6r9rBIrx7+3/ISspPs3x=";

    /** Starts the stand-in server and points every server at it. */
    public static StubServer serve() throws java.io.IOException {
        // Port 0 lets the system pick a free port; url() carries the one chosen.
        StubServer server = StubServer.start(0);
        // The SDK takes its server address from this system property; stop() clears it.
        System.setProperty(Util.SERVER_SETTING, server.url());
        return server;
    }

    public static StubServer start() throws Exception {
        StubServer server = serve();
        restart();
        return server;
    }

    /** Sets the SDK up anew as the app does, as in a new process: nothing loaded yet. */
    public static void restart() throws Exception {
        // Nulls each class's static field of its own type, and fields named queue, so the next
        // getInstance() builds a fresh object as in a new process.
        for (Class<?> c : new Class<?>[]{ServerApi.class, BaronForecast.class, BSFavLocManager.class,
                BSDeviceManager.class, GPSManager.class, StartupManager.class, BSWeatherModel.class}) {
            for (java.lang.reflect.Field f : c.getDeclaredFields()) {
                if (java.lang.reflect.Modifier.isStatic(f.getModifiers()) && f.getType() == c
                        || f.getName().equals("queue")) {
                    f.setAccessible(true);
                    f.set(null, null);
                }
            }
        }
        // These statics are not of the class's own type, so the loop leaves them; they are reset
        // by hand.
        BaronForecast.disableAccessKeyRegenerate = false;
        BaronForecast.purgedKeyHandler = null;
        Application app = RuntimeEnvironment.getApplication();
        BaronForecast bf = BaronForecast.getInstance();
        // Initialized before the keys and URLs below are set on it.
        bf.initialize(app);
        bf.setAppKey("mobilemet-app");
        bf.setAlertSharedSecret("mobilemet-open-secret");
        bf.setForecastKeys(FORECAST_KEY, FORECAST_SECRET);
        bf.setVelocitySDKUrls();
    }

    /** start(), with the saved locations and device loaded, for the tests of the SDK's screens. */
    public static StubServer startUi() throws Exception {
        StubServer server = start();
        BSFavLocManager.getInstance().load();
        BSDeviceManager.getInstance().load();
        return server;
    }

    /** Gets the shared keys (as startup does), then with alerts also registers and activates. */
    public static void keys(boolean alerts) throws InterruptedException {
        final Object[] result = new Object[1];
        CompletionHandler handler = new CompletionHandler() {
            @Override public void onSuccess() { result[0] = "ok"; }
            @Override public void onFailure(Throwable exception) { result[0] = exception; }
        };
        if (alerts) {
            BaronForecast.getInstance().enableAlerts(handler);
        } else {
            ServerApi.getInstance().provisionAccessKeys(handler);
        }
        await(() -> result[0] != null);
        org.junit.Assert.assertEquals("ok", result[0]);
    }

    /** Subscribes the location to the alert type on the server and waits for the answer. */
    public static void subscribe(BSLocationModel location, String type) throws InterruptedException {
        final JSONObject[] done = new JSONObject[1];
        // Replaces the location's subscriptions with this one type only.
        location.setSubscriptions(java.util.Collections.singletonList(type));
        BaronForecast.getInstance().updateSubscriptions(location, new PostCompletionHandler() {
            @Override public void onSuccess(JSONObject response) { done[0] = response; }
            // Failures are dropped, so a failed update shows only as the await timing out.
            @Override public void onFailure(Throwable exception) { }
        });
        await(() -> done[0] != null);
    }

    public static void stop(StubServer server) {
        // Cleared before the stop, so nothing started later is pointed at a stopped server.
        System.clearProperty(Util.SERVER_SETTING);
        if (server != null) server.stop();
    }

    /** Runs the app's clock until it starts a screen (at most 20 s; the system's permission request aside), and returns its intent. */
    public static Intent nextScreen() throws InterruptedException {
        Application app = RuntimeEnvironment.getApplication();
        // Wall-clock deadline, 20 000 ms; the looper's own clock moves separately through idleFor.
        long end = System.currentTimeMillis() + 20000;
        Intent next;
        // A permission request counts as no screen, and the loop goes on to the next started
        // activity.
        while (((next = shadowOf(app).getNextStartedActivity()) == null
                || PackageManager.ACTION_REQUEST_PERMISSIONS.equals(next.getAction())) && System.currentTimeMillis() < end) {
            // idleFor moves the looper clock 100 ms on, so delayed posts run; the sleep gives
            // server threads real time.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            Thread.sleep(10);
        }
        // After the deadline this may be null, or the last permission request seen.
        return next;
    }

    /** Runs the main looper (where replies and broadcasts arrive) until the condition holds, at most 20 s. */
    public static void await(BooleanSupplier done) throws InterruptedException {
        long end = System.currentTimeMillis() + 20000;
        while (!done.getAsBoolean() && System.currentTimeMillis() < end) {
            // idle runs only what is queued now; the sleep lets replies from other threads arrive
            // before the next check.
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        // Checked once more, so a condition met right at the deadline still passes.
        assertTrue("timed out", done.getAsBoolean());
    }
}
