package com.bradanor.mobilemet.modules.config.models.pages;

import com.bradanor.mobilemet.modules.config.models.MediaModel;
import com.bradanor.mobilemet.utils.config.SybeMexConfig;
import com.google.gson.JsonObject;

/** An audio page (PHOTOS): the stream it plays. */
public class MediaPageModel extends PageModel {
    public MediaModel media;

    public MediaPageModel(JsonObject json, SybeMexConfig config) {
        super(json, config);
        media = new MediaModel(json.getAsJsonObject("media"));
    }
}
