package com.sybemex.forecastsdk.models;

import android.location.Location;

import java.util.UUID;

/**
 * Root of the SDK's location models: an android Location with an id. The id is local until the
 * alerts server hands out its own location id for it.
 */
public class BaseLocationModel extends Location {

    /**
     * Random at creation, so a location has an id before the server gives one.
     */
    private String uuid = UUID.randomUUID().toString();

    public BaseLocationModel() {
        super("BaronForecast");
    }

    public String getUuid() {
        return uuid;
    }

    public void setUuid(String uuid) {
        this.uuid = uuid;
    }
}
