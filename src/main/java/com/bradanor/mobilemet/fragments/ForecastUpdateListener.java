package com.bradanor.mobilemet.fragments;

import com.sybemex.forecastsdk.controllers.BaronForecastListener;

/**
 * Listens to BaronForecast for ForecastViewFragment. Written only as far as the build needs
 * (the forecast page's issue completes it).
 */
class ForecastUpdateListener implements BaronForecastListener {
    final ForecastViewFragment fragment;

    ForecastUpdateListener(ForecastViewFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public void unitsUpdated() {
    }
}
