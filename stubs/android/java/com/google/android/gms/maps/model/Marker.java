/*
 * Stand-in for Google Maps' Marker (play-services-maps can't run without the Play services app):
 * a marker the stand-in GoogleMap keeps; nothing is drawn.
 */
package com.google.android.gms.maps.model;

import java.util.List;

public final class Marker {

    private final List<Marker> owner;
    private final MarkerOptions options;

    /** Stand-in only: made by GoogleMap.addMarker, which keeps it in the owner list. */
    public Marker(List<Marker> owner, MarkerOptions options) {
        this.owner = owner;
        this.options = options;
    }

    public LatLng getPosition() {
        return options.getPosition();
    }

    public float getRotation() {
        return options.getRotation();
    }

    public float getZIndex() {
        return options.getZIndex();
    }

    public void remove() {
        owner.remove(this);
    }

    /** Stand-in only: the options the marker was added with (icon, anchor, ...). */
    public MarkerOptions getOptions() {
        return options;
    }
}
