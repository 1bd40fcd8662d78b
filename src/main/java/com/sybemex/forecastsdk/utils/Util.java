package com.sybemex.forecastsdk.utils;

import android.util.Base64;

import java.net.URI;
import java.util.Locale;

public class Util {

    /**
     * The setting that points every server of the app and the SDK at another base URL, such as
     * a stand-in server on this machine ("http://127.0.0.1:8080"). Unset, URLs stay as given.
     */
    public static final String SERVER_SETTING = "mobilemet.server";

    /** The given URL or host name, moved to the server that the setting names. */
    public static String serverUrl(String url) {
        String server = System.getProperty(SERVER_SETTING);
        // Unset or empty setting, or a null URL, leaves the input unchanged.
        if (server == null || server.isEmpty() || url == null) {
            return url;
        }
        // A bare host gets a scheme so URI parses it as a host, not a path: "host/v1?a=1" becomes
        // server + "/v1?a=1".
        URI uri = URI.create(url.contains("://") ? url : "http://" + url);
        // Scheme, host, port and fragment are dropped; raw path and query stay percent-encoded as
        // given.
        String rest = uri.getRawPath() == null ? "" : uri.getRawPath();
        if (uri.getRawQuery() != null) {
            rest += "?" + uri.getRawQuery();
        }
        // The path already starts with "/", so the setting should not end with one.
        return server + rest;
    }

    /** The device's language as a two-letter code ("en"). */
    public static String getLanguageCodeFromDevice() {
        return Locale.getDefault().getLanguage();
    }

    /** Base64 of the bytes on one line; urlSafe uses '-' and '_' in place of '+' and '/'. */
    public static String base64encode(byte[] data, boolean urlSafe) {
        // NO_WRAP keeps the output on one line; URL_SAFE still pads with '='.
        int flags = Base64.NO_WRAP | (urlSafe ? Base64.URL_SAFE : 0);
        return Base64.encodeToString(data, flags);
    }
}
