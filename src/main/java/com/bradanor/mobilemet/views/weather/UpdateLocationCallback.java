/*
 * A CompletionHandler run after a widget's place has been stored: on success it starts a weather
 * update through the model and logs that update's outcome, and on failure it only logs.
 */
package com.bradanor.mobilemet.views.weather;

import android.content.Context;

import com.sybemex.forecastsdk.interfaces.CompletionHandler;
import com.sybemex.forecastsdk.utils.Logger;

/**
 * Continues after a widget's place was changed: on success it updates the widget's weather for the
 * new place.
 */
class UpdateLocationCallback implements CompletionHandler {
    final WeatherWidgetModel model;
    final Context context;

    UpdateLocationCallback(final WeatherWidget widget, final WeatherWidgetModel model, final Context context) {
        this.model = model;
        this.context = context;
    }

    @Override
    public void onSuccess() {
        // The nested handler ends the chain: its outcome is only logged, and nothing is passed
        // back to the caller.
        model.updateWeather(context, new CompletionHandler() {
            @Override
            public void onSuccess() {
                Logger.dLog("WxApp:Widget", "Widget updated for its new location", context);
            }

            @Override
            public void onFailure(Throwable e) {
                Logger.eLog("WxApp:Widget", "Widget not updated for its new location: " + e.getMessage(), context);
            }
        });
    }

    @Override
    public void onFailure(Throwable e) {
        // When the place change fails, no weather update is attempted.
        Logger.eLog("WxApp:Widget", "Widget location not changed: " + e.getMessage(), context);
    }
}
