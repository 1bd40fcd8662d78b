/*
 * Passes weather-model updates on to a row holder. Only finished current-conditions and
 * daily-forecast updates trigger a redraw, and both post the holder's updateViews to the main
 * looper.
 */
package com.bradanor.mobilemet.modules.home.views;

import android.os.Handler;
import android.os.Looper;

import com.sybemex.forecastsdk.models.BSWeatherLocationModelListener;

class WeatherLocationListener extends BSWeatherLocationModelListener {
    final WeatherConditionViewHolder holder;

    WeatherLocationListener(WeatherConditionViewHolder holder) {
        this.holder = holder;
    }

    /**
     * Posting to the main looper keeps updateViews on the UI thread, whichever thread delivers
     * this callback.
     */
    public void didUpdateCurrentConditions() {
        (new Handler(Looper.getMainLooper())).post(new Runnable() {
            public void run() {
                WeatherLocationListener.this.holder.updateViews();
            }
        });
    }

    /**
     * Alert, hourly, moon, sun and today updates, and every will-update notice, leave the row as
     * it is.
     */
    public void didUpdateAlerts() {
    }

    public void didUpdateDailyForecast() {
        (new Handler(Looper.getMainLooper())).post(new Runnable() {
            public void run() {
                WeatherLocationListener.this.holder.updateViews();
            }
        });
    }

    public void didUpdateHourlyForecast() {
    }

    public void didUpdateMoonPhases() {
    }

    public void didUpdateSunEvents() {
    }

    public void didUpdateTodayForecast() {
    }

    public void willUpdateAlerts() {
    }

    public void willUpdateCurrentConditions() {
    }

    public void willUpdateDailyForecast() {
    }

    public void willUpdateHourlyForecast() {
    }

    public void willUpdateMoonPhases() {
    }

    public void willUpdateSunEvents() {
    }

    public void willUpdateTodayForecast() {
    }
}
