package com.bradanor.mobilemet.modules.config.models.tiles;

import android.graphics.Bitmap;

import com.bradanor.mobilemet.Util;
import com.bradanor.mobilemet.modules.config.models.FeedModel;
import com.bradanor.mobilemet.utils.config.SybeMexConfig;
import com.google.gson.JsonObject;

/** A news tile: its feed and the image shown until the newest article's icon loads. */
public class FeedTileModel extends HomeTile {
    public FeedModel feed;
    public String placeholder_icon;
    public Bitmap bitmap;

    public FeedTileModel(JsonObject json, SybeMexConfig config) {
        super(json);
        feed = config.getFeed(json.get("feed").getAsLong());
        placeholder_icon = Util.Json.get_optional_string(json, "placeholder_icon", null);
    }
}
