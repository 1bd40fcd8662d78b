package com.sybemex.forecastsdk.controllers;

import android.location.Location;

/** GPSManager's events: fixes, and location services allowed, refused, started, stopped. */
public interface GPSManagerListener {
    /**
     * A new fix; the other four report location service changes.
     */
    void locationUpdatedWith(Location location);
    void servicesAuthorized();
    void servicesDenied();
    void servicesStarted();
    void servicesStopped();
}
