/*
 * Drives home-screen weather widgets by keeping a queue of widget ids and updating them one at a
 * time, where each WeatherWidgetModel completion, success or failure, starts the next. onUpdate,
 * the timer broadcast and the refresh button fill the queue and start the chain, and only the
 * refresh button asks for all errors to be shown. Add-location and update-location broadcasts
 * build a model for one widget, run its location setup and push a fresh layout. Deleting widgets
 * clears their stored preferences and cancels the refresh alarm once none remain, and a static
 * last-update time backs a 20-minute check for screen-off updates.
 */
package com.bradanor.mobilemet.views.weather;

import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.widget.RemoteViews;

import com.bradanor.mobilemet.R;
import com.bradanor.mobilemet.modules.application.SybeMexApplication;
import com.bradanor.mobilemet.utils.WidgetUpdateTimer;
import com.sybemex.forecastsdk.interfaces.CompletionHandler;
import com.sybemex.forecastsdk.utils.Logger;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/**
 * Implementation of App Widget functionality.
 */
public class WeatherWidget extends AppWidgetProvider {
    // Button Custom Actions Related to the configuration of the widget
    final public static String REFRESH_CLICKED = "weatherWidgetRefreshButtonClick";
    final public static String MAP_CLICKED = "weatherWidgetMapButtonClick";
    final public static String CONFIG_CLICKED = "weatherWidgetConfigButtonClick";

    /**
     * Static, so shared by every instance; null means no update has been recorded, which
     * shouldUpdateIfScreenIsOff treats as due.
     */
    public static Date lastUpdateTime = null;

    public static Date getLastUpdateTime() {
        return lastUpdateTime;
    }

    public static void setLastUpdateTime(Date lastUpdate) {
        WeatherWidget.lastUpdateTime = lastUpdate;
    }

    public static boolean shouldUpdateIfScreenIsOff()
    {
        Date lastUpdate = WeatherWidget.getLastUpdateTime();
        if (lastUpdate == null) {
            return true;
        }

        Date now = new Date();
        // Elapsed seconds, truncated to int below. 19 minutes gives 1140, which is under 1200, so
        // false; 25 minutes gives 1500, so true; 1199.9 truncates to 1199 and still returns false.
        double secondsBetweenUpdates = (now.getTime() - lastUpdate.getTime()) / 1000.0;
        if ((int)secondsBetweenUpdates < 60 * 20) {
            return false;
        }
        return true;
    }

    @Override
    public void onUpdate(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds) {
        super.onUpdate(context, appWidgetManager, appWidgetIds);

        Logger.dLog("WxApp:Widget", "WeatherWidget onUpdate", context);

        // Replaces any earlier queue with the ids Android passed, keeping their order.
        this.pendingWidgetIds.clear();
        for(int i:appWidgetIds) {
            this.pendingWidgetIds.add(i);
        }

        // Passes false for showAllErrors; only the refresh button path passes true.
        updateNextWidget(context, false, appWidgetManager);

        // Schedules the timer alarm; onDeleted cancels it once no widget remains.
        WidgetUpdateTimer.setAlarm(context);
    }

    @Override
    public void onDeleted(Context context, int[] appWidgetIds) {
        super.onDeleted(context, appWidgetIds);

        Logger.iLog("WxApp:Widget", "WeatherWidget onDeleted", context);

        int size = appWidgetIds.length;
        for (int i = 0; i < size; i++) {
            // Remove all the shared preferences for the configurations
            SharedPreferences widgetPrefs = context.getSharedPreferences("WeatherWidget_" + appWidgetIds[i], Context.MODE_PRIVATE);
            SharedPreferences.Editor editor = widgetPrefs.edit();
            editor.clear();
            editor.apply();
        }

        ComponentName component = new ComponentName(context, WeatherWidget.class);
        // Queried after the deletion, so the count covers only the widgets still placed.
        int[] allWidgetIds = AppWidgetManager.getInstance(context).getAppWidgetIds(component);

        // If all widgets have been deleted then also cancel the Refresh Alarm
        if (allWidgetIds.length == 0) {
            WidgetUpdateTimer.cancelAlarm(context);
        }
    }

    @Override
    public void onEnabled(Context context) {
        super.onEnabled(context);

        Logger.iLog("WxApp:Widget", "WeatherWidget onEnabled", context);

        // Make sure the application instance exists
        SybeMexApplication.getInstance();
    }

    @Override
    public void onDisabled(Context context) {
        super.onDisabled(context);

        Logger.iLog("WxApp:Widget", "WeatherWidget onDisabled", context);
    }

    public void dispose() {

    }

    /**
     * First-in, first-out queue of widget ids still to update; updateNextWidget takes ids from the
     * front.
     */
    private List<Integer> pendingWidgetIds = new ArrayList<Integer>();

    @Override
    public void onReceive(Context context, Intent intent) {
        // AppWidgetProvider's onReceive routes the standard widget broadcasts to onUpdate,
        // onDeleted, onEnabled and onDisabled; the custom actions below are handled after it.
        super.onReceive(context, intent);

        String intentAction = intent.getAction();
        Logger.dLog("WxApp:Widget", "WeatherWidget onReceive() " + intent.getAction(), context);

        if (intentAction.compareTo("WeatherWidgetAddLocation") == 0) {
            Logger.dLog("WxApp:Widget", "Location Added, onReceive() " + intent.getAction(), context);
            // Missing extras default to -1 for the id and 0 for the coordinates.
            int widgetID = intent.getIntExtra("widgetID", -1);
            final String placeID = intent.getStringExtra("placeID");
            final Double lat = intent.getDoubleExtra("lat", 0);
            final Double lon = intent.getDoubleExtra("lon", 0);
            final String name = intent.getStringExtra("name");

            WeatherWidgetModel widgetModel = new WeatherWidgetModel(context, widgetID);

            // Once setup succeeds, WeatherUpdateCallback asks the model to fetch weather.
            widgetModel.setupForLocation(placeID, lat, lon, name, context, new WeatherUpdateCallback(this, widgetModel, context));

            AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(context.getApplicationContext());
            // A fresh RemoteViews from the widget layout is pushed at once, without waiting for
            // setup to finish.
            RemoteViews views = new RemoteViews(context.getPackageName(), R.layout.widget);
            appWidgetManager.updateAppWidget(widgetID, views);
        }
        else if (intentAction.compareTo("WeatherWidgetUpdateLocation") == 0) {
            Logger.dLog("WxApp:Widget", "Location Updated, onReceive() " + intent.getAction(), context);
            int widgetID = intent.getIntExtra("widgetID", -1);
            final String placeID = intent.getStringExtra("placeID");
            final Double lat = intent.getDoubleExtra("lat", 0);
            final Double lon = intent.getDoubleExtra("lon", 0);
            final String name = intent.getStringExtra("name");

            WeatherWidgetModel widgetModel = new WeatherWidgetModel(context, widgetID);

            // Same steps as the add branch, but it uses UpdateLocationCallback and calls
            // updateIntents afterwards.
            widgetModel.setupForLocation(placeID, lat, lon, name, context, new UpdateLocationCallback(this, widgetModel, context));

            AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(context.getApplicationContext());
            RemoteViews views = new RemoteViews(context.getPackageName(), R.layout.widget);
            appWidgetManager.updateAppWidget(widgetID, views);
            widgetModel.updateIntents(context, appWidgetManager);
        }
        else if(intentAction.compareTo("WeatherWidgetUpdateForTimer") == 0) {
            // Queues every widget this provider owns, not only one named in the intent.
            ComponentName component = new ComponentName(context,WeatherWidget.class);
            AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(context);
            int[] allWidgetIds = appWidgetManager.getAppWidgetIds(component);

            Logger.eLog("WxApp:Widget", "WeatherWidgetUpdateForTimer allWidgetIds size: " + allWidgetIds.length, context);

            this.pendingWidgetIds.clear();
            for (int widgetID : allWidgetIds) {
                Logger.eLog("WxApp:Widget", "Timer Refresh for " + widgetID, context);
                this.pendingWidgetIds.add(widgetID);
            }

            updateNextWidget(context, false, appWidgetManager);
        }
        else if (REFRESH_CLICKED.equals(intent.getAction()))	{
            Logger.eLog("WxApp:Widget", "Refresh Clicked", context);

            ComponentName component = new ComponentName(context,WeatherWidget.class);
            AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(context);
            int[] allWidgetIds = appWidgetManager.getAppWidgetIds(component);

            this.pendingWidgetIds.clear();
            for (int widgetID : allWidgetIds) {
                Logger.eLog("WxApp:Widget", "Timer Refresh for " + widgetID, context);
                this.pendingWidgetIds.add(widgetID);
            }

            // The only difference from the timer path is that showAllErrors is true.
            updateNextWidget(context, true, appWidgetManager);
        }
        else if (MAP_CLICKED.equals(intent.getAction()))	{
            // Map and config clicks are only logged here.
            Logger.eLog("WxApp:Widget", "Map Clicked", context);
        }
        else if (CONFIG_CLICKED.equals(intent.getAction()))	{
            Logger.eLog("WxApp:Widget", "Config Clicked", context);
        }
        else if (intent.getAction().equals(AppWidgetManager.ACTION_APPWIDGET_UPDATE)) {
        }
    }

    private void updateNextWidget(final Context context, final boolean showAllErrors, final AppWidgetManager appWidgetManager)
    {
        // An empty queue ends the chain; this is its only exit.
        if (this.pendingWidgetIds.size() == 0) {
            return;
        }

        int widgetID = this.pendingWidgetIds.remove(0);
        WeatherWidgetModel widgetModel = new WeatherWidgetModel(context, widgetID);
        widgetModel.setShowAllErrors(showAllErrors);
        // Both outcomes move on to the next id, so one failing widget does not stop the rest. With
        // ids [5, 9], 5 is updated, its completion takes 9, and the completion for 9 finds the
        // queue empty.
        widgetModel.updateWeather(context, new CompletionHandler() {
            @Override
            public void onFailure(Throwable e) {
                updateNextWidget(context, showAllErrors, appWidgetManager);
            }

            @Override
            public void onSuccess() {
                updateNextWidget(context, showAllErrors, appWidgetManager);
            }
        });
        // Called right after the update starts, without waiting for it to complete.
        widgetModel.updateIntents(context, appWidgetManager);
    }
}
