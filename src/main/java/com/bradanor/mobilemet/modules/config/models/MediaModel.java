package com.bradanor.mobilemet.modules.config.models;

import com.bradanor.mobilemet.Util;
import com.google.gson.JsonObject;

/** A configured audio stream and the texts of its player notification. */
public class MediaModel {
    public String url;
    public String notify_title;
    public String notify_subtitle;

    public MediaModel(JsonObject json) {
        url = Util.Json.get_required_string(json, "url");
        notify_title = Util.Json.get_optional_string(json, "notify_title", "");
        notify_subtitle = Util.Json.get_optional_string(json, "notify_subtitle", "");
    }
}
