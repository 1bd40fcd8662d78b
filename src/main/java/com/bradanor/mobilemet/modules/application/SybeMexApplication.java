/*
 * Sets up process-wide services at startup and holds state the rest of the app shares. onCreate
 * applies the analytics opt-out, publishes the static instance, loads the image lookup table and
 * prefs database, and configures the BaronForecast singleton. It then builds the web connector
 * through startWebApi, loads tab and note-bar settings, loads config and registers a connectivity
 * receiver. The connector starts with a PrefsAuthStore. resetAccessKey later regenerates the
 * stored keys and swaps in a KeyRefreshAuthStore, which re-pushes keys to BaronForecast on each
 * credential read. refreshForecastKeys reads baronWebConnector, so it works only after startWebApi
 * has assigned it.
 */
package com.bradanor.mobilemet.modules.application;

import android.app.ActivityManager;
import android.content.Context;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.location.Location;
import android.net.ConnectivityManager;
import android.os.Build;
import android.util.Log;
import android.util.Pair;

import androidx.multidex.MultiDexApplication;

import com.bradanor.android.AndroidBaronWebConnector;
import com.bradanor.mobilemet.Controllers.AnalyticsManager;
import com.bradanor.mobilemet.R;
import com.bradanor.mobilemet.Util;
import com.bradanor.mobilemet.modules.application.controllers.TabController;
import com.bradanor.mobilemet.receivers.ConnectivityChangeReceiver;
import com.bradanor.mobilemet.utils.config.SybeMexConfig;
import com.bradanor.mobilemet.utils.database.MyPrefsDatabase;
import com.bradanor.mobilemet.utils.weather.WeatherImageLookupTable;
import com.bradanor.webapi.BaronWebConnector;
import com.sybemex.forecastsdk.controllers.ApplicationContextManager;
import com.sybemex.forecastsdk.controllers.BSDeviceManager;
import com.sybemex.forecastsdk.controllers.BaronForecast;
import com.sybemex.forecastsdk.interfaces.CompletionHandler;
import com.sybemex.forecastsdk.utils.Logger;
import com.flurry.android.FlurryAgent;
import com.flurry.android.FlurryPerformance;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.stepleaderdigital.reveal.Reveal;

import java.util.List;

public class SybeMexApplication extends MultiDexApplication {

    public static final String 	SETTINGS_SP 											= "settings";
    public static final String  SETTINGS_TEMPERATURE_NOTIFICATION_SP 					= "noteBarPreferences";
    public static final String  SETTINGS_GAD_RDP_FLAG  					                = "gad_rdp";
    public static final String  SETTINGS_GMAP_BUG_FIX_APPLIED_FLAG                      = "google_map_bug_fix_applied";

    /**
     * Reads the stored mode directly for callers without the application instance; 0, also the
     * default when nothing is stored, means enabled, and any other value means disabled.
     */
    public static boolean isTemperatureNotificationEnabled(Context c) {
        SharedPreferences settings = c.getSharedPreferences(SETTINGS_SP, Context.MODE_PRIVATE);
        return (settings.getInt(SETTINGS_TEMPERATURE_NOTIFICATION_SP, 0) == 0);
    }

    /**
     * Assigned in onCreate after the analytics setup, so getInstance returns null before that
     * point.
     */
    private static SybeMexApplication instance;

    MyPrefsDatabase prefsDatabase;
    private BaronWebConnector baronWebConnector;

    public SybeMexConfig config;

    public android.location.Location getDeviceLocation() {
        return BSDeviceManager.getInstance().getValidAndUserEnabledDeviceLocation();
    }

    public enum UpdateRequestSource {SERVICE, LANDING_PAGE, TABHOST, UGC, MAPVIEW}

    public void continueLoading()
    {
        String key = this.getString(R.string.revealApiKey);

        // An empty revealApiKey resource leaves Reveal unstarted.
        if (key != null && key.length() > 0) {
            Reveal rs = Reveal.getInstance();
            rs.setAPIKey(key);
            rs.start(this);
        }
    }

    public static SybeMexApplication getInstance() {
        return instance;
    }

    public boolean startingFromPush = false;
    public boolean startingFromWidget = false;

    private boolean deviceInfoSentFlag = false;
    public void deviceInfoSent() {
        this.deviceInfoSentFlag = true;
    }
    public boolean isDeviceInfoSent() { return this.deviceInfoSentFlag; }

    private boolean checkForUpdatesFlag = true;
    public void setCheckForUpdates(boolean check) { this.checkForUpdatesFlag = check; }
    public boolean getCheckForUpdates() { return this.checkForUpdatesFlag; }

    /**
     * True only while resetAccessKey is generating and pushing new keys.
     */
    private boolean accessKeyUpdating = false;

    /**
     * Cached copy of the mode stored under SETTINGS_TEMPERATURE_NOTIFICATION_SP, loaded in
     * onCreate and written through setNoteBarTempMode; 0 means enabled.
     */
    private int noteBarTempMode = 0;

    private final Util.ProgressBarManager progressBarManager = new Util.ProgressBarManager();
    public Util.ProgressBarManager getProgressBarManager() { return progressBarManager; }

    public interface OnPushNotificationHandler {
        void onPushNotification();
    }
    private OnPushNotificationHandler pushNotificationHandler = null;

    /**
     * Inner lock held while resetAccessKey replaces keys, inside the instance lock that the
     * synchronized method already takes.
     */
    private Object authLock = new Object();

    public TabController tabController = new TabController();


    /**
     * Finds this process's name by matching its pid among the running app processes; only the
     * foreground process builds config, so config stays null in the background process.
     */
    public void loadConfig() {
        int pid = android.os.Process.myPid();
        String processName = "";
        ActivityManager manager = (ActivityManager)this.getSystemService(Context.ACTIVITY_SERVICE);
        List<ActivityManager.RunningAppProcessInfo> processInfoList = manager.getRunningAppProcesses();
        for (ActivityManager.RunningAppProcessInfo processInfo :
                processInfoList) {
            if (processInfo.pid == pid) {
                processName = processInfo.processName;
                break;
            }
        }

        // The suffix after the first ':' names the process, for example "app:bg" gives "bg" and
        // counts as background, while a plain "app" gives "" and counts as foreground.
        int idx = processName.indexOf(':');
        String processPart = idx == -1 ? "" : processName.substring(idx + 1);
        boolean background = (processPart.equals("bg"));

        Logger.iLog("Startup::App", String.format("App created (%s)", background ? "background" : "foreground"), this.getApplicationContext());

        if (!background) {
           config = new SybeMexConfig();
        }

        Logger.iLog("Startup::App", "loadConfig finished", this.getApplicationContext());
    }

    @Override
    public void onCreate() {
        super.onCreate();
        Logger.iLog("Startup::App", "Initializing SybeMexApplication", this.getApplicationContext());


        // The opt-out flag is read before any SDK starts, so Flurry, Firebase and the gad_rdp flag
        // all start from the same value.
        SharedPreferences preferences = this.getSharedPreferences(SETTINGS_SP, Context.MODE_PRIVATE);
        boolean shouldOptOutOfCollection = preferences.getBoolean("SybeMexOptOutOfAnalytics", false);

        new FlurryAgent.Builder()
                .withDataSaleOptOut(shouldOptOutOfCollection)
                .withCaptureUncaughtExceptions(true)
                .withIncludeBackgroundSessionsInMetrics(true)
                .withLogLevel(Log.VERBOSE)
                .withPerformanceMetrics(FlurryPerformance.ALL)
                .build(this, this.getString(R.string.flurryApiKey));

        FirebaseAnalytics.getInstance(this).setAnalyticsCollectionEnabled(!shouldOptOutOfCollection);

        // Mirrors the opt-out into SETTINGS_GAD_RDP_FLAG; apply writes in the background.
        SharedPreferences.Editor editor = preferences.edit();
        editor.putBoolean(SETTINGS_GAD_RDP_FLAG, shouldOptOutOfCollection);
        editor.apply();

        // Must be set before getInstance().startWebApi() below, which would otherwise throw a
        // NullPointerException.
        instance = this;
        ApplicationContextManager.getInstance().setContext(this);

        AnalyticsManager.getInstance().setContext(this);
        AnalyticsManager.getInstance().setupAnalytics();

        // Load the image result lookup table
        WeatherImageLookupTable.load(this.getResources(), this.getPackageName());

        // Created before startWebApi, because the auth stores built there and in resetAccessKey
        // read their keys through getPrefsDatabase.
        prefsDatabase = new MyPrefsDatabase(this);

        // BaronForecast gets its context, app key and shared secret before startWebApi, whose
        // refreshForecastKeys then sets its forecast keys.
        BaronForecast.getInstance().initialize(this.getApplicationContext());
        BaronForecast.getInstance().setAppKey(this.getString(R.string.baronKeystoreKey));
        BaronForecast.getInstance().setAlertSharedSecret(this.getString(R.string.baronKeystoreOpenSecret));
        BaronForecast.getInstance().appName = this.getApplicationContext().getString(R.string.app_name);

        getInstance().startWebApi();

        tabController.load(this);

        prefsDatabase.getOptions();

        SharedPreferences prefs = this.getSharedPreferences(SETTINGS_SP, Context.MODE_PRIVATE);
        // Loads the cached note-bar mode from the same settings file, defaulting to 0, which means
        // enabled.
        this.noteBarTempMode = prefs.getInt(SybeMexApplication.SETTINGS_TEMPERATURE_NOTIFICATION_SP, 0);

        Logger.iLog("Startup::App", "loadOptions finished", this.getApplicationContext());

        // Runs after the web API and options are set up; in the ":bg" process it leaves config
        // null.
        loadConfig();

        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction(ConnectivityManager.CONNECTIVITY_ACTION);
        // Listens for connectivity broadcasts; listeners attach through setConnectionListener.
        registerReceiver(new ConnectivityChangeReceiver(), intentFilter);
    }

    public boolean getUseMetric() {
        return (BaronForecast.getInstance().getUnits() == BaronForecast.BSForecastUnits.Metric);
    }

    /**
     * Updates the cache, then persists with commit, which writes synchronously, unlike the apply
     * used in onCreate.
     */
    public void setNoteBarTempMode(int mode) {
        this.noteBarTempMode = mode;
        SharedPreferences prefs = this.getSharedPreferences(SETTINGS_SP, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putInt(SybeMexApplication.SETTINGS_TEMPERATURE_NOTIFICATION_SP, mode);
        editor.commit();
    }
    /**
     * Same rule as the static variant, but read from the cached field instead of preferences.
     */
    public boolean isTemperatureNotificationEnabled() {
        return this.noteBarTempMode == 0;
    }

    public int getNoteBarTempMode() {
        return this.noteBarTempMode;
    }


    /**
     * Reads host names and keys from string resources and builds the user agent as name/version
     * Android/release manufacturer/model, for example "Name/2.1 Android/13 Maker/Model", with
     * "Unknown" as the version when the package lookup fails.
     */
    public void startWebApi() {
        String keystoreKey = this.getString(R.string.baronKeystoreKey);
        String openSecret = this.getString(R.string.baronKeystoreOpenSecret);

        String host = this.getString(R.string.hostName);
        String alertHost = this.getString(R.string.alertsHostName);
        String mobileHost = this.getString(R.string.mobileHostName);
        String keystoreHost = this.getString(R.string.keystoreHostName);
        String ugcHost = this.getString(R.string.ugcHostName);
        String privateAccess = this.getString(R.string.privateAccessKey);

        StringBuilder userAgentStringBuilder = new StringBuilder();
        userAgentStringBuilder.append(this.getString(R.string.app_name));
        String version;
        try {
            version = getPackageManager().getPackageInfo(getPackageName(), 0).versionName;
        } catch (PackageManager.NameNotFoundException e) {
            version = "Unknown";
        }
        userAgentStringBuilder.append("/"); userAgentStringBuilder.append(version);

        userAgentStringBuilder.append(" Android/"); userAgentStringBuilder.append(Build.VERSION.RELEASE);
        userAgentStringBuilder.append(" "); userAgentStringBuilder.append(Build.MANUFACTURER); userAgentStringBuilder.append("/"); userAgentStringBuilder.append(Build.MODEL);

        String userAgentString = userAgentStringBuilder.toString();

        // The connector starts with PrefsAuthStore; resetAccessKey later swaps in
        // KeyRefreshAuthStore.
        BaronWebConnector.AuthStore authStore = new PrefsAuthStore(this, host, keystoreKey);

        this.baronWebConnector = new AndroidBaronWebConnector(authStore, host, alertHost, mobileHost, keystoreHost, ugcHost, keystoreKey, openSecret, userAgentString, privateAccess);

        // Must follow the assignment above, because refreshForecastKeys reads the private access
        // key secret from the connector.
        refreshForecastKeys();
    }

    /**
     * Pairs the privateAccessKey resource with the connector's secret; it throws a
     * NullPointerException if called before startWebApi assigns baronWebConnector.
     */
    final void refreshForecastKeys() {
        String access = this.getString(R.string.privateAccessKey);
        String secret = this.baronWebConnector.getPrivateAccessKeySecret();
        BaronForecast.getInstance().setForecastKeys(access, secret);
    }

    /**
     * Replaces the stored auth keys only if the caller's key is still the current one. Callers run
     * one at a time, so a second caller reporting the same stale key returns at the first check.
     */
    public synchronized void resetAccessKey(String oldAccessKey) {
        String keystoreKey = this.getString(R.string.baronKeystoreKey);
        String host = this.getString(R.string.hostName);

        // Both oldAccessKey and the stored pair must be non-null here, or the comparison below
        // throws.
        Pair<String, String> oldKeys = this.getPrefsDatabase().getAuth(host, keystoreKey);

        if (!oldAccessKey.equals(oldKeys.first)) {
            return;
        }

        // The key check and the update run under the method's lock, so the flag is never set here.
        if (accessKeyUpdating) {
            return;
        } else {
            synchronized (authLock) {
                accessKeyUpdating = true;

                // generateNewAuthKeys replaces the stored pair, and reading it back gives the keys
                // that every later step sends out.
                this.getPrefsDatabase().generateNewAuthKeys(keystoreKey, host);

                Pair<String, String> newKeys = this.getPrefsDatabase().getAuth(host, keystoreKey);

                // With KeyRefreshAuthStore in place, every later credential read by the connector
                // also re-pushes forecast and alert keys to BaronForecast.
                if (this.baronWebConnector != null) {
                    BaronWebConnector.AuthStore authStore = new KeyRefreshAuthStore(this, host, keystoreKey);
                    this.baronWebConnector.setAuthStore(authStore);
                }

                Logger.eLog("Startup::App", "resetAccessKey: ACCESS KEY UPDATED: " + oldKeys.first + " to " + newKeys.first, this.getApplicationContext());

                // With alerts active, the new keys go through updateAccessKeys, whose handler only
                // logs the result; otherwise they are set as alert keys directly and the forecast
                // keys are refreshed too.
                if (BaronForecast.getInstance().isBaronAlertsActive()) {
                    BaronForecast.getInstance().updateAccessKeys(newKeys.first, newKeys.second, new CompletionHandler() {
                        @Override
                        public void onFailure(Throwable throwable) {
                            Logger.eLog("Startup::App", "Failed at updating notifications lib access keys", SybeMexApplication.this.getApplicationContext());

                        }

                        @Override
                        public void onSuccess() {

                            Logger.eLog("Startup::App", "Succeded at updating notifications lib access keys", SybeMexApplication.this.getApplicationContext());

                        }
                    });
                } else {
                    BaronForecast.getInstance().setAlertKeys(newKeys.first, newKeys.second);
                    refreshForecastKeys();
                }


                // Cleared once the calls above return, even though updateAccessKeys may still be
                // running when alerts are active.
                accessKeyUpdating = false;
            }
        }

    }


    /**
     * Returns true only when a handler was present and was called.
     */
    public boolean notifyPushNotificationHandler() {
        if (this.pushNotificationHandler != null) {
            this.pushNotificationHandler.onPushNotification();
            return true;
        }

        return false;
    }

    /**
     * Writes a static field on ConnectivityChangeReceiver, so the last listener set replaces any
     * earlier one for every receiver.
     */
    public void setConnectionListener(ConnectivityChangeReceiver.ConnectionChangeListener connectionChangeListener) {
        ConnectivityChangeReceiver.connectionReceiverListener = connectionChangeListener;
    }

    public MyPrefsDatabase getPrefsDatabase() { return this.prefsDatabase; }

    public BaronWebConnector getBaronWebConnector() {
        return baronWebConnector;
    }

    /**
     * Persists only the tab controller's state; setNoteBarTempMode already saves the note-bar
     * mode.
     */
    public void saveOptions() {
        this.tabController.save(this);
    }
}
