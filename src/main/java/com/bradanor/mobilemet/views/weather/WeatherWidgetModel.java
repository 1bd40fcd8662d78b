/*
 * Keeps one home-screen widget's place and turns it into the weather the widget shows.
 * setupForLocation writes the place ID, name and coordinates into a SharedPreferences file named
 * after the widget ID. updateWeather reads them back, uses the device location when the place ID
 * is empty, asks the SDK for current conditions and pushes a fresh RemoteViews to the widget.
 * Every RemoteViews pushed here gets its click intents from bindIntents, and updateIntents rebinds
 * only those through a partial update. updateWeather fails at once until setupForLocation has run
 * for that widget.
 */
package com.bradanor.mobilemet.views.weather;

import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.text.format.DateFormat;
import android.widget.RemoteViews;

import com.bradanor.mobilemet.R;
import com.bradanor.mobilemet.modules.application.controllers.TabController;
import com.bradanor.mobilemet.modules.intro.activities.LandingPageActivity;
import com.bradanor.velocityweather.Core.Models.Observation.Condition;
import com.bradanor.velocityweather.Core.Units;
import com.sybemex.forecastsdk.controllers.BSDeviceManager;
import com.sybemex.forecastsdk.controllers.BaronForecast;
import com.sybemex.forecastsdk.interfaces.CompletionHandler;
import com.sybemex.forecastsdk.models.BSDeviceLocationModel;
import com.sybemex.forecastsdk.models.BSWeatherLocationModel;
import com.sybemex.forecastsdk.utils.ImageUtil;
import com.sybemex.forecastsdk.utils.Logger;

import java.util.Collections;
import java.util.Date;

/**
 * One home-screen widget: its place is kept in the preferences "WeatherWidget_<id>" (an empty
 * placeID means the device location), its current conditions come through the SDK, and they and
 * the widget's click intents go into its RemoteViews (layout widget).
 */
public class WeatherWidgetModel {
    private static final String TAG = "WxApp:Widget";

    /**
     * Names the preferences file and is the request code of every PendingIntent, so each widget's
     * intents stay apart; the three button broadcasts share it and differ by action.
     */
    private final int widgetID;
    private final SharedPreferences prefs;
    /**
     * Off by default, so a timed update that fails leaves the last good display in place.
     */
    private boolean showAllErrors = false;

    public WeatherWidgetModel(Context context, int widgetID) {
        this.widgetID = widgetID;
        this.prefs = context.getSharedPreferences("WeatherWidget_" + widgetID, Context.MODE_PRIVATE);
    }

    /** A manual refresh shows a failed update on the widget; a timed one leaves the widget as it is. */
    public void setShowAllErrors(boolean showAllErrors) {
        this.showAllErrors = showAllErrors;
    }

    /** Keeps the widget's place, then lets the handler go on (with the first weather update). */
    public void setupForLocation(String placeID, double lat, double lon, String name, Context context, CompletionHandler handler) {
        // Coordinates are stored as raw long bits because SharedPreferences has no double type;
        // doubleToLongBits and longBitsToDouble round-trip exactly.
        prefs.edit()
                .putString("placeID", placeID)
                .putString("name", name)
                .putLong("lat", Double.doubleToLongBits(lat))
                .putLong("lon", Double.doubleToLongBits(lon))
                .apply();
        Logger.dLog(TAG, "Widget " + widgetID + " set to " + name, context);
        // Called right after apply(); reads through this same SharedPreferences object already see
        // the new values.
        handler.onSuccess();
    }

    private boolean isCurrentLocation() {
        // A missing placeID and an empty one both count as the device location.
        return prefs.getString("placeID", "").length() == 0;
    }

    private double lat() {
        // Gives 0.0 when unset, since long bits of 0 decode to 0.0; updateWeather checks for "lat"
        // before reading.
        return Double.longBitsToDouble(prefs.getLong("lat", 0));
    }

    private double lon() {
        return Double.longBitsToDouble(prefs.getLong("lon", 0));
    }

    /** Fetches the current conditions of the widget's place and shows them on the widget. */
    public void updateWeather(final Context context, final CompletionHandler handler) {
        // The presence of "lat" marks a widget that has been set up; without it the handler fails
        // before any request is made.
        if (!prefs.contains("lat")) {
            handler.onFailure(new Exception("Widget " + widgetID + " has no location"));
            return;
        }
        final String name = prefs.getString("name", "");
        double lat = lat();
        double lon = lon();
        if (isCurrentLocation()) {
            // The device manager is loaded on demand before its location is read.
            if (!BSDeviceManager.getInstance().hasLoaded()) {
                BSDeviceManager.getInstance().load();
            }
            BSDeviceLocationModel device = BSDeviceManager.getInstance().getDeviceLocation(false, true, false);
            // Without a device location the stored coordinates are used instead.
            if (device != null) {
                lat = device.getLatitude();
                lon = device.getLongitude();
            }
        }
        final BSWeatherLocationModel location = new BSWeatherLocationModel(lat, lon);
        // Only current conditions are requested, and the result arrives through this handler.
        location.refreshWeatherData(Collections.singletonList(BSWeatherLocationModel.BSWeatherType.CURRENT_CONDITIONS), true, new CompletionHandler() {
            @Override
            public void onSuccess() {
                Condition condition = location.getCondition();
                if (condition == null) {
                    // A missing condition goes through this handler's own onFailure, so it gets
                    // the same logging, error display and handler.onFailure as a failed request.
                    onFailure(new Exception("No current conditions for " + name));
                    return;
                }
                Units units = BaronForecast.getInstance().getTemperatureUnits();
                RemoteViews views = new RemoteViews(context.getPackageName(), R.layout.widget);
                views.setTextViewText(R.id.widget_location, name);
                // Passing the same unit twice makes DataValue use it whichever system
                // SDKConfiguration reports; e.g. with Fahrenheit, a source of 20 °C shows as 68°F.
                views.setTextViewText(R.id.widget_temperature, condition.temperature.getDescription(units, units));
                views.setTextViewText(R.id.widget_condition, condition.weatherCodeText);
                views.setImageViewResource(R.id.widget_icon, ImageUtil.getSybeMexIcon(condition.weatherCodeValue, false));
                views.setTextViewText(R.id.widget_updated, "Updated " + DateFormat.getTimeFormat(context).format(new Date()));
                bindIntents(context, views);
                AppWidgetManager.getInstance(context).updateAppWidget(widgetID, views);
                WeatherWidget.setLastUpdateTime(new Date());
                handler.onSuccess();
            }

            @Override
            public void onFailure(Throwable e) {
                Logger.eLog(TAG, "Widget " + widgetID + " update failed: " + e.getMessage(), context);
                // Only when showAllErrors is set does a failure reach the screen; the fresh layout
                // replaces the whole view, clearing temperature and icon, while the intents are
                // bound again so the buttons still work.
                if (showAllErrors) {
                    RemoteViews views = new RemoteViews(context.getPackageName(), R.layout.widget);
                    views.setTextViewText(R.id.widget_location, name);
                    views.setTextViewText(R.id.widget_updated, "Update failed");
                    bindIntents(context, views);
                    AppWidgetManager.getInstance(context).updateAppWidget(widgetID, views);
                }
                handler.onFailure(e);
            }
        });
    }

    /** Binds the widget's tap and buttons, keeping what the widget shows. */
    public void updateIntents(Context context, AppWidgetManager appWidgetManager) {
        RemoteViews views = new RemoteViews(context.getPackageName(), R.layout.widget);
        bindIntents(context, views);
        // A partial update merges only the click intents into what the widget already shows, where
        // updateAppWidget would replace the whole view.
        appWidgetManager.partiallyUpdateAppWidget(widgetID, views);
    }

    /** A tap opens the app's forecast for the widget's place; the buttons send WeatherWidget their actions. */
    private void bindIntents(Context context, RemoteViews views) {
        Intent launch = new Intent(context, LandingPageActivity.class);
        launch.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        launch.putExtra("launchedFromWidget", true);
        // The tap carries the stored coordinates and the current-location flag, not the device
        // location that updateWeather may have used for the display.
        launch.putExtra("widgetLocationLatitude", lat());
        launch.putExtra("widgetLocationLongitude", lon());
        launch.putExtra("widgetIsCurrentLocation", isCurrentLocation());
        launch.putExtra("tab", TabController.TabType.STD_FORECAST.toString());
        // FLAG_UPDATE_CURRENT with the widget ID as request code replaces the extras of an earlier
        // intent of the same widget, so a changed place reaches the tap.
        views.setOnClickPendingIntent(R.id.widget_layout, PendingIntent.getActivity(context, widgetID, launch, PendingIntent.FLAG_UPDATE_CURRENT));
        views.setOnClickPendingIntent(R.id.widget_refresh, broadcast(context, WeatherWidget.REFRESH_CLICKED));
        views.setOnClickPendingIntent(R.id.widget_map, broadcast(context, WeatherWidget.MAP_CLICKED));
        views.setOnClickPendingIntent(R.id.widget_config, broadcast(context, WeatherWidget.CONFIG_CLICKED));
    }

    private PendingIntent broadcast(Context context, String action) {
        Intent intent = new Intent(context, WeatherWidget.class);
        intent.setAction(action);
        intent.putExtra("widgetID", widgetID);
        // The widgetID extra tells WeatherWidget which widget was clicked; the request code
        // together with the action keeps each widget's buttons distinct.
        return PendingIntent.getBroadcast(context, widgetID, intent, PendingIntent.FLAG_UPDATE_CURRENT);
    }
}
