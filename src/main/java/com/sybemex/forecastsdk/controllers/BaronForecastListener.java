package com.sybemex.forecastsdk.controllers;

/** Told when the user changes the units the forecasts are shown in. */
public interface BaronForecastListener {
    /**
     * Called after the new units are stored and set on SDKConfiguration.
     */
    void unitsUpdated();
}
