/*
 * Callbacks about saved locations, each with an empty default body, so a subclass overrides only
 * the events it needs; the two protected ones are callable only from subclasses and this package.
 */
package com.sybemex.forecastsdk.controllers;

import com.sybemex.forecastsdk.models.BSLocationModel;

/** Changes of the saved locations. */
public abstract class BSFavLocManagerListener {

    protected void locationAdded(BSLocationModel location) {
    }

    protected void locationDeleted(String uuid) {
    }

    public void alertTappedForLocation(BSLocationModel location) {
    }

    public void selectedLocationChanged(BSLocationModel location) {
    }
}
