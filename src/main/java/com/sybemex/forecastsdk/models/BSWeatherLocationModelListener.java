package com.sybemex.forecastsdk.models;

/** Weather updates of a location: each of the seven data sets is about to change, then has. */
public class BSWeatherLocationModelListener {
    /**
     * Every method is an empty default, so a listener overrides only the updates it needs. Each
     * will call precedes its did call.
     */
    public void willUpdateAlerts() {
    }

    public void didUpdateAlerts() {
    }

    public void willUpdateCurrentConditions() {
    }

    public void didUpdateCurrentConditions() {
    }

    public void willUpdateDailyForecast() {
    }

    public void didUpdateDailyForecast() {
    }

    public void willUpdateHourlyForecast() {
    }

    public void didUpdateHourlyForecast() {
    }

    public void willUpdateMoonPhases() {
    }

    public void didUpdateMoonPhases() {
    }

    public void willUpdateSunEvents() {
    }

    public void didUpdateSunEvents() {
    }

    public void willUpdateTodayForecast() {
    }

    public void didUpdateTodayForecast() {
    }

}
