package com.bradanor.mobilemet.views.weather;

import android.appwidget.AppWidgetManager;

import com.sybemex.forecastsdk.interfaces.CompletionHandler;
import com.sybemex.forecastsdk.utils.Logger;

/**
 * Ends the first weather update of a newly added widget. When it failed, the widget's tap and
 * buttons are still bound, so that its refresh button works.
 */
class WeatherUpdateCallbackHandler implements CompletionHandler {
    final WeatherUpdateCallback callback;

    WeatherUpdateCallbackHandler(WeatherUpdateCallback callback) {
        this.callback = callback;
    }

    @Override
    public void onSuccess() {
        Logger.dLog("WxApp:Widget", "New widget updated", callback.context);
    }

    @Override
    public void onFailure(Throwable e) {
        Logger.eLog("WxApp:Widget", "New widget not updated: " + e.getMessage(), callback.context);
        // The widget's views got no click intents, so they are bound here. This partial update
        // keeps whatever the widget shows.
        callback.model.updateIntents(callback.context, AppWidgetManager.getInstance(callback.context));
    }
}
