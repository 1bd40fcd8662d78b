package com.bradanor.mobilemet.modules.config.models.tiles;

import com.bradanor.mobilemet.Util;
import com.bradanor.mobilemet.modules.config.models.FeedModel;
import com.bradanor.mobilemet.utils.config.SybeMexConfig;
import com.google.gson.JsonObject;

/** An articles tile: its feed and the image shown until the newest article's icon loads. */
public class ArticleFeedTileModel extends HomeTile {
    public FeedModel feed;
    public String placeholder_icon;

    public ArticleFeedTileModel(JsonObject json, SybeMexConfig config) {
        super(json);
        feed = config.getFeed(json.get("feed").getAsLong());
        placeholder_icon = Util.Json.get_optional_string(json, "placeholder_icon", null);
    }
}
