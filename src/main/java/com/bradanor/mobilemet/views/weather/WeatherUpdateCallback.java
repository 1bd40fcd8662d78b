/*
 * Completion handler for a location setup: on success it asks the widget model to fetch weather
 * through a WeatherUpdateCallbackHandler wrapping this callback, and on failure it does nothing.
 */
package com.bradanor.mobilemet.views.weather;

import android.content.Context;

import com.sybemex.forecastsdk.interfaces.CompletionHandler;

class WeatherUpdateCallback implements CompletionHandler {
    final WeatherWidgetModel model;
    final Context context;

    WeatherUpdateCallback(final WeatherWidget widget, final WeatherWidgetModel model, final Context context) {
        this.model = model;
        this.context = context;
    }

    @Override
    public void onSuccess() {
        model.updateWeather(context, new WeatherUpdateCallbackHandler(this));
    }

    @Override
    public void onFailure(Throwable e) {

    }
}
