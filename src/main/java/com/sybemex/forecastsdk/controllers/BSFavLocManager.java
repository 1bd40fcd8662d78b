/*
 * Holds the user's saved locations in order, in memory and as a JSON array in the SDK's
 * preferences, and saves each change at once. getInstance creates and loads the list on first use.
 * When no saved array exists, locations in the older format are converted and saved. Adding and
 * deleting also update the alerts server when alerts are active, and they tell registered
 * listeners, which are called over a copy of their list. The class also keeps the location on
 * screen and passes user selections to BSActiveLocationManager and the listeners.
 */
package com.sybemex.forecastsdk.controllers;

import android.content.Context;
import android.content.SharedPreferences;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonParser;
import com.sybemex.forecastsdk.interfaces.PostCompletionHandler;
import com.sybemex.forecastsdk.models.BSLocationModel;
import com.sybemex.forecastsdk.models.Legacy.BSLocationModel_v1;
import com.sybemex.forecastsdk.utils.Logger;

import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

/**
 * The user's saved locations, in the user's order, kept in the SDK's preferences. Old saved data
 * of the SDK's first version is carried over on the first load.
 */
public class BSFavLocManager {

    private static final String kLogTag = "BSFavLocManager";
    private static final String PREFS = "com.sybemex.forecastsdk.forecast";
    private static BSFavLocManager instance;

    /**
     * Guarded by this object's lock; getLocations hands out copies.
     */
    private final List<BSLocationModel> locations = new ArrayList<>();
    private final List<BSFavLocManagerListener> listeners = new ArrayList<>();
    private boolean loaded = false;
    /**
     * Not saved; it is cleared when that same entry is deleted.
     */
    private BSLocationModel visibleLocation;

    public static synchronized BSFavLocManager getInstance() {
        if (instance == null) {
            instance = new BSFavLocManager();
            instance.load();
        }
        return instance;
    }

    private SharedPreferences prefs() {
        return ApplicationContextManager.getInstance().getAppContext().getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    }

    public boolean hasLoaded() {
        return loaded;
    }

    public void load() {
        load(null);
    }

    /** Reads the saved locations (or the old version's), then runs the callback. */
    public synchronized void load(Runnable complete) {
        // Must already be set in ApplicationContextManager, as prefs() also needs it.
        Context context = ApplicationContextManager.getInstance().getAppContext();
        // Cleared first, so a reload replaces the list rather than appending to it.
        locations.clear();
        String json = prefs().getString("locations", null);
        if (json != null) {
            JsonArray array = JsonParser.parseString(json).getAsJsonArray();
            for (JsonElement e : array) {
                locations.add(new BSLocationModel(e.getAsJsonObject(), null));
            }
        } else {
            // The older format is read only when no saved array exists. Once it is converted and
            // saved, later loads take the branch above.
            LegacyLocationLoader legacy = new LegacyLocationLoader();
            legacy.load_v1_models(context);
            // When the loader finds nothing, nothing is saved, so the next load tries the older
            // data again.
            if (legacy.locations != null) {
                for (BSLocationModel_v1 old : legacy.locations) {
                    locations.add(new BSLocationModel(old));
                }
                save();
            }
        }
        loaded = true;
        Logger.iLog(kLogTag, "Loaded " + locations.size() + " locations", context);
        if (complete != null) {
            // Runs on the caller's thread while this object's lock is still held.
            complete.run();
        }
    }

    public synchronized void save() {
        JsonArray array = new JsonArray();
        for (BSLocationModel loc : locations) {
            array.add(loc.toJson());
        }
        // commit writes synchronously, so the list is stored when save returns; the device
        // location uses apply instead.
        prefs().edit().putString("locations", array.toString()).commit();
    }

    /** A copy: callers may change it. */
    public synchronized List<BSLocationModel> getLocations() {
        return new ArrayList<>(locations);
    }

    public synchronized BSLocationModel getLocationForName(String name) {
        for (BSLocationModel loc : locations) {
            // A null name matches nothing; among duplicate nicknames the first in order wins.
            if (name != null && name.equals(loc.getNickName())) {
                return loc;
            }
        }
        return null;
    }

    public synchronized BSLocationModel getLocationForId(String uuid) {
        for (BSLocationModel loc : locations) {
            // A null id matches nothing; the first entry with that id in order is returned.
            if (uuid != null && uuid.equals(loc.getUuid())) {
                return loc;
            }
        }
        return null;
    }

    /**
     * Adds and saves a location; with alerts on it is installed on the alerts server too, subscribed
     * to all alert types as startup subscribes the saved ones.
     */
    public void addLocation(final BSLocationModel location) {
        // The list is changed and saved under the lock, while listeners and the server call run
        // outside it.
        synchronized (this) {
            locations.add(location);
            save();
        }
        for (BSFavLocManagerListener l : new ArrayList<>(listeners)) {
            l.locationAdded(location);
        }
        if (BaronForecast.getInstance().isBaronAlertsActive()) {
            location.setSubscriptions(BaronForecast.getInstance().getAlertTypes());
            location.initOnServer(new com.sybemex.forecastsdk.interfaces.CompletionHandler() {
                @Override
                public void onSuccess() {
                    // Saves again after the server accepts the location, so the model is written
                    // in its state after initOnServer.
                    save();
                }

                @Override
                public void onFailure(Throwable exception) {
                    Logger.eLog(kLogTag, "Location not installed for alerts: " + exception.getMessage(), null);
                }
            });
        }
    }

    /** Deletes this very entry (not an equal one) and saves; with alerts on the server forgets it too. */
    public void deleteLocation(BSLocationModel location) {
        synchronized (this) {
            int index = 0;
            // Compares by identity, so an equal copy is not removed. When no entry matches, the
            // method returns without touching the server or listeners.
            while (index < locations.size() && locations.get(index) != location) {
                index++;
            }
            if (index == locations.size()) {
                return;
            }
            locations.remove(index);
            save();
        }
        if (visibleLocation == location) {
            visibleLocation = null;
        }
        if (BaronForecast.getInstance().isBaronAlertsActive()) {
            // The server is asked by the location's id. A failure is only logged, and the local
            // deletion stays.
            ServerApi.getInstance().deleteLocation(location.getUuid(), new PostCompletionHandler() {
                @Override
                public void onSuccess(JSONObject response) {
                }

                @Override
                public void onFailure(Throwable exception) {
                    Logger.eLog(kLogTag, "Location not deleted on server: " + exception.getMessage(), null);
                }
            });
        }
        for (BSFavLocManagerListener l : new ArrayList<>(listeners)) {
            l.locationDeleted(location.getUuid());
        }
    }

    /** Moves a location to another place in the order. */
    public synchronized void moveLocation(int from, int to) {
        // Example: for A,B,C, moveLocation(0, 2) removes A to leave B,C, then inserts A at 2 to
        // give B,C,A. to counts positions after the removal, and an out-of-range index throws
        // IndexOutOfBoundsException.
        locations.add(to, locations.remove(from));
        save();
    }

    public void addLocationChangeListener(BSFavLocManagerListener listener) {
        if (!listeners.contains(listener)) {
            listeners.add(listener);
        }
    }

    public void removeLocationChangeListener(BSFavLocManagerListener listener) {
        listeners.remove(listener);
    }

    public void setLocationVisible(BSLocationModel location) {
        // Kept in memory only; it is not saved.
        visibleLocation = location;
    }

    public BSLocationModel getVisibleLocation() {
        return visibleLocation;
    }

    /** The user picked a location (list or alert): listeners show it. */
    public void selectLocation(BSLocationModel location, boolean fromAlert) {
        // Recorded before listeners run, so they can read it from BSActiveLocationManager.
        BSActiveLocationManager.getInstance().setSelectedLocation(location);
        for (BSFavLocManagerListener l : new ArrayList<>(listeners)) {
            // Each listener gets only one of the two calls, chosen by fromAlert.
            if (fromAlert) {
                l.alertTappedForLocation(location);
            } else {
                l.selectedLocationChanged(location);
            }
        }
    }
}
