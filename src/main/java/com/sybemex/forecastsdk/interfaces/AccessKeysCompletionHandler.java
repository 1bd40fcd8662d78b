/*
 * Callback that receives a shared access key and its secret, or a failure.
 */
package com.sybemex.forecastsdk.interfaces;

public interface AccessKeysCompletionHandler {
    void onSuccess(String sharedAccessKey, String sharedAccessKeySecret);
    void onFailure(Throwable exception);
}
