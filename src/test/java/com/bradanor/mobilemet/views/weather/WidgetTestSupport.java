package com.bradanor.mobilemet.views.weather;

import static com.sybemex.forecastsdk.controllers.SdkTestSupport.FORECAST_KEY;
import static com.sybemex.forecastsdk.controllers.SdkTestSupport.FORECAST_SECRET;

import android.view.View;
import android.widget.TextView;

import com.sybemex.forecastsdk.controllers.BaronForecast;
import com.sybemex.forecastsdk.controllers.SdkTestSupport;

import java.io.IOException;

import stubserver.StubServer;

/** The stand-in server, with the hosts and weather keys in place that the app's startup would have set. */
public class WidgetTestSupport {

    public static StubServer start() throws IOException {
        StubServer server = SdkTestSupport.serve();
        BaronForecast.getInstance().setVelocitySDKUrls();
        BaronForecast.getInstance().setForecastKeys(FORECAST_KEY, FORECAST_SECRET);
        BaronForecast.getInstance().setAlertKeys(FORECAST_KEY, FORECAST_SECRET);
        return server;
    }

    public static void stop(StubServer server) {
        BaronForecast.getInstance().setUnits(BaronForecast.BSForecastUnits.Imperial);
        SdkTestSupport.stop(server);
    }

    public static String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }
}
