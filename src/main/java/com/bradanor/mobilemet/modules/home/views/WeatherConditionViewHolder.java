/*
 * Binds a recycler row to one location. onBindData moves the holder's weather listener from the
 * previous location to the new one, draws what the location already holds, then asks it to
 * refresh. updateViews fills the row from the location's current condition and the forecast's
 * temperature units. The icon load is posted to the main thread.
 */
package com.bradanor.mobilemet.modules.home.views;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.bradanor.mobilemet.R;
import com.bradanor.velocityweather.Core.Models.Observation.Condition;
import com.bradanor.velocityweather.Core.Units;
import com.sybemex.forecastsdk.controllers.BaronForecast;
import com.sybemex.forecastsdk.models.BSLocationModel;
import com.sybemex.forecastsdk.utils.ImageUtil;

/**
 * One location of the home weather tile: its name, current temperature, condition and icon, redrawn
 * when its weather or the units change.
 */
class WeatherConditionViewHolder extends RecyclerView.ViewHolder {

    /**
     * Child views are looked up once in the constructor, so binding does no view lookups.
     */
    static class Views {
        TextView name;
        TextView temperature;
        TextView condition;
        ImageView imageView;
    }

    final Activity context;
    final Views views = new Views();
    private BSLocationModel location;
    /**
     * One listener per holder, so this same object can be removed from the old location when the
     * row is rebound.
     */
    private final WeatherLocationListener weatherListener = new WeatherLocationListener(this);

    WeatherConditionViewHolder(ViewGroup parent, Activity context) {
        super(LayoutInflater.from(context).inflate(R.layout.tablet_weather_condition, parent, false));
        this.context = context;
        views.name = itemView.findViewById(R.id.weather_name);
        views.temperature = itemView.findViewById(R.id.weather_temperature);
        views.condition = itemView.findViewById(R.id.weather_condition);
        views.imageView = itemView.findViewById(R.id.weather_image);
        // Each holder registers its own units listener with the forecast singleton when it is
        // created.
        BaronForecast.getInstance().addUpdateListener(new ForecastUnitsListener(this));
    }

    void onBindData(BSLocationModel location) {
        // Detaching from the previously bound location stops that location from notifying this row
        // after it is reused.
        if (this.location != null) {
            this.location.removeWeatherListener(weatherListener);
        }
        this.location = location;
        location.addWeatherListener(weatherListener);
        // Shows the data already cached first, then asks the location for newer data.
        updateViews();
        location.refreshWeatherData();
    }

    void updateViews() {
        // There is nothing to draw until onBindData has run.
        if (location == null) {
            return;
        }
        views.name.setText(location.getNickName());
        Condition condition = location.getCondition();
        // With no temperature, the row shows dashes and a blank condition and leaves the icon as
        // it was.
        if (condition == null || condition.temperature == null) {
            views.temperature.setText("---");
            views.condition.setText("");
            return;
        }
        Units units = BaronForecast.getInstance().getTemperatureUnits();
        // Rounded to whole degrees, so 21.6 shows as 22.
        views.temperature.setText(Math.round(condition.temperature.getValue(units, units)) + "\u00ba");
        views.condition.setText(condition.weatherCodeText);
        String imageUrl = "android.resource://" + context.getPackageName() + "/"
                + ImageUtil.getSybeMexIcon(condition.weatherCodeValue, false);
        // Posting to the main looper runs the image load on the UI thread after the current call
        // returns.
        new Handler(Looper.getMainLooper()).post(new WeatherImageLoader(this, imageUrl));
    }
}
