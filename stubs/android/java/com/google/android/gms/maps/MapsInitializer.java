/*
 * Stand-in for Google Maps' MapsInitializer (play-services-maps can't run without the Play
 * services app). Written only as far as the callers need: initialize reports success.
 */
package com.google.android.gms.maps;

import android.content.Context;

import com.google.android.gms.common.ConnectionResult;

public final class MapsInitializer {
    private MapsInitializer() {
    }

    public static synchronized int initialize(Context context) {
        return ConnectionResult.SUCCESS;
    }
}
