package com.bradanor.mobilemet.views.weather;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import com.sybemex.forecastsdk.controllers.BaronForecast;

import java.io.IOException;
import java.util.function.BooleanSupplier;

import stubserver.StubServer;

/** The stand-in server, with the hosts and weather keys in place that the app's startup would have set. */
public class WidgetTestSupport {

    public static StubServer start() throws IOException {
        StubServer server = StubServer.start(0);
        System.setProperty("mobilemet.server", server.url());
        BaronForecast.getInstance().setVelocitySDKUrls();
        BaronForecast.getInstance().setForecastKeys("mobilemet-private", "5zHyMMNlz2Wa2VbHmtFGrUv7c3bADrx1+8/ZBftUj5s=");
        BaronForecast.getInstance().setAlertKeys("mobilemet-private", "5zHyMMNlz2Wa2VbHmtFGrUv7c3bADrx1+8/ZBftUj5s=");
        return server;
    }

    public static void stop(StubServer server) {
        BaronForecast.getInstance().setUnits(BaronForecast.BSForecastUnits.Imperial);
        System.clearProperty("mobilemet.server");
        server.stop();
    }

    /** Runs the main looper (where replies and broadcasts arrive) until the condition holds, at most 10 s. */
    public static void await(BooleanSupplier done) throws InterruptedException {
        long end = System.currentTimeMillis() + 10000;
        while (!done.getAsBoolean() && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        assertTrue("timed out", done.getAsBoolean());
    }

    public static String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }
}
