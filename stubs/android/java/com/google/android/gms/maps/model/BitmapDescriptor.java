/*
 * Stand-in for Google Maps' BitmapDescriptor (play-services-maps can't run without the Play
 * services app): keeps a copy of the marker image so it can be read back.
 */
package com.google.android.gms.maps.model;

import android.graphics.Bitmap;

public final class BitmapDescriptor {

    private final Bitmap bitmap;

    BitmapDescriptor(Bitmap bitmap) {
        this.bitmap = bitmap;
    }

    /** Stand-in only: the image this descriptor was made from. */
    public Bitmap getBitmap() {
        return bitmap;
    }
}
