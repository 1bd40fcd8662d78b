/*
 * Callback for a request that yields a JSON object or fails.
 */
package com.sybemex.forecastsdk.interfaces;

public interface PostCompletionHandler {
    void onSuccess(org.json.JSONObject response);
    void onFailure(Throwable exception);
}
