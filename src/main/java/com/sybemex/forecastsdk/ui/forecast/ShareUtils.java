package com.sybemex.forecastsdk.ui.forecast;

import android.app.Activity;

import com.sybemex.forecastsdk.models.BSLocationModel;

/**
 * Shares a location's forecast.
 * Written by the app core only as far as the build of BSForecastFragment (which Util needs) requires; the forecast page's issue completes it.
 */
public class ShareUtils {
    public static void shareForecast(Activity activity, BSLocationModel location) {
    }
}
