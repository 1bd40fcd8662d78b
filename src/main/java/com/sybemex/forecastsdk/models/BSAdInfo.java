package com.sybemex.forecastsdk.models;

/** An ad unit shown in the SDK's screens, with its kind ("square" or "banner"). */
public class BSAdInfo {

    /**
     * Holds the ad unit id passed to the constructor under the network key name.
     */
    private final String adNetworkKey;
    private final String type;

    public BSAdInfo(String adUnitId, String type) {
        this.adNetworkKey = adUnitId;
        this.type = type;
    }

    public String getAdNetworkKey() {
        return adNetworkKey;
    }

    public String getType() {
        return type;
    }
}
