/*
 * Supplies web connector credentials straight from the prefs database: getAuth wraps the key pair
 * stored for the host and keystore key in an Auth, or returns null when none is stored, with no
 * other side effects.
 */
package com.bradanor.mobilemet.modules.application;

import android.util.Pair;

import com.bradanor.webapi.BaronWebConnector;

class PrefsAuthStore implements BaronWebConnector.AuthStore {
    final SybeMexApplication application;
    final String hostName;
    final String keystoreKey;
    PrefsAuthStore(SybeMexApplication application, String hostName, String keystoreKey) {
        this.application = application;
        this.hostName = hostName;
        this.keystoreKey = keystoreKey;
    }
    @Override
    public BaronWebConnector.Auth getAuth() {
        Pair<String, String> keys = this.application.getPrefsDatabase().getAuth(hostName, keystoreKey);
        if (keys != null) {
            return new BaronWebConnector.Auth(keys.first, keys.second);
        }
        return null;
    }
}
