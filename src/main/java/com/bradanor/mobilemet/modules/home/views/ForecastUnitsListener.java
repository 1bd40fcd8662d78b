/*
 * Redraws the bound weather-condition row by calling the holder's updateViews whenever the
 * forecast library reports a units change.
 */
package com.bradanor.mobilemet.modules.home.views;

import com.sybemex.forecastsdk.controllers.BaronForecastListener;

class ForecastUnitsListener implements BaronForecastListener {
    final WeatherConditionViewHolder holder;

    ForecastUnitsListener(WeatherConditionViewHolder holder) {
        this.holder = holder;
    }

    public void unitsUpdated() {
        this.holder.updateViews();
    }
}
