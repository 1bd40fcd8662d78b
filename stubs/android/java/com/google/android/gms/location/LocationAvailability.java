/*
 * Stand-in for Play services' LocationAvailability (play-services-location can't run without the
 * Play services app): the type of LocationCallback.onLocationAvailability, which the stand-in
 * never calls.
 */
package com.google.android.gms.location;

public final class LocationAvailability {

    private LocationAvailability() {
    }
}
