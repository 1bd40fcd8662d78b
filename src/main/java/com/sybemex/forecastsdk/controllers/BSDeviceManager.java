/*
 * Keeps the single device location model. It is loaded from preferences on first use, moved by
 * each GPSManager fix, named through a reverse geocode request, and saved after every change.
 * setUserEnabled records the user's switch in the model and starts or stops location updates.
 * Listeners hear when the location becomes usable (switched on with a coordinate), when it stops,
 * and after each geocode. They are called over a copy of the list, so they may remove themselves.
 * After geocoding, the model's weather is refreshed and, with alerts active, the location is sent
 * to the alerts server.
 */
package com.sybemex.forecastsdk.controllers;

import android.content.Context;
import android.content.SharedPreferences;
import android.location.Location;

import com.google.gson.JsonParser;
import com.sybemex.forecastsdk.interfaces.CompletionHandler;
import com.sybemex.forecastsdk.interfaces.PostCompletionHandler;
import com.sybemex.forecastsdk.models.BSDeviceLocationModel;
import com.sybemex.forecastsdk.models.BSWeatherModel;
import com.sybemex.forecastsdk.utils.Logger;

import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * Keeps the device location model: it follows GPSManager's fixes, takes its place name from the
 * reverse geocode of the weather server, and remembers whether the user has it switched on.
 */
public class BSDeviceManager implements GPSManagerListener {

    private static final String kLogTag = "BSDeviceManager";
    private static final String PREFS = "com.sybemex.forecastsdk.forecast";
    /**
     * Created lazily in getInstance, which loads it on creation.
     */
    private static BSDeviceManager instance;

    private final List<BSDeviceManagerListener> listeners = new ArrayList<>();
    private BSDeviceLocationModel deviceLocation;
    private boolean loaded = false;

    public static synchronized BSDeviceManager getInstance() {
        if (instance == null) {
            instance = new BSDeviceManager();
            // load reads preferences, so the application context must already be set in
            // ApplicationContextManager.
            instance.load();
        }
        return instance;
    }

    private SharedPreferences prefs() {
        // Uses the same preference file as BSFavLocManager; the two use different keys in it.
        return ApplicationContextManager.getInstance().getAppContext().getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    }

    public boolean hasLoaded() {
        return loaded;
    }

    /** Reads the saved device location and starts following GPSManager. */
    public synchronized void load() {
        String json = prefs().getString("device_location", null);
        if (json != null) {
            deviceLocation = new BSDeviceLocationModel(JsonParser.parseString(json).getAsJsonObject(), null);
        }
        // From here on, every fix reaches takeFix through locationUpdatedWith.
        GPSManager.getInstance().addGPSListener(this);
        loaded = true;
    }

    public synchronized void save() {
        // When there is no model, nothing is written and any earlier saved value stays.
        if (deviceLocation != null) {
            prefs().edit().putString("device_location", deviceLocation.toJson().toString()).apply();
        }
    }

    /**
     * The device location model.
     *
     * @param create      make one when there is none yet
     * @param validOnly   null unless it has a coordinate
     * @param enabledOnly null unless the user has it switched on
     */
    public synchronized BSDeviceLocationModel getDeviceLocation(boolean create, boolean validOnly, boolean enabledOnly) {
        // Example: before any fix, getDeviceLocation(false, true, true) returns null, while
        // getDeviceLocation(true, false, false) returns a model and creates an empty one if
        // needed.
        if (deviceLocation == null && create) {
            deviceLocation = new BSDeviceLocationModel();
        }
        if (deviceLocation == null
                || (validOnly && !deviceLocation.hasValidCoordinates())
                || (enabledOnly && !deviceLocation.getUserEnabled())) {
            return null;
        }
        return deviceLocation;
    }

    public BSDeviceLocationModel getValidAndUserEnabledDeviceLocation() {
        return getDeviceLocation(false, true, true);
    }

    /** The user's switch: on starts location updates, off stops them. */
    public void setUserEnabled(boolean enabled) {
        // Creates the model if needed, so the choice is stored even before the first fix.
        BSDeviceLocationModel model = getDeviceLocation(true, false, false);
        model.setUserEnabled(enabled);
        save();
        if (enabled) {
            GPSManager.getInstance().startRequestedLocationUpdates(true);
            // Without a coordinate, listeners are told later, in takeFix, when the first fix
            // arrives.
            if (model.hasValidCoordinates()) {
                notifyEnabled(model);
            }
        } else {
            GPSManager.getInstance().stopLocationUpdates(false);
            notifyDisabled(model);
        }
    }

    public void addDeviceChangeListener(BSDeviceManagerListener listener) {
        // A listener added twice is kept only once.
        if (!listeners.contains(listener)) {
            listeners.add(listener);
        }
    }

    public void removeDeviceChangeListener(BSDeviceManagerListener listener) {
        listeners.remove(listener);
    }

    private void notifyEnabled(BSDeviceLocationModel model) {
        // Iterating a copy lets a listener add or remove listeners during the call.
        for (BSDeviceManagerListener l : new ArrayList<>(listeners)) {
            l.currentLocationEnabled(model);
        }
    }

    private void notifyDisabled(BSDeviceLocationModel model) {
        for (BSDeviceManagerListener l : new ArrayList<>(listeners)) {
            l.currentLocationDisabled(model);
        }
    }

    /**
     * Moves the model to the fix, names it from the reverse geocode, then refreshes its weather
     * (fetched anew after a move), which redraws its forecast page with the name.
     */
    private void takeFix(final Location location) {
        final BSDeviceLocationModel model = getDeviceLocation(true, false, false);
        // Fixes are dropped while the user's switch is off, even if updates still arrive.
        if (location == null || !model.getUserEnabled()) {
            return;
        }
        // Read before set, so the first coordinate can be told apart from a move.
        boolean hadFix = model.hasValidCoordinates();
        model.set(location);
        save();
        if (!hadFix) {
            // Listeners hear of an enabled device location only once it has a place.
            notifyEnabled(model);
        }
        // %f prints six decimals, for example lat=52.520000&lon=13.405000; Locale.US keeps dots as
        // the decimal separator.
        String query = String.format(Locale.US, "lat=%f&lon=%f", location.getLatitude(), location.getLongitude());
        BSWeatherModel.get("reports/geocode/reverse.json", query, new BSWeatherModel.JsonCallback() {
            @Override
            public void onResult(JSONObject json, Throwable error) {
                // On an error, or a reply without a location object, this fix gets no name, no
                // weather refresh and no alerts update.
                if (error != null) {
                    Logger.eLog(kLogTag, "Reverse geocode failed: " + error.getMessage(), null);
                    return;
                }
                JSONObject place = json.optJSONObject("location");
                if (place == null) {
                    return;
                }
                // A missing field sets null and replaces any earlier name.
                model.setActualName(place.optString("name", null));
                model.setState(place.optString("state", null));
                model.setCountry(place.optString("country", null));
                save();
                for (BSDeviceManagerListener l : new ArrayList<>(listeners)) {
                    // Location.getAccuracy is in meters.
                    l.currentLocationGeocoded(model, location.getAccuracy());
                }
                model.refreshWeatherData(false);
                if (ServerApi.getInstance().isAlertsActive()) {
                    sendToAlertsServer(model);
                }
            }
        });
    }

    /** Moves the device location on the alerts server, installing it there the first time. */
    private void sendToAlertsServer(final BSDeviceLocationModel model) {
        // A failed update is handled by installing the location with initOnServer, and the model
        // is saved again once that succeeds.
        ServerApi.getInstance().updateLocation(model, new PostCompletionHandler() {
            @Override
            public void onSuccess(JSONObject response) {
            }

            @Override
            public void onFailure(Throwable exception) {
                model.initOnServer(new CompletionHandler() {
                    @Override
                    public void onSuccess() {
                        save();
                    }

                    @Override
                    public void onFailure(Throwable exception) {
                        Logger.eLog(kLogTag, "Device location not sent for alerts: " + exception.getMessage(), null);
                    }
                });
            }
        });
    }

    // ---- GPSManagerListener

    @Override
    public void locationUpdatedWith(Location location) {
        takeFix(location);
    }

    @Override
    public void servicesAuthorized() {
    }

    @Override
    public void servicesDenied() {
        // Does not create a model; with none yet, nothing is sent.
        BSDeviceLocationModel model = getDeviceLocation(false, false, false);
        if (model != null) {
            notifyDisabled(model);
        }
    }

    @Override
    public void servicesStarted() {
        // With the switch on, listeners hear at once about a coordinate already known.
        // GPSManager's active location is then taken as a fix; takeFix ignores null.
        BSDeviceLocationModel model = getDeviceLocation(true, false, false);
        if (model.getUserEnabled()) {
            if (model.hasValidCoordinates()) {
                notifyEnabled(model);
            }
            takeFix(GPSManager.getInstance().getActiveLocation());
        }
    }

    @Override
    public void servicesStopped() {
        // Like servicesDenied, this tells listeners only when a model exists.
        BSDeviceLocationModel model = getDeviceLocation(false, false, false);
        if (model != null) {
            notifyDisabled(model);
        }
    }
}
