/*
 * The device's own location starts with no coordinate and always carries the nickname NICK_NAME;
 * it adds a userEnabled flag to the saved JSON.
 */
package com.sybemex.forecastsdk.models;

import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonObject;

/** The device's own location: follows the GPS fixes while the user has it switched on. */
public class BSDeviceLocationModel extends BSLocationModel {

    public static final String NICK_NAME = "Current Location";

    private Boolean userEnabled = true;

    public BSDeviceLocationModel() {
        // No coordinate is set until a fix arrives.
        super(null, null, null, null, null);
        setNickName(NICK_NAME);
    }

    public BSDeviceLocationModel(JsonObject json, JsonDeserializationContext context) {
        super(json, context);
        // A save without userEnabled reads as enabled, and the saved nickname is replaced by
        // NICK_NAME.
        userEnabled = json.has("userEnabled") ? json.get("userEnabled").getAsBoolean() : true;
        setNickName(NICK_NAME);
    }

    @Override
    public JsonObject toJson() {
        JsonObject json = super.toJson();
        json.addProperty("userEnabled", userEnabled);
        return json;
    }

    public Boolean getUserEnabled() {
        return userEnabled;
    }

    public void setUserEnabled(Boolean userEnabled) {
        this.userEnabled = userEnabled;
    }
}
