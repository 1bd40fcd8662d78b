package com.sybemex.forecastsdk.controllers;

import android.content.Context;
import android.content.SharedPreferences;

import com.bradanor.velocityweather.Core.SDKConfiguration;
import com.bradanor.velocityweather.Core.Units;
import com.google.android.gms.maps.model.LatLng;
import com.sybemex.forecastsdk.R;
import com.sybemex.forecastsdk.interfaces.CompletionHandler;
import com.sybemex.forecastsdk.interfaces.PostCompletionHandler;
import com.sybemex.forecastsdk.models.BSAdInfo;
import com.sybemex.forecastsdk.models.BSAlertsLocationModel;
import com.sybemex.forecastsdk.models.BSLocationModel;
import com.sybemex.forecastsdk.models.BSWeatherModel;
import com.sybemex.forecastsdk.utils.Logger;
import com.sybemex.forecastsdk.utils.Util;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * The SDK's front: set up by the app (context, keys, hosts, look), holds the units setting and
 * is the way in to the alerts service for callers outside the controllers package.
 */
public class BaronForecast {

    private static final String kLogTag = "BaronForecast";
    private static final String PREFS = "com.sybemex.forecastsdk.forecast";

    public enum BSForecastUnits { Imperial, Metric }

    public interface PurgedAccessKeyHandler {
        void purgeAccessKey();
    }

    public interface AlertsViewHandler {
        void showAlertsView();
    }

    /** When set, key errors only reach purgedKeyHandler; the SDK makes no new keys itself. */
    public static boolean disableAccessKeyRegenerate = false;
    public static PurgedAccessKeyHandler purgedKeyHandler;

    public String appName;
    public ArrayList<BSAdInfo> forecastAdKeys;
    public AlertsViewHandler alertsViewHandler;

    private static BaronForecast instance;

    private final List<BaronForecastListener> updateListeners = new ArrayList<>();
    private BSForecastUnits units;
    private String appKey;
    private String alertSharedSecret;
    private String colorScheme = "#1E5A8C";
    private String bucketID;
    private String defaultMapType;
    private String defaultForecastRadarProductCode;
    private String googlePlacesAPIKey;
    private LatLng[] alertLocations;
    private List<String> alertTypes = new ArrayList<>();

    /**
     * Synchronized, so threads racing on the first call still share one instance.
     */
    public static synchronized BaronForecast getInstance() {
        if (instance == null) {
            instance = new BaronForecast();
        }
        return instance;
    }

    public void initialize(Context context) {
        ApplicationContextManager.getInstance().setContext(context);
        // Cleared so that getUnits rereads the saved setting through the new context and passes it
        // to SDKConfiguration.
        units = null;
        getUnits(); // the velocityweather values follow the saved setting from now on
    }

    private SharedPreferences prefs() {
        return ApplicationContextManager.getInstance().getAppContext().getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    }

    // ---- set-up

    public void setAppKey(String appKey) {
        this.appKey = appKey;
        ServerApi.getInstance().setAppKey(appKey);
    }

    public void setAlertSharedSecret(String secret) {
        this.alertSharedSecret = secret;
        ServerApi.getInstance().setSharedSecret(secret);
    }

    /** The key pair that signs the weather requests. */
    public void setForecastKeys(String accessKey, String accessKeySecret) {
        ServerApi.getInstance().setVelocityKeys(accessKey, accessKeySecret);
    }

    /** Loads the saved alerts state; the app's own keys win over saved ones. */
    void loadServerApi() {
        ServerApi api = ServerApi.getInstance();
        // The app's keys are put back after load, so a key set by the app in this process is the
        // one requests use, not a saved one.
        api.load();
        if (appKey != null) {
            api.setAppKey(appKey);
        }
        if (alertSharedSecret != null) {
            api.setSharedSecret(alertSharedSecret);
        }
    }

    /**
     * The alerts state, loaded from its saved copy when no key is held (a screen reached without
     * the startup, or a new process that did not run it).
     */
    private ServerApi loadedServerApi() {
        // Keyed on the shared access key alone: once a key is held, nothing is reloaded here.
        if (!ServerApi.getInstance().hasSharedAccessKey()) {
            loadServerApi();
        }
        return ServerApi.getInstance();
    }

    /** Takes the server hosts from the string resources and hands them to the SDK's requests. */
    public void setVelocitySDKUrls() {
        // Reads string resources through the application context, so initialize must have run
        // first.
        Context c = ApplicationContextManager.getInstance().getAppContext();
        String api = Util.serverUrl(c.getString(R.string.bs_velocity_api_url));
        String alerts = Util.serverUrl(c.getString(R.string.bs_alerts_api_url));
        ServerApi.getInstance().setUrls(api, alerts);
        // The same API host goes to ServerApi and BSWeatherModel, so the two send weather requests
        // to one place.
        BSWeatherModel.setApiUrl(api);
    }

    public String getColorScheme() {
        return colorScheme;
    }

    public void setColorScheme(String colorScheme) {
        this.colorScheme = colorScheme;
    }

    public void setBucketID(String bucketID) {
        this.bucketID = bucketID;
    }

    public String getDefaultMapType() {
        return defaultMapType;
    }

    public void setDefaultMapType(String defaultMapType) {
        this.defaultMapType = defaultMapType;
    }

    public String getDefaultForecastRadarProductCode() {
        return defaultForecastRadarProductCode;
    }

    public void setDefaultForecastRadarProductCode(String code) {
        this.defaultForecastRadarProductCode = code;
    }

    public void setGooglePlacesAPIKey(String key) {
        this.googlePlacesAPIKey = key;
    }

    // ---- units

    public BSForecastUnits getUnits() {
        if (units == null) {
            // Imperial when nothing is saved. valueOf throws IllegalArgumentException if the
            // stored text is not a constant name.
            units = BSForecastUnits.valueOf(prefs().getString("units", BSForecastUnits.Imperial.name()));
            SDKConfiguration.setMetric(units == BSForecastUnits.Metric);
        }
        return units;
    }

    /** Saves the setting and tells every listener when it changes. */
    public void setUnits(BSForecastUnits newUnits) {
        // Compared against the loaded setting, so on a first call the saved value is read before
        // deciding. If they are equal, nothing is saved and no listener is told.
        if (newUnits == getUnits()) {
            return;
        }
        units = newUnits;
        SDKConfiguration.setMetric(newUnits == BSForecastUnits.Metric);
        // apply() writes in the background; the field and SDKConfiguration already hold the new
        // value before it lands.
        prefs().edit().putString("units", newUnits.name()).apply();
        // Iterates over a copy, so a listener may add or remove listeners inside unitsUpdated
        // without a ConcurrentModificationException.
        for (BaronForecastListener listener : new ArrayList<>(updateListeners)) {
            listener.unitsUpdated();
        }
    }

    public Units getTemperatureUnits() {
        // Metric gives Celsius; Imperial gives Fahrenheit.
        return getUnits() == BSForecastUnits.Metric ? Units.Celsius : Units.Fahrenheit;
    }

    public void addUpdateListener(BaronForecastListener listener) {
        // A listener is held once however often it is added, so it hears each change once. It
        // stays held until removeUpdateListener.
        if (!updateListeners.contains(listener)) {
            updateListeners.add(listener);
        }
    }

    public void removeUpdateListener(BaronForecastListener listener) {
        updateListeners.remove(listener);
    }

    // ---- places

    /** Places by name, or by postal code when the query is all digits. */
    public void searchLocations(String query, PostCompletionHandler complete) {
        loadedServerApi().searchLocations(query, complete);
    }

    // ---- alerts

    public boolean isBaronAlertsActive() {
        return ServerApi.getInstance().isAlertsActive();
    }

    public String getDeviceToken() {
        return ServerApi.getInstance().getDeviceToken();
    }

    public String getSubscriptionID() {
        return ServerApi.getInstance().getSubscriptionId();
    }

    public void setDeviceToken(String token) {
        ServerApi.getInstance().setDeviceToken(token);
        // Saved at once, so the token is kept across processes.
        ServerApi.getInstance().save();
    }

    /** Tells the alerts server that this device is alive, with its current push token. */
    public void ping() {
        HashMap<String, Object> data = new HashMap<>();
        data.put("delivery_token", getDeviceToken());
        data.put("delivery_type", "GCM");
        ServerApi.getInstance().ping(data);
    }

    /** Moves the subscriber to a new access key pair on the server, then keeps it. */
    public void updateAccessKeys(String accessKey, String accessKeySecret, CompletionHandler complete) {
        ServerApi.getInstance().updateAccessKeys(accessKey, accessKeySecret, complete);
    }

    /** Keeps a new access key pair without telling the server (alerts not active). */
    public void setAlertKeys(String accessKey, String accessKeySecret) {
        ServerApi api = ServerApi.getInstance();
        api.setSharedAccessKey(accessKey);
        api.setSharedAccessKeySecret(accessKeySecret);
        api.save();
    }

    /** Registers the device unless it is already, activates it and installs every saved location. */
    public void enableAlerts(final CompletionHandler complete) {
        final ServerApi api = ServerApi.getInstance();
        CompletionHandler registered = new CompletionHandler() {
            @Override
            public void onSuccess() {
                api.activate(new PostCompletionHandler() {
                    @Override
                    public void onSuccess(JSONObject response) {
                        // Reached only after both registration and activation succeed. The first
                        // failure along the chain goes to complete and stops the later steps.
                        api.reinstallAllLocations(BSFavLocManager.getInstance().getLocations(), new CompletionHandler() {
                            @Override
                            public void onSuccess() {
                                // Saved only when the install succeeds; on failure nothing is
                                // saved here.
                                BSFavLocManager.getInstance().save();
                                complete.onSuccess();
                            }

                            @Override
                            public void onFailure(Throwable exception) {
                                complete.onFailure(exception);
                            }
                        });
                    }

                    @Override
                    public void onFailure(Throwable exception) {
                        complete.onFailure(exception);
                    }
                });
            }

            @Override
            public void onFailure(Throwable exception) {
                complete.onFailure(exception);
            }
        };
        // Already registered: registration is skipped and the chain goes straight to activation.
        if (api.isRegistered()) {
            registered.onSuccess();
        } else {
            api.register(registered);
        }
    }

    public void initLocation(BSAlertsLocationModel location, PostCompletionHandler complete) {
        ServerApi.getInstance().initLocation(location, complete);
    }

    public void getSubscriptionTypes(PostCompletionHandler complete) {
        ServerApi.getInstance().getSubscriptionTypes(complete);
    }

    public void getSubscriptions(BSAlertsLocationModel location, PostCompletionHandler complete) {
        ServerApi.getInstance().getSubscriptions(location, complete);
    }

    public void updateSubscriptions(BSAlertsLocationModel location, PostCompletionHandler complete) {
        ServerApi.getInstance().updateSubscriptions(location, complete);
    }

    /** The places whose alerts are asked for (from a push or the widget); null means all. */
    public void setAlertLocations(LatLng[] locations) {
        this.alertLocations = locations;
    }

    public LatLng[] getAlertLocations() {
        return alertLocations;
    }

    /**
     * The subscriber's notices; when alert locations are set, only those of the saved locations
     * at these places.
     */
    public void retrieveAlerts(final PostCompletionHandler complete) {
        loadedServerApi().retrieveAlerts(new PostCompletionHandler() {
            @Override
            public void onSuccess(JSONObject response) {
                // With no alert locations set, every notice passes through unchanged.
                if (alertLocations == null) {
                    complete.onSuccess(response);
                    return;
                }
                List<String> ids = new ArrayList<>();
                List<BSLocationModel> all = BSFavLocManager.getInstance().getLocations();
                // The device location is matched too, so its notices are kept when its coordinate
                // is asked for.
                BSLocationModel device = BSDeviceManager.getInstance().getValidAndUserEnabledDeviceLocation();
                if (device != null) {
                    all.add(device);
                }
                for (LatLng place : alertLocations) {
                    for (BSLocationModel loc : all) {
                        // LatLng equality is exact, so a place matches only a location at exactly
                        // that coordinate. A place shared by several locations keeps the notices
                        // of all of them.
                        if (loc.getCoordinate().equals(place)) {
                            ids.add(loc.getUuid());
                        }
                    }
                }
                try {
                    JSONArray notices = response.optJSONArray("notices");
                    JSONArray kept = new JSONArray();
                    // A missing notices array leaves kept empty, so the response then carries no
                    // notices.
                    for (int i = 0; notices != null && i < notices.length(); i++) {
                        JSONObject notice = notices.getJSONObject(i);
                        if (ids.contains(notice.optString("location_id"))) {
                            kept.put(notice);
                        }
                    }
                    response.put("notices", kept);
                } catch (JSONException e) {
                    Logger.eLog(kLogTag, "Alert notices unreadable: " + e.getMessage(), null);
                }
                // Reached on success and after a logged JSON error alike, so complete always hears
                // back.
                complete.onSuccess(response);
            }

            @Override
            public void onFailure(Throwable exception) {
                complete.onFailure(exception);
            }
        });
    }

    /** The alert type codes the server offers (fetched at startup). */
    public List<String> getAlertTypes() {
        // A copy, so callers cannot change the held list.
        return new ArrayList<>(alertTypes);
    }

    void setAlertTypes(List<String> types) {
        // Copied, so later changes to the caller's list do not reach here. Passing null throws
        // NullPointerException.
        alertTypes = new ArrayList<>(types);
    }
}
