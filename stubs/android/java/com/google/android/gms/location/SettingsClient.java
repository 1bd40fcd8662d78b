/*
 * Stand-in for Play services' SettingsClient (play-services-location can't run without the Play
 * services app): checks the platform's location providers against the requests.
 */
package com.google.android.gms.location;

import android.content.Context;
import android.location.LocationManager;

import com.google.android.gms.common.api.ApiException;
import com.google.android.gms.common.api.CommonStatusCodes;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

public class SettingsClient {

    private final LocationManager manager;

    SettingsClient(Context context) {
        manager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
    }

    /** Fails with RESOLUTION_REQUIRED when every provider of some request is switched off. */
    public Task<Void> checkLocationSettings(LocationSettingsRequest settings) {
        for (LocationRequest request : settings.requests) {
            boolean enabled = false;
            for (String provider : request.providers()) {
                enabled |= manager.isProviderEnabled(provider);
            }
            if (!enabled) {
                // This is a plain ApiException, not Play services' ResolvableApiException, so no
                // settings dialog can follow.
                return Tasks.forException(new ApiException(new Status(CommonStatusCodes.RESOLUTION_REQUIRED, "Location is off")));
            }
        }
        return Tasks.forResult(null);
    }
}
