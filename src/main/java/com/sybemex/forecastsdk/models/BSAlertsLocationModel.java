package com.sybemex.forecastsdk.models;

import com.google.android.gms.maps.model.LatLng;
import com.google.gson.JsonArray;
import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.sybemex.forecastsdk.controllers.BaronForecast;
import com.sybemex.forecastsdk.interfaces.CompletionHandler;
import com.sybemex.forecastsdk.interfaces.PostCompletionHandler;
import com.sybemex.forecastsdk.models.Legacy.BSLocationModel_v1;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

/**
 * A weather location that the alerts server knows: it is installed there (initOnServer, which
 * gives it the server's location id) and carries the alert types it is subscribed to.
 */
public class BSAlertsLocationModel extends BSWeatherLocationModel {

    /**
     * Alert type codes. Both accessors copy, so callers cannot change this list in place.
     */
    private List<String> subscriptions = new ArrayList<>();

    public BSAlertsLocationModel(LatLng coordinate, String name, String country, String state, String zipCode) {
        super(coordinate, name, country, state, zipCode);
    }

    public BSAlertsLocationModel(BSLocationModel_v1 model) {
        super(model);
    }

    public BSAlertsLocationModel(JsonObject json, JsonDeserializationContext context) {
        super(json, context);
        // Saves without the key, or with a non-array value, load with no subscriptions.
        JsonElement subs = json.get("subscriptions");
        if (subs != null && subs.isJsonArray()) {
            for (JsonElement e : subs.getAsJsonArray()) {
                subscriptions.add(e.getAsString());
            }
        }
    }

    @Override
    public JsonObject toJson() {
        JsonObject json = super.toJson();
        JsonArray subs = new JsonArray();
        for (String s : subscriptions) {
            subs.add(s);
        }
        json.add("subscriptions", subs);
        return json;
    }

    public List<String> getSubscriptions() {
        return new ArrayList<>(subscriptions);
    }

    public void setSubscriptions(List<String> subscriptions) {
        // A null list throws here; pass an empty list to clear.
        this.subscriptions = new ArrayList<>(subscriptions);
    }

    /** The alert type codes, as the server's subscription profile takes them. */
    public List<String> getSubscriptionListForServer() {
        return getSubscriptions();
    }

    /**
     * Installs this location on the alerts server, takes the location id it is given and sends the
     * subscriptions it holds under that id (a new install, or a reinstall after re-registering).
     */
    public void initOnServer(final CompletionHandler complete) {
        BaronForecast.getInstance().initLocation(this, new PostCompletionHandler() {
            @Override
            public void onSuccess(JSONObject response) {
                JSONArray locations = response.optJSONArray("locations");
                JSONObject entry = locations == null ? null : locations.optJSONObject(0);
                // Only the first entry of "locations" is read. Without that entry or its id, the
                // install counts as failed and no subscriptions are sent.
                if (entry == null || entry.optString("location_id", null) == null) {
                    complete.onFailure(new Exception("Location install returned no location id"));
                    return;
                }
                // The server's id must replace the local one before updateSubscriptions runs,
                // because the subscriptions are sent under this id.
                setUuid(entry.optString("location_id"));
                BaronForecast.getInstance().updateSubscriptions(BSAlertsLocationModel.this, new PostCompletionHandler() {
                    @Override
                    public void onSuccess(JSONObject response) {
                        // complete succeeds only after both the install and the subscription
                        // update have succeeded.
                        complete.onSuccess();
                    }

                    @Override
                    public void onFailure(Throwable exception) {
                        complete.onFailure(exception);
                    }
                });
            }

            @Override
            public void onFailure(Throwable exception) {
                complete.onFailure(exception);
            }
        });
    }
}
