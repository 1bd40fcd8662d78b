/*
 * Adds a coordinate, a given name, a nickname, country, state and postal code to the id and
 * latitude/longitude that BaseLocationModel holds. A location can be built from its parts, from a
 * first-version record, or from the JSON that toJson writes. The last two both go through the
 * parts constructor and then restore the saved nickname and id. updateWithData overwrites the id
 * and coordinate from an alerts-server location entry. hasValidCoordinates tells whether a usable
 * coordinate has been set.
 */
package com.sybemex.forecastsdk.models;

import android.content.Context;
import android.location.Location;

import com.google.android.gms.maps.model.LatLng;
import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.sybemex.forecastsdk.models.Legacy.BSLocationModel_v1;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/** A named place: coordinate, names, country, state and postal code; saved as JSON. */
public class BSCoreLocationModel extends BaseLocationModel {

    /**
     * Holds the name given at construction; nickName starts equal to it and can diverge through
     * setNickName.
     */
    private String actualName;
    private String nickName;
    private String country;
    private String state;
    private String zipCode;

    public BSCoreLocationModel(LatLng coordinate, String name, String country, String state, String zipCode) {
        this.actualName = name;
        this.nickName = name;
        this.country = country;
        this.state = state;
        this.zipCode = zipCode;
        // A null coordinate leaves latitude and longitude unset, and hasValidCoordinates rejects
        // them while both are zero.
        if (coordinate != null) {
            setCoordinate(coordinate);
        }
    }

    public BSCoreLocationModel(BSLocationModel_v1 model) {
        this(new LatLng(model.latitude, model.longitude), model.name, model.country, model.state, model.zipCode);
        // The record's nickname and id replace the defaults only when present; otherwise the
        // nickname stays the name and the id stays the random one from BaseLocationModel.
        if (model.nickName != null) {
            this.nickName = model.nickName;
        }
        if (model.uuid != null) {
            setUuid(model.uuid);
        }
    }

    public BSCoreLocationModel(JsonObject json, JsonDeserializationContext context) {
        // Latitude and longitude must be present as numbers; the nickname and id are then taken
        // from the saved values, and an absent value makes them null.
        this(new LatLng(json.get("latitude").getAsDouble(), json.get("longitude").getAsDouble()),
                string(json, "actualName"), string(json, "country"), string(json, "state"), string(json, "zipCode"));
        this.nickName = string(json, "nickName");
        setUuid(string(json, "uuid"));
    }

    /**
     * An absent key and an explicit JSON null both read as null.
     */
    private static String string(JsonObject json, String key) {
        JsonElement e = json.get(key);
        return e == null || e.isJsonNull() ? null : e.getAsString();
    }

    /** The saved form, read back by the JsonObject constructor. */
    public JsonObject toJson() {
        // Gson writes a null field as JSON null, which string() reads back as null, so toJson and
        // the JSON constructor round-trip.
        JsonObject json = new JsonObject();
        json.addProperty("uuid", getUuid());
        json.addProperty("actualName", actualName);
        json.addProperty("nickName", nickName);
        json.addProperty("country", country);
        json.addProperty("state", state);
        json.addProperty("zipCode", zipCode);
        json.addProperty("latitude", getLatitude());
        json.addProperty("longitude", getLongitude());
        return json;
    }

    /** The place itself has nothing to fetch; subclasses refresh their data. */
    public void forceRefreshData(Context context) {
    }

    @Override
    public void set(Location l) {
        // A null fix is ignored, so the coordinate keeps its last value.
        if (l != null) {
            super.set(l);
        }
    }

    public void setCoordinate(LatLng coordinate) {
        setLatitude(coordinate.latitude);
        setLongitude(coordinate.longitude);
    }

    /** Takes a location entry of the alerts server: its id, label and GeoJSON point. */
    public void updateWithData(JSONObject jsonObject) {
        // The server's location_id replaces the id only when the entry has one.
        String id = jsonObject.optString("location_id", null);
        if (id != null) {
            setUuid(id);
        }
        try {
            // location_value is a GeoJSON point encoded as a string; GeoJSON puts longitude first,
            // so index 0 is longitude and index 1 is latitude.
            JSONArray coordinates = new JSONObject(jsonObject.getString("location_value")).getJSONArray("coordinates");
            setLongitude(coordinates.getDouble(0));
            setLatitude(coordinates.getDouble(1));
        } catch (JSONException e) {
            // On a parse failure the error is only printed; an id taken above is kept, and so is
            // any coordinate set before the failure.
            e.printStackTrace();
        }
    }

    public LatLng getCoordinate() {
        return new LatLng(getLatitude(), getLongitude());
    }

    public boolean hasValidCoordinates() {
        double lat = getLatitude();
        double lon = getLongitude();
        // (0, 0) counts as no coordinate, and a value outside ±90 latitude or ±180 longitude is
        // rejected; for example (91, 10) and (0, 0) are invalid, while (35.2, -86.6) is valid.
        return !(lat == 0 && lon == 0) && lat >= -90 && lat <= 90 && lon >= -180 && lon <= 180;
    }

    public String getActualName() {
        return actualName;
    }

    public void setActualName(String actualName) {
        this.actualName = actualName;
    }

    public String getNickName() {
        return nickName;
    }

    public void setNickName(String nickName) {
        this.nickName = nickName;
    }

    public String getCountry() {
        return country;
    }

    public void setCountry(String country) {
        this.country = country;
    }

    public String getState() {
        return state;
    }

    public void setState(String state) {
        this.state = state;
    }
}
