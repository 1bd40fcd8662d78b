/*
 * Adds no state or behaviour to BSAlertsLocationModel: each of its three constructors (from parts,
 * from a first-version record, from saved JSON) passes its arguments straight up.
 */
package com.sybemex.forecastsdk.models;

import com.google.android.gms.maps.model.LatLng;
import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonObject;
import com.sybemex.forecastsdk.models.Legacy.BSLocationModel_v1;

/** A location of the app: place, weather and alerts together. */
public class BSLocationModel extends BSAlertsLocationModel {

    public BSLocationModel(LatLng coordinate, String name, String country, String state, String zipCode) {
        super(coordinate, name, country, state, zipCode);
    }

    public BSLocationModel(BSLocationModel_v1 model) {
        super(model);
    }

    public BSLocationModel(JsonObject json, JsonDeserializationContext context) {
        super(json, context);
    }
}
