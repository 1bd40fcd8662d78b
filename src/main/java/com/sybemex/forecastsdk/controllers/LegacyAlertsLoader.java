/*
 * Reads a JSON record that an older alerts component saved in private shared preferences and
 * copies the subscription ID and credentials it holds into the ServerApi singleton. load drives
 * the whole path: it fetches the stored string, parses it with a Gson instance that has the nested
 * deserializer registered, and that deserializer hands the JSON object to the data class
 * constructor. The constructor picks each value from a named key or, failing that, from a fallback
 * key. ServerApi changes only when a parsed record carries a subscription ID, and only then does
 * load return true.
 */
package com.sybemex.forecastsdk.controllers;

import android.content.Context;
import android.content.SharedPreferences;

import com.sybemex.forecastsdk.utils.Assert;
import com.sybemex.forecastsdk.utils.Logger;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;
import com.google.gson.JsonSyntaxException;
import com.google.gson.reflect.TypeToken;

import java.io.Serializable;
import java.lang.reflect.Type;

public class LegacyAlertsLoader
{
    private final static String kLogTag = "BSCombo! LegacyLoader";

    public LegacyAlertsLoader()
    {

    }

    /**
     * Returns false for missing or empty stored text, text Gson rejects, a null parse result, or a
     * record without a subscription ID. Every ServerApi setter sits inside the subscription-ID
     * branch, so a record with credentials but no ID changes nothing.
     */
    public boolean load(Context context)
    {
        boolean result = false;
        String json = "";
        String sharedPrefsLabel = "com.sybemex.bsalerts.bsalerts";
        String notificationKey = "notification_manager";
        SharedPreferences sharedPreferences = context.getSharedPreferences(sharedPrefsLabel, Context.MODE_PRIVATE);

        if (sharedPreferences == null)
        {
            Logger.iLog(kLogTag, "LegacyAlertsLoader shared prefs not found", context);
        }
        else
        {
            // The empty default makes an absent key and a stored empty string take the same
            // "primary key not found" branch.
            json = sharedPreferences.getString(notificationKey, "");

            if (json == null || json.length() == 0)
            {
                Logger.iLog(kLogTag, "LegacyAlertsLoader shared prefs found, primary key not found", context);
            }
            else
            {
                NotificationManagerData data = null;

                try
                {
                    GsonBuilder gsonBuilder = new GsonBuilder();
                    // Registering the adapter makes Gson build NotificationManagerData through the
                    // custom constructor instead of by reflection, so the named-key and
                    // fallback-key lookups decide each field.
                    gsonBuilder.registerTypeAdapter(NotificationManagerData.class, new NotificationManagerDataDeserializer());
                    Gson gson = gsonBuilder.create();
                    Type tokenType = new TypeToken<NotificationManagerData>(){}.getType();
                    // Gson returns null for whitespace-only text or the JSON literal null, so such
                    // input reaches the "First run?" branch instead of a catch.
                    data = gson.fromJson (json, tokenType);
                }
                catch (JsonSyntaxException je)
                {
                    Logger.iLog(kLogTag, "NotificationManager failed to load. JsonSyntaxException: " + je.getMessage(), context);
                    je.printStackTrace();
                    return false;
                }
                catch (JsonParseException pe)
                {
                    Logger.iLog(kLogTag, "NotificationManager failed to load. JsonParseException: " + pe.getMessage(), context);
                    pe.printStackTrace();
                    return false;
                }

                if (data != null)
                {
                    Logger.iLog(kLogTag, "Legacy alert data loaded", context);

                    if (data.subscriptionId != null)
                    {
                        result = true;
                        Logger.iLog(kLogTag, "Subscription ID found: " + data.subscriptionId, context);
                        ServerApi.getInstance().setSubscriptionId(data.subscriptionId);
                        ServerApi.getInstance().setAlertsActive(true);

                        // Each credential is set only when present, so ServerApi keeps whatever it
                        // already held for an absent key.
                        if (data.deviceToken != null)
                        {
                            Logger.iLog(kLogTag, "Device token found: " + data.deviceToken, context);
                            ServerApi.getInstance().setDeviceToken(data.deviceToken);
                        }

                        if (data.appKey != null)
                        {
                            Logger.iLog(kLogTag, "App Key found: " + data.appKey, context);
                            ServerApi.getInstance().setAppKey(data.appKey);
                        }

                        if (data.sharedSecret != null)
                        {
                            Logger.iLog(kLogTag, "Shared Secret found", context);
                            ServerApi.getInstance().setSharedSecret(data.sharedSecret);
                        }

                        if (data.sharedAccessKey != null)
                        {
                            Logger.iLog(kLogTag, "Shared Access Key found: " + data.sharedAccessKey, context);
                            ServerApi.getInstance().setSharedAccessKey(data.sharedAccessKey);
                        }

                        if (data.sharedAccessKeySecret != null)
                        {
                            Logger.iLog(kLogTag, "Shared Access Key Secret found", context);
                            ServerApi.getInstance().setSharedAccessKeySecret(data.sharedAccessKeySecret);
                        }

                        // Runs after all setters, so the record's flag decides the final alerts
                        // state whatever the earlier call set.
                        ServerApi.getInstance().setAlertsActive(data.loggedIn);
                        Logger.iLog(kLogTag, "Logged in is: "+data.loggedIn,  context);
                    }
                }
                else
                {
                    Logger.iLog(kLogTag, "LegacyAlertsLoader failed to load. First run?", context);
                }
            }
        }

        return result;
    }

    /**
     * An inner, non-static class, so it needs an enclosing loader instance; load supplies one by
     * creating it from an instance method. Gson's context is passed on, and the constructor only
     * checks that it is non-null.
     */
    class NotificationManagerDataDeserializer implements JsonDeserializer<NotificationManagerData>
    {
        public NotificationManagerData deserialize(JsonElement json, Type typeOfT, JsonDeserializationContext context) {
            JsonObject jsonObject = (JsonObject)json;
            return new NotificationManagerData(jsonObject, context);
        }
    }

    /**
     * Holds the values of one stored record. The fields are private but load can read them, since
     * both are nested in the same top-level class.
     */
    public static class NotificationManagerData implements Serializable
    {
        private String deviceToken;
        private String subscriptionId;
        private boolean loggedIn = false;
        private String appKey;
        private String sharedSecret;
        private String sharedAccessKey;
        private String sharedAccessKeySecret;

        /**
         * For each field the named key wins, and the one-letter key is read only when the named
         * key is absent. For example, {"subscriptionId":"A","c":"B"} gives "A", and {"c":"B"}
         * gives "B". The removeIf below changes the caller's JsonObject in place.
         */
        public NotificationManagerData(JsonObject jsonObject, JsonDeserializationContext context)
        {
            Assert.assertTrue("NotificationManagerData initialized with a null json object.", jsonObject != null);
            Assert.assertTrue("NotificationManagerData initialized with a null context.", context != null);

            // A key present with a JSON null or an object value counts as absent, so the fallback
            // is read rather than getAsString throwing on it.
            jsonObject.entrySet().removeIf(e -> e.getValue().isJsonNull() || e.getValue().isJsonObject());
            JsonElement element = jsonObject.get("deviceToken");
            if (element != null)
            {
                // getAsString also accepts a JSON number or boolean and returns its text, so a
                // numeric token is stored as a string.
                deviceToken = element.getAsString();
            }
            else
            {
                element = jsonObject.get("b");

                if (element != null)
                {
                    deviceToken = element.getAsString();
                }
            }

            element = jsonObject.get("subscriptionId");
            if (element != null)
            {
                subscriptionId = element.getAsString();
            }
            else
            {
                element = jsonObject.get("c");

                if (element != null)
                {
                    subscriptionId = element.getAsString();
                }
            }

            element = jsonObject.get("loggedIn");
            if (element != null)
            {
                // getAsBoolean on a JSON string uses Boolean.parseBoolean, so "TRUE" gives true
                // and any other text gives false.
                loggedIn = element.getAsBoolean();
            }
            else
            {
                element = jsonObject.get("i");

                if (element != null)
                {
                    loggedIn = element.getAsBoolean();
                }
            }

            element = jsonObject.get("appKey");
            if (element != null)
            {
                appKey = element.getAsString();
            }
            else
            {
                element = jsonObject.get("d");

                if (element != null)
                {
                    appKey = element.getAsString();
                }
            }

            element = jsonObject.get("sharedSecret");
            if (element != null)
            {
                sharedSecret = element.getAsString();
            }
            else
            {
                element = jsonObject.get("e");

                if (element != null)
                {
                    sharedSecret = element.getAsString();
                }
            }

            element = jsonObject.get("sharedAccessKey");
            if (element != null)
            {
                sharedAccessKey = element.getAsString();
            }
            else
            {
                element = jsonObject.get("f");

                if (element != null)
                {
                    sharedAccessKey = element.getAsString();
                }
            }

            element = jsonObject.get("sharedAccessKeySecret");
            if (element != null)
            {
                sharedAccessKeySecret = element.getAsString();
            }
            else
            {
                element = jsonObject.get("g");

                if (element != null)
                {
                    sharedAccessKeySecret = element.getAsString();
                }
            }
        }
    }
}
