/* Stand-in for the IMA SDK's AdsRequest: the ad tag URL to ask. */
package com.google.ads.interactivemedia.v3.api;

import com.google.ads.interactivemedia.v3.api.player.ContentProgressProvider;

public class AdsRequest {
    String adTagUrl;

    public void setAdTagUrl(String adTagUrl) {
        this.adTagUrl = adTagUrl;
    }

    /** The stand-in plays pre-rolls only, so the content's progress is not asked. */
    public void setContentProgressProvider(ContentProgressProvider provider) {
    }
}
