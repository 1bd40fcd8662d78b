/*
 * Supplies web connector credentials once a key reset has happened. Each getAuth call reads the
 * key pair stored for the host and keystore key. When a pair exists, it re-pushes the forecast
 * keys, logs the access key, sets the pair as BaronForecast alert keys and returns it as an Auth.
 * With no stored pair it returns null and leaves BaronForecast alone.
 */
package com.bradanor.mobilemet.modules.application;

import android.util.Pair;

import com.bradanor.webapi.BaronWebConnector;
import com.sybemex.forecastsdk.controllers.BaronForecast;
import com.sybemex.forecastsdk.utils.Logger;

class KeyRefreshAuthStore implements BaronWebConnector.AuthStore {
    final SybeMexApplication application;
    final String hostName;
    final String keystoreKey;
    KeyRefreshAuthStore(SybeMexApplication application, String hostName, String keystoreKey) {
        this.application = application;
        this.hostName = hostName;
        this.keystoreKey = keystoreKey;
    }
    @Override
    public BaronWebConnector.Auth getAuth() {
        Pair<String, String> keys = this.application.getPrefsDatabase().getAuth(hostName, keystoreKey);

        if (keys != null) {
            this.application.refreshForecastKeys();
            Logger.eLog("Startup::App", "refreshWebApiForNewAuthKeys: ACCESS KEY UPDATED: " + keys.first, application.getApplicationContext());
            BaronForecast.getInstance().setAlertKeys(keys.first, keys.second);
            return new BaronWebConnector.Auth(keys.first, keys.second);
        }
        return null;
    }
}
