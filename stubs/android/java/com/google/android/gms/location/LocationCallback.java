/*
 * Stand-in for Play services' LocationCallback (play-services-location can't run without the Play
 * services app): receives the fixes of FusedLocationProviderClient.requestLocationUpdates.
 */
package com.google.android.gms.location;

public abstract class LocationCallback {

    public void onLocationResult(LocationResult result) {
    }

    /** The stand-in reports no availability changes. */
    public void onLocationAvailability(LocationAvailability availability) {
    }
}
