package com.bradanor.mobilemet.fragments;

import com.sybemex.forecastsdk.controllers.BSLocationManager;
import com.sybemex.forecastsdk.controllers.BaronForecastListener;
import com.sybemex.forecastsdk.models.BSLocationModel;

/**
 * Listens to BaronForecast for ForecastViewFragment: on a change the weather of every location
 * shown is refreshed (fetched again when old), and each page redraws from it.
 */
class ForecastUpdateListener implements BaronForecastListener {
    final ForecastViewFragment fragment;

    ForecastUpdateListener(ForecastViewFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public void unitsUpdated() {
        for (BSLocationModel location : new BSLocationManager().getOrderedLocationList(true)) {
            location.refreshWeatherData(false);
        }
    }
}
