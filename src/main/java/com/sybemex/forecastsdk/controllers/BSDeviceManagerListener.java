package com.sybemex.forecastsdk.controllers;

import com.sybemex.forecastsdk.models.BSDeviceLocationModel;

/** Changes of the device location: switched on or off, and named by the reverse geocode. */
public class BSDeviceManagerListener {

    /**
     * Empty methods, so a listener overrides only the events it needs.
     */
    protected void currentLocationEnabled(BSDeviceLocationModel deviceLocation) {
    }

    protected void currentLocationDisabled(BSDeviceLocationModel deviceLocation) {
    }

    protected void currentLocationGeocoded(BSDeviceLocationModel deviceLocation, double accuracy) {
    }
}
