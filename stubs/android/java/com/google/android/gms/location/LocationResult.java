/*
 * Stand-in for Play services' LocationResult (play-services-location can't run without the Play
 * services app): one fix of the platform's location service.
 */
package com.google.android.gms.location;

import android.location.Location;

public final class LocationResult {

    private final Location location;

    LocationResult(Location location) {
        this.location = location;
    }

    public Location getLastLocation() {
        return location;
    }
}
