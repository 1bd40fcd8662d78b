package com.bradanor.mobilemet.modules.config.models.pages;

import com.bradanor.mobilemet.modules.config.models.tiles.HomeTile;
import com.bradanor.mobilemet.utils.config.SybeMexConfig;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.List;

/** The home page (TILES): its tiles in order. */
public class HomePageModel extends PageModel {
    public List<HomeTile> tiles = new ArrayList<>();

    public HomePageModel(JsonObject json, SybeMexConfig config) {
        super(json, config);
        if (json.has("tiles")) {
            for (JsonElement tile : json.getAsJsonArray("tiles")) {
                tiles.add(HomeTile.read(tile.getAsJsonObject(), config));
            }
        }
    }
}
