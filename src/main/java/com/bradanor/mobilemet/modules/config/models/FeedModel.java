package com.bradanor.mobilemet.modules.config.models;

import com.bradanor.mobilemet.Util;
import com.google.gson.JsonObject;

/** A configured news feed; _id is its row in FeedProvider's feeds table. */
public class FeedModel {
    public long _id;
    public String url;
    public String title;

    public FeedModel(JsonObject json) {
        _id = Util.Json.get_optional_int(json, "id", 0);
        url = Util.Json.get_required_string(json, "url");
        title = Util.Json.get_optional_string(json, "title", "");
    }
}
