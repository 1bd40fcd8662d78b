package com.bradanor.mobilemet.modules.config.models.pages;

import com.bradanor.mobilemet.Util;
import com.bradanor.mobilemet.modules.config.models.TwitterConfigModel;
import com.bradanor.mobilemet.utils.config.SybeMexConfig;
import com.google.gson.JsonObject;

/** A twitter page: the configured timeline it shows (key "twitter" of the config's twitter map). */
public class TwitterPageModel extends PageModel {
    public TwitterConfigModel twitter;

    public TwitterPageModel(JsonObject json, SybeMexConfig config) {
        super(json, config);
        twitter = config.twitterConfigMap.get(Util.Json.get_required_string(json, "twitter"));
    }
}
