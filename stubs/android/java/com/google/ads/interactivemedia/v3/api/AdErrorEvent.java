/* Stand-in for the IMA SDK's AdErrorEvent: an ad request that failed, and its listener. */
package com.google.ads.interactivemedia.v3.api;

public class AdErrorEvent {
    private final AdError error;

    AdErrorEvent(AdError error) {
        this.error = error;
    }

    public AdError getError() {
        return error;
    }

    public interface AdErrorListener {
        void onAdError(AdErrorEvent adErrorEvent);
    }
}
