/*
 * Loads favorite locations saved in an older format from private shared preferences into the
 * locations field. Parsing takes two passes: the stored text is an outer object whose "locations"
 * field is itself a JSON string holding the array. Each array element goes through a deserializer
 * that passes its JSON object to BSLocationModel_v1's constructor.
 */
package com.sybemex.forecastsdk.controllers;

import android.content.Context;
import android.content.SharedPreferences;

import com.sybemex.forecastsdk.models.Legacy.BSLocationModel_v1;
import com.sybemex.forecastsdk.utils.Logger;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.reflect.TypeToken;

import java.io.Serializable;
import java.lang.reflect.Type;
import java.util.List;

public class LegacyLocationLoader {

    private static String kLogTag = "BSCombo! LegacyLocLoader";

    /**
     * Stays null until a load finds stored text, and is not reassigned when the key is absent.
     */
    List<BSLocationModel_v1> locations;

    public void load_v1_models(Context context)  {
        try {
            Logger.iLog(kLogTag, "Begin Loading v1 models", context);

            String sharedPrefsLabel = "BaronFavLocations";
            String primaryKey = "locations";
            SharedPreferences sharedPreferences = context.getSharedPreferences(sharedPrefsLabel, Context.MODE_PRIVATE);

            // The null default separates an absent key, which skips loading, from a stored empty
            // string, which is still parsed.
            String json = sharedPreferences.getString(primaryKey, null);

            if (json != null) {
                Logger.iLog(kLogTag, "Legacy locations shared prefs found", context);

                JsonDeserializer<BSLocationModel_v1> deserializer = new JsonDeserializer<BSLocationModel_v1>() {
                    public BSLocationModel_v1 deserialize(JsonElement json, Type typeOfT, JsonDeserializationContext context) {
                        // A non-object element makes getAsJsonObject throw IllegalStateException,
                        // which reaches the catch below.
                        JsonObject jsonObject = json.getAsJsonObject();
                        return new BSLocationModel_v1(jsonObject);
                    }
                };

                GsonBuilder gsonBuilder = new GsonBuilder();
                gsonBuilder.registerTypeAdapter(BSLocationModel_v1.class, deserializer);
                Gson gson = gsonBuilder.create();
                // The first pass yields only the outer wrapper; its locations string is decoded by
                // the second fromJson, where the registered adapter builds each element.
                SaveDataObjectV1 dataObject = gson.fromJson (json, SaveDataObjectV1.class);
                Type tokenType = new TypeToken< List<BSLocationModel_v1> >(){}.getType();
                // Gson returns null for a null or empty string, so empty stored text or a missing
                // "locations" field loads no locations.
                locations = dataObject == null ? null : gson.fromJson(dataObject.locations, tokenType);
                Logger.iLog(kLogTag, "Done Loading v1 - " + (locations == null ? 0 : locations.size()), context);
            }
        }catch(Exception e)
        {
            Logger.iLog(kLogTag,"Exception Loading V1 - " +e.toString(), context);
            // Rethrowing compiles without a throws clause because the try block throws only
            // unchecked exceptions; callers see each failure after it is logged.
            throw e;
        }
    }


    private class SaveDataObjectV1 implements Serializable {
        public String version;
        public String locations;
        public String activeLocation; //Not used
    }


}
