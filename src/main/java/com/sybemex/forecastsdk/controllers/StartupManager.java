/*
 * Runs startup as a chain of methods. Each phase calls the next from its success path and from its
 * failure path, so control passes on as each asynchronous server reply arrives. beginStartup runs
 * the synchronous phases, then mergeLocations, fetchToken, register, enableAlerts,
 * fetchSubscriptions, updateSubscriptions, updateNext and fetchWeather follow, and finish makes
 * the last two delegate calls. The phases share the singleton's activity and forceRegister, set at
 * the start of beginStartup, and the delegate, which is null-checked at every call so it may be
 * left unset. Alert types fetched midway are handed to BaronForecast and read back in the
 * subscription phase.
 */
package com.sybemex.forecastsdk.controllers;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import androidx.core.app.ActivityCompat;

import com.sybemex.forecastsdk.interfaces.CompletionHandler;
import com.sybemex.forecastsdk.interfaces.PostCompletionHandler;
import com.sybemex.forecastsdk.models.BSDeviceLocationModel;
import com.sybemex.forecastsdk.models.BSLocationModel;
import com.sybemex.forecastsdk.utils.Logger;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

/**
 * Starts the SDK in phases, one after the other, telling the delegate as each ends: internet
 * check, init, load, GPS query and start, location merge, push token, register, enable alerts,
 * fetch and update subscriptions, weather fetch, then startupComplete. A failing phase is logged
 * and startup goes on, so it always ends (location or alerts are then simply unavailable).
 */
public class StartupManager {

    private static final String kLogTag = "Startup:SDK";
    private static StartupManager instance;

    /**
     * Optional receiver of the phase callbacks; it is read again at every call site, never cached.
     */
    public StartupManagerDelegate delegate;

    /**
     * Kept for log(), which passes it as the logging context in the later, asynchronous phases.
     */
    private Activity activity;
    /**
     * Read only by register(), which runs after the token phase, so the value from the latest
     * beginStartup call is the one that applies.
     */
    private boolean forceRegister;

    /**
     * Synchronized lazy creation, so two threads calling at once cannot make two instances.
     */
    public static synchronized StartupManager getInstance() {
        if (instance == null) {
            instance = new StartupManager();
        }
        return instance;
    }

    /**
     * @param forceRegister         register with the alerts server even when already registered
     * @param skipPermissionRequest leave location access unasked when it is missing (else the
     *                              activity asks; its onRequestPermissionsResult goes to GPSManager)
     */
    public void beginStartup(Activity activity, boolean forceRegister, boolean skipPermissionRequest) {
        this.activity = activity;
        this.forceRegister = forceRegister;
        Context context = activity.getApplicationContext();

        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo network = cm == null ? null : cm.getActiveNetworkInfo();
        // With no connectivity manager or no active connected network, the device counts as
        // offline: only noInternetFound is called, and no later phase, including startupComplete,
        // runs.
        if (network == null || !network.isConnected()) {
            Logger.iLog(kLogTag, "No internet", context);
            if (delegate != null) delegate.noInternetFound();
            return;
        }
        if (delegate != null) delegate.checkInternetComplete();

        // Initialization happens only when no application context is set yet, so an app that
        // already called initialize keeps what it set up.
        if (ApplicationContextManager.getInstance().getAppContext() == null) {
            BaronForecast.getInstance().initialize(context);
        }
        // Creates the ServerApi singleton if it does not exist yet; the returned value is not
        // used.
        ServerApi.getInstance();
        if (delegate != null) delegate.initComplete();

        // Loads the saved alerts state, with the app's own key and secret taking priority, before
        // the subscription id check below reads it.
        BaronForecast.getInstance().loadServerApi();
        if (!ServerApi.getInstance().hasSubscriptionId()) {
            // The legacy loader runs only when there is no subscription id, and ServerApi is saved
            // only when it returns true.
            if (new LegacyAlertsLoader().load(context)) {
                ServerApi.getInstance().save();
            }
        }
        // The hasLoaded checks keep a repeated startup from loading stores that are already
        // loaded.
        if (!BSFavLocManager.getInstance().hasLoaded()) {
            BSFavLocManager.getInstance().load();
        }
        if (!BSDeviceManager.getInstance().hasLoaded()) {
            BSDeviceManager.getInstance().load();
        }
        if (delegate != null) delegate.loadComplete();

        GPSManager gps = GPSManager.getInstance();
        GPSManager.GPSStatusType status = gps.getLocationStatus();
        Logger.iLog(kLogTag, "Location status: " + status, context);
        // Permission is asked for only when GPSManager reports NO_PERMISSION and the caller allows
        // it. The request is asynchronous, so startup does not wait for the answer.
        if (status == GPSManager.GPSStatusType.NO_PERMISSION && !skipPermissionRequest) {
            ActivityCompat.requestPermissions(activity, new String[]{Manifest.permission.ACCESS_FINE_LOCATION,
                    Manifest.permission.ACCESS_COARSE_LOCATION}, GPSManager.MY_PERMISSION_ACCESS_LOCATION);
        }
        if (delegate != null) delegate.gpsQueryComplete();

        // The stored device location is read with three false flags, only to check whether the
        // user turned it off.
        BSDeviceLocationModel device = BSDeviceManager.getInstance().getDeviceLocation(false, false, false);
        // Updates start only with location access granted and a device location that is absent or
        // user-enabled. A RuntimeException from starting them is logged, and the phase still
        // completes.
        if (gps.checkLocationAccess() && (device == null || device.getUserEnabled())) {
            try {
                gps.startRequestedLocationUpdates(true);
            } catch (RuntimeException e) {
                Logger.eLog(kLogTag, "Location updates unavailable: " + e, context);
            }
        }
        if (delegate != null) delegate.gpsStartComplete();

        mergeLocations();
    }

    /**
     * A null throwable logs an empty reason instead of failing on getMessage.
     */
    private void log(String phase, Throwable e) {
        Logger.eLog(kLogTag, phase + " failed: " + (e == null ? "" : e.getMessage()), activity);
    }

    /** Takes the server's location ids for the saved locations it knows (by id or label). */
    private void mergeLocations() {
        // An unregistered device has no server locations to merge, so this phase ends at once.
        if (!ServerApi.getInstance().isRegistered()) {
            if (delegate != null) delegate.mergeLocationsComplete();
            fetchToken();
            return;
        }
        ServerApi.getInstance().retrieveLocations(new PostCompletionHandler() {
            @Override
            public void onSuccess(JSONObject response) {
                JSONArray server = response.optJSONArray("locations");
                BSFavLocManager fav = BSFavLocManager.getInstance();
                // Each server entry is matched to a saved location by location_id first, then by
                // label. A match takes the server's id, so a location known only by label becomes
                // linked to it. A missing locations array matches nothing, yet the store is still
                // saved.
                for (int i = 0; server != null && i < server.length(); i++) {
                    JSONObject entry = server.optJSONObject(i);
                    BSLocationModel local = fav.getLocationForId(entry.optString("location_id"));
                    if (local == null) {
                        local = fav.getLocationForName(entry.optString("label"));
                    }
                    if (local != null) {
                        local.setUuid(entry.optString("location_id"));
                    }
                }
                fav.save();
                if (delegate != null) delegate.mergeLocationsComplete();
                fetchToken();
            }

            @Override
            public void onFailure(Throwable exception) {
                log("Location merge", exception);
                if (delegate != null) delegate.mergeLocationsComplete();
                fetchToken();
            }
        });
    }

    /** The push token from Firebase (not to be had without Google Play services). */
    private void fetchToken() {
        // Both outcomes share this handler: a failure is logged and then runs onSuccess, so
        // register follows whether or not a token was obtained.
        CompletionHandler next = new CompletionHandler() {
            @Override
            public void onSuccess() {
                if (delegate != null) delegate.fmComplete();
                register();
            }

            @Override
            public void onFailure(Throwable exception) {
                log("Push token", exception);
                onSuccess();
            }
        };
        // A RuntimeException thrown synchronously by the token request goes into the same failure
        // path as an asynchronous one.
        try {
            ServerApi.getInstance().generateDeviceToken(next);
        } catch (RuntimeException e) {
            next.onFailure(e);
        }
    }

    private void register() {
        ServerApi api = ServerApi.getInstance();
        // Registration is skipped when alerts are not in use, or when the device is already
        // registered and forceRegister is false. For example, a registered device with
        // forceRegister true registers again.
        if (!api.usingAlerts() || (api.isRegistered() && !forceRegister)) {
            if (delegate != null) delegate.registerComplete();
            enableAlerts();
            return;
        }
        api.register(new CompletionHandler() {
            @Override
            public void onSuccess() {
                if (delegate != null) delegate.registerComplete();
                enableAlerts();
            }

            @Override
            public void onFailure(Throwable exception) {
                // A failed registration still moves on; enableAlerts then finds the device
                // unregistered and passes straight through.
                log("Register", exception);
                if (delegate != null) delegate.registerComplete();
                enableAlerts();
            }
        });
    }

    /** Activates the subscriber and installs the saved locations, once. */
    private void enableAlerts() {
        ServerApi api = ServerApi.getInstance();
        // There is nothing to do when the device is unregistered or alerts are already active, so
        // a repeated startup does not install the locations again.
        if (!api.isRegistered() || api.isAlertsActive()) {
            if (delegate != null) delegate.enableAlertsComplete();
            fetchSubscriptions();
            return;
        }
        // BaronForecast.enableAlerts registers if needed, activates, reinstalls every saved
        // location and saves them; a failure at any step arrives here.
        BaronForecast.getInstance().enableAlerts(new CompletionHandler() {
            @Override
            public void onSuccess() {
                if (delegate != null) delegate.enableAlertsComplete();
                fetchSubscriptions();
            }

            @Override
            public void onFailure(Throwable exception) {
                log("Enable alerts", exception);
                if (delegate != null) delegate.enableAlertsComplete();
                fetchSubscriptions();
            }
        });
    }

    private void fetchSubscriptions() {
        // Types are fetched only for an active subscriber; otherwise BaronForecast keeps whatever
        // types it held before, possibly none.
        if (!ServerApi.getInstance().isAlertsActive()) {
            if (delegate != null) delegate.fetchSubscriptionsComplete();
            updateSubscriptions();
            return;
        }
        ServerApi.getInstance().getSubscriptionTypes(new PostCompletionHandler() {
            @Override
            public void onSuccess(JSONObject response) {
                List<String> types = new ArrayList<>();
                JSONArray array = response.optJSONArray("alert_types");
                // Each alert_types entry adds its code. For example, entries with codes A and B
                // store [A, B], which getAlertTypes later returns as copies.
                for (int i = 0; array != null && i < array.length(); i++) {
                    types.add(array.optJSONObject(i).optString("code"));
                }
                BaronForecast.getInstance().setAlertTypes(types);
                if (delegate != null) delegate.fetchSubscriptionsComplete();
                updateSubscriptions();
            }

            @Override
            public void onFailure(Throwable exception) {
                log("Fetch subscriptions", exception);
                if (delegate != null) delegate.fetchSubscriptionsComplete();
                updateSubscriptions();
            }
        });
    }

    /** Subscribes every saved location that has no subscriptions yet to all alert types. */
    private void updateSubscriptions() {
        List<BSLocationModel> pending = new ArrayList<>();
        List<String> types = BaronForecast.getInstance().getAlertTypes();
        // Only locations with an empty subscription list get every type, so lists already set are
        // kept. With alerts inactive or no types known, pending stays empty and the phase ends
        // after a save.
        if (ServerApi.getInstance().isAlertsActive() && !types.isEmpty()) {
            for (BSLocationModel loc : BSFavLocManager.getInstance().getLocations()) {
                if (loc.getSubscriptions().isEmpty()) {
                    loc.setSubscriptions(types);
                    pending.add(loc);
                }
            }
        }
        updateNext(pending);
    }

    /**
     * Updates go one at a time: each reply, success or failure, recurses with the shortened list,
     * so requests never overlap and the save runs after the last one.
     */
    private void updateNext(final List<BSLocationModel> pending) {
        if (pending.isEmpty()) {
            // The save persists the subscription lists that were set for the pending locations,
            // and reset for any whose update failed.
            BSFavLocManager.getInstance().save();
            if (delegate != null) delegate.updateSubscriptionsComplete();
            fetchWeather();
            return;
        }
        final BSLocationModel loc = pending.remove(0);
        ServerApi.getInstance().updateSubscriptions(loc, new PostCompletionHandler() {
            @Override
            public void onSuccess(JSONObject response) {
                updateNext(pending);
            }

            @Override
            public void onFailure(Throwable exception) {
                log("Update subscriptions", exception);
                // A failed location's list goes back to empty, so the next startup's
                // updateSubscriptions picks it up again.
                loc.setSubscriptions(new ArrayList<String>());
                updateNext(pending);
            }
        });
    }

    /** Refreshes the weather of every location, device location first. */
    private void fetchWeather() {
        // Includes the device location at index 0 when it is valid and user-enabled.
        final List<BSLocationModel> all = new BSLocationManager().getOrderedLocationList(true);
        if (all.isEmpty()) {
            finish();
            return;
        }
        // A one-element array is the mutable counter the callbacks share. For example, three
        // locations count down 3, 2, 1, 0, and finish runs in whichever reply reaches 0, whatever
        // order the replies arrive in.
        final int[] left = {all.size()};
        for (BSLocationModel loc : all) {
            loc.refreshWeatherData(false, new CompletionHandler() {
                @Override
                public void onSuccess() {
                    if (--left[0] == 0) finish();
                }

                @Override
                public void onFailure(Throwable exception) {
                    log("Weather fetch", exception);
                    // Failures count down like successes, so one failing location cannot stall
                    // startup.
                    onSuccess();
                }
            });
        }
    }

    /**
     * Reached from an empty location list or from the last weather reply; both closing delegate
     * calls are made together here.
     */
    private void finish() {
        if (delegate != null) delegate.weatherFetchComplete();
        if (delegate != null) delegate.startupComplete();
    }
}
