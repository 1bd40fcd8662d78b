/*
 * Stand-in for Google Maps' BitmapDescriptorFactory (play-services-maps can't run without the
 * Play services app): copies the bitmap, as the real one does, so callers may recycle theirs.
 */
package com.google.android.gms.maps.model;

import android.graphics.Bitmap;

public final class BitmapDescriptorFactory {

    private BitmapDescriptorFactory() {
    }

    public static BitmapDescriptor fromBitmap(Bitmap image) {
        return new BitmapDescriptor(image.copy(Bitmap.Config.ARGB_8888, false));
    }
}
