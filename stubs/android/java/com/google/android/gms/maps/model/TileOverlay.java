/*
 * Stand-in for Google Maps' TileOverlay (play-services-maps can't run without the Play services
 * app): an overlay the stand-in GoogleMap keeps; no tiles are drawn.
 */
package com.google.android.gms.maps.model;

public final class TileOverlay {

    private final TileOverlayOptions options;

    /** Stand-in only: made by GoogleMap.addTileOverlay. */
    public TileOverlay(TileOverlayOptions options) {
        this.options = options;
    }

    /** Stand-in only: the options the overlay was added with. */
    public TileOverlayOptions getOptions() {
        return options;
    }
}
