package com.bradanor.android;

import android.util.Base64;

import com.bradanor.webapi.BaronWebConnector;

/** BaronWebConnector on Android: signatures are encoded with android.util.Base64. */
public class AndroidBaronWebConnector extends BaronWebConnector {

    public AndroidBaronWebConnector(AuthStore authStore, String host, String alertHost, String mobileHost, String keystoreHost,
                                    String ugcHost, String keystoreKey, String openSecret, String userAgent, String privateAccessKey) {
        super(authStore, host, alertHost, mobileHost, keystoreHost, ugcHost, keystoreKey, openSecret, userAgent, privateAccessKey);
    }

    @Override
    protected String base64(byte[] data) {
        return Base64.encodeToString(data, Base64.NO_WRAP);
    }
}
