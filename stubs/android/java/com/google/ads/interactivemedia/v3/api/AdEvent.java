/* Stand-in for the IMA SDK's AdEvent: the ad events the app handles, and their listener. */
package com.google.ads.interactivemedia.v3.api;

public class AdEvent {
    public enum AdEventType {
        /**
         * Only four of the SDK's types, so STARTED, PAUSED and the rest never arrive.
         */
        LOADED, CONTENT_PAUSE_REQUESTED, CONTENT_RESUME_REQUESTED, ALL_ADS_COMPLETED
    }

    private final AdEventType type;

    AdEvent(AdEventType type) {
        this.type = type;
    }

    public AdEventType getType() {
        return type;
    }

    public interface AdEventListener {
        void onAdEvent(AdEvent adEvent);
    }
}
