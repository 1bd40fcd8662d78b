/*
 * Shared widget-test helpers: stop resets units before stopping the server so a metric switch in
 * one test cannot leak into the next, and text reads a TextView's current text below a root view.
 */
package com.bradanor.mobilemet.views.weather;

import android.view.View;
import android.widget.TextView;

import com.sybemex.forecastsdk.controllers.BaronForecast;
import com.sybemex.forecastsdk.controllers.SdkTestSupport;

import stubserver.StubServer;

/** Ends a widget test: units back to imperial, the stand-in server stopped. */
public class WidgetTestSupport {

    public static void stop(StubServer server) {
        BaronForecast.getInstance().setUnits(BaronForecast.BSForecastUnits.Imperial);
        SdkTestSupport.stop(server);
    }

    public static String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }
}
