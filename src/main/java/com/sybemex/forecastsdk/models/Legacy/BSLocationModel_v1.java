/*
 * A flat record of a first-version saved location, read from its JSON so that BSCoreLocationModel
 * can rebuild the location from it.
 */
package com.sybemex.forecastsdk.models.Legacy;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

/** A saved location of the SDK's first version, as read from its old preferences. */
public class BSLocationModel_v1 {

    public String uuid;
    public String name;
    public String nickName;
    public String country;
    public String state;
    public String zipCode;
    public double latitude;
    public double longitude;

    public BSLocationModel_v1(JsonObject json) {
        uuid = string(json, "uuid");
        name = string(json, "name");
        nickName = string(json, "nickName");
        country = string(json, "country");
        state = string(json, "state");
        zipCode = string(json, "zipCode");
        // Latitude and longitude must be present; the string fields may be absent or JSON null,
        // and then they stay null.
        latitude = json.get("latitude").getAsDouble();
        longitude = json.get("longitude").getAsDouble();
    }

    /**
     * Absent and JSON-null keys both read as null.
     */
    private static String string(JsonObject json, String key) {
        JsonElement e = json.get(key);
        return e == null || e.isJsonNull() ? null : e.getAsString();
    }
}
