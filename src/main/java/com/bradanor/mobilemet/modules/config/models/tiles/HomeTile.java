package com.bradanor.mobilemet.modules.config.models.tiles;

import com.bradanor.mobilemet.Util;
import com.bradanor.mobilemet.utils.config.SybeMexConfig;
import com.google.gson.JsonObject;

import java.util.Locale;

/**
 * One tile of the home page: its kind, its size in the row, its label, the page it opens
 * (page_index, -1 for none) and the url or twitter timeline of web and twitter tiles.
 */
public class HomeTile {
    public enum Type { ALERTS, RSS, TWITTER, MAP, WEBPAGE, EXTERNAL_WEBPAGE, MEDIA, MASTER_CONDITIONS, STD_ADS, RSSARTICLES, UGC }

    public enum TileSize { FULL, HALF, QUARTER }

    public Type type;
    public TileSize size;
    public String label;
    public int page_index;
    public String url;
    public String twitter;

    public HomeTile(JsonObject json) {
        type = Type.valueOf(Util.Json.get_required_string(json, "type").toUpperCase(Locale.US));
        size = Util.Json.get_optional_size(json);
        label = Util.Json.get_optional_string(json, "label", "");
        page_index = Util.Json.get_optional_int(json, "page_index", -1);
        url = Util.Json.get_optional_string(json, "url", null);
        twitter = Util.Json.get_optional_string(json, "twitter", null);
    }

    /** The tile model of the kind the json names. */
    public static HomeTile read(JsonObject json, SybeMexConfig config) {
        switch (Type.valueOf(Util.Json.get_required_string(json, "type").toUpperCase(Locale.US))) {
            case STD_ADS:
                return new AdTileModel(json);
            case RSS:
                return new FeedTileModel(json, config);
            case RSSARTICLES:
                return new ArticleFeedTileModel(json, config);
            default:
                return new HomeTile(json);
        }
    }

    public Type getType() {
        return type;
    }

    public TileSize getSize() {
        return size;
    }

    public String getLabel() {
        return label;
    }
}
