package com.sybemex.forecastsdk.controllers;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.os.Looper;

import org.robolectric.RuntimeEnvironment;

import com.sybemex.forecastsdk.models.BSWeatherModel;
import com.sybemex.forecastsdk.utils.Util;

import java.util.function.BooleanSupplier;

import stubserver.StubServer;

/** Starts the stand-in server and sets the SDK up against it as the app does. */
class SdkTestSupport {

    static final String FORECAST_KEY = "mobilemet-private";
    static final String FORECAST_SECRET = "5zHyMMNlz2Wa2VbHmtFGrUv7c3bADrx1+8/ZBftUj5s=";

    static StubServer start() throws Exception {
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
        BaronForecast.disableAccessKeyRegenerate = false;
        BaronForecast.purgedKeyHandler = null;
        StubServer server = StubServer.start(0);
        System.setProperty(Util.SERVER_SETTING, server.url());
        Application app = RuntimeEnvironment.getApplication();
        BaronForecast bf = BaronForecast.getInstance();
        bf.initialize(app);
        bf.setAppKey("mobilemet-app");
        bf.setAlertSharedSecret("mobilemet-open-secret");
        bf.setForecastKeys(FORECAST_KEY, FORECAST_SECRET);
        bf.setVelocitySDKUrls();
        return server;
    }

    static void stop(StubServer server) {
        System.clearProperty(Util.SERVER_SETTING);
        server.stop();
    }

    /** Runs the main looper (where replies arrive) until the condition holds, at most 10 s. */
    static void await(BooleanSupplier done) throws InterruptedException {
        long end = System.currentTimeMillis() + 10000;
        while (!done.getAsBoolean() && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        assertTrue("timed out", done.getAsBoolean());
    }
}
