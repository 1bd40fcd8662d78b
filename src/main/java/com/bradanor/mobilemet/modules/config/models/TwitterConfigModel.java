package com.bradanor.mobilemet.modules.config.models;

import android.graphics.Color;

import com.bradanor.mobilemet.Util;
import com.google.gson.JsonObject;

/** A configured twitter timeline: its URL and the page colour behind it. */
public class TwitterConfigModel {
    public String url;
    public int backcolor;

    public TwitterConfigModel(JsonObject json) {
        url = Util.Json.get_required_string(json, "url");
        backcolor = Util.Json.get_optional_color(json, "backcolor", Color.WHITE);
    }

    /** The HTML that shows the timeline in a web view of the given size (dp). */
    public String formatContent(int width, int height) {
        return "<html><body style=\"margin:0\"><a class=\"twitter-timeline\" data-width=\"" + width
                + "\" data-height=\"" + height + "\" href=\"" + url + "\">Tweets</a>"
                + "<script async src=\"https://platform.twitter.com/widgets.js\" charset=\"utf-8\"></script></body></html>";
    }
}
