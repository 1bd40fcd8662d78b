package com.bradanor.mobilemet.modules.config.models.tiles;

import android.graphics.Bitmap;

import com.bradanor.mobilemet.Util;
import com.google.gson.JsonObject;

/** An image tile: its portrait and landscape image names and their bitmaps once loaded. */
public class ImageTileModel extends HomeTile {
    public String image;
    public String landscape_image;
    public Bitmap bitmap;
    public Bitmap landscape_bitmap;

    public ImageTileModel(JsonObject json) {
        super(json);
        image = Util.Json.get_optional_string(json, "image", null);
        landscape_image = Util.Json.get_optional_landscape_string(json, "image", null);
    }
}
