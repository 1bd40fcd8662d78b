/*
 * Stand-in for Google Maps' UrlTileProvider (play-services-maps can't run without the Play
 * services app): names the URL of each tile; the stand-in map fetches none.
 */
package com.google.android.gms.maps.model;

import java.net.URL;

public abstract class UrlTileProvider implements TileProvider {

    /**
     * Width and height are dropped here, unlike Google Maps, where they give each tile's size.
     */
    public UrlTileProvider(int width, int height) {
    }

    public abstract URL getTileUrl(int x, int y, int zoom);
}
