package com.bradanor.mobilemet.modules.config.models.pages;

import com.bradanor.mobilemet.Util;
import com.bradanor.mobilemet.modules.application.controllers.TabController;
import com.bradanor.mobilemet.modules.config.models.FeedModel;
import com.bradanor.mobilemet.modules.home.interfaces.NavTab;
import com.bradanor.mobilemet.utils.config.SybeMexConfig;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.sybemex.forecastsdk.models.BSAdInfo;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * One configured page of the menu: its title, kind (a STD_ name is taken as the kind it stands
 * for), ads and the settings of its kind.
 */
public class PageModel implements NavTab {
    public String title;
    public TabController.TabType type;
    public String url;
    public FeedModel feed;
    public List<BSAdInfo> ad_list = new ArrayList<>();

    public PageModel(JsonObject json, SybeMexConfig config) {
        title = Util.Json.get_required_string(json, "title");
        type = TabController.TabType.valueOf(Util.Json.get_required_string(json, "type").toUpperCase(Locale.US)).getPageType();
        url = Util.Json.get_optional_string(json, "url", null);
        if (json.has("feed")) {
            feed = config.getFeed(json.get("feed").getAsLong());
        }
        if (json.has("ads")) {
            for (JsonElement ad : json.getAsJsonArray("ads")) {
                ad_list.add(SybeMexConfig.readAd(ad.getAsJsonObject()));
            }
        }
    }

    @Override
    public String getMenuTitle() {
        return title;
    }

    @Override
    public TabController.TabType getType() {
        return type;
    }
}
