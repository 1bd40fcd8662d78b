package com.bradanor.mobilemet.modules.config.models.tiles;

import com.bradanor.mobilemet.Util;
import com.bradanor.mobilemet.utils.config.SybeMexConfig;
import com.google.gson.JsonObject;
import com.sybemex.forecastsdk.models.BSAdInfo;

/** An ad tile: its ad and the ad size ("ad_size": standard, double or full). */
public class AdTileModel extends HomeTile {
    public enum AdTileSize { FULL, STANDARD, DOUBLE }

    public AdTileSize adSize;
    public BSAdInfo ad;

    public AdTileModel(JsonObject json) {
        super(json);
        adSize = Util.Json.get_required_ad_size(json, "ad_size");
        ad = SybeMexConfig.readAd(json.getAsJsonObject("ad"));
    }
}
