/*
 * Stand-in for Google Maps' TileProvider (play-services-maps can't run without the Play services
 * app): the source of an overlay's tiles.
 */
package com.google.android.gms.maps.model;

/**
 * Declares no getTile, unlike Google Maps' TileProvider, which must supply each tile.
 */
public interface TileProvider {
}
