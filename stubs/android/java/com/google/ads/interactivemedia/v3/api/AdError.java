/* Stand-in for the IMA SDK's AdError: why an ad request failed. */
package com.google.ads.interactivemedia.v3.api;

public class AdError extends Exception {
    /**
     * Only a message, while the SDK's error also has a type and a code.
     */
    public AdError(String message) {
        super(message);
    }
}
