/*
 * Keeps a single client that registers this device with a signed alerts subscription service,
 * manages its locations, subscriptions and alerts, and searches places through a second signed
 * service. The device token, subscription id, app key, shared secret and the provisioned access
 * key and secret live in the one instance from getInstance. load and save move them to and from a
 * private preferences entry as JSON through the nested Gson adapters. Most server calls build a
 * URL whose path carries the access key plus an HMAC-SHA1 signature, send it through runRequest on
 * a Volley queue, parse the reply and pass it to evaluateKeys. evaluateKeys either hands the reply
 * to the caller, or first replaces the keys or re-registers and then has the caller repeat its
 * request. The access key secret must be set, which builds the signing Mac, before any signed
 * call, and register must have stored a subscription id before the subscriber calls, which
 * otherwise fail at once.
 */
package com.sybemex.forecastsdk.controllers;


import android.content.Context;
import android.content.SharedPreferences;
import android.provider.Settings;

import androidx.annotation.NonNull;

import com.android.volley.NetworkResponse;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.VolleyLog;
import com.android.volley.toolbox.StringRequest;
import com.android.volley.toolbox.Volley;
import com.bradanor.velocityweather.Core.SDKConfiguration;
import com.sybemex.forecastsdk.interfaces.AccessKeysCompletionHandler;
import com.sybemex.forecastsdk.interfaces.CompletionHandler;
import com.sybemex.forecastsdk.interfaces.PostCompletionHandler;
import com.sybemex.forecastsdk.models.BSAlertsLocationModel;
import com.sybemex.forecastsdk.models.BSLocationModel;
import com.sybemex.forecastsdk.models.BaseLocationModel;
import com.sybemex.forecastsdk.utils.Assert;
import com.sybemex.forecastsdk.utils.Logger;
import com.sybemex.forecastsdk.utils.Util;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.iid.FirebaseInstanceId;
import com.google.firebase.iid.InstanceIdResult;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;
import com.google.gson.JsonSerializationContext;
import com.google.gson.JsonSerializer;
import com.google.gson.JsonSyntaxException;
import com.google.gson.reflect.TypeToken;

import java.io.IOException;
import java.io.Serializable;
import java.io.UnsupportedEncodingException;
import java.lang.reflect.Type;
import java.net.URLEncoder;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Request methods report through the handler they are given, either synchronously when a
 * precondition fails or later from a Volley or Firebase callback; state changes made in those
 * callbacks are followed by save so they outlive the process.
 */
class ServerApi {

    /**
     * Error codes that evaluateKeys looks for in a reply's error_code member: this one leads to a
     * full re-registration through reRegisterForAlerts, the next one to new keys through
     * generateAndUpdateNewAccessKeys. runRequest also compares HTTP status codes with both.
     */
    private static long MISMATCH_ACCESS_KEY_ERROR_CODE = 403101;
    private static long INVALID_ACCESS_KEY_ERROR_CODE = 800103;
    private static final String TAG = "Server";
    private static final String kLogTag = "BSCombo! ServerApi";

    /**
     * Made once when the class loads: a random UUID with its dashes removed, so 32 hex characters.
     * appId returns it as the context value of key provisioning; it is not part of ServerApiData,
     * so every process start sends a new one.
     */
    private static final String uuid = UUID.randomUUID().toString().replaceAll("-", "");

    /**
     * HMAC-SHA1 keyed with sharedAccessKeySecret, rebuilt only by setSharedAccessKeySecret.
     * getFullSig and getLocationsSig sign with it, so until a secret has been set it is null and
     * signing throws, which the callers that sign inside a try block turn into onFailure.
     */
    private Mac mac = null;
    /**
     * Keys for the separate forecast configuration; they reach SDKConfiguration once both are
     * non-null, and usingVelocity reports whether both are present.
     */
    private String velocityPublicKey;
    private String velocityPrivateKey;
    /**
     * Push token from Firebase Instance ID; register and updateNewDeviceToken send it as
     * delivery_token.
     */
    private String deviceToken;
    /**
     * Set from the subscriber_id of a register reply. isRegistered tests it, and every method that
     * uses the subscriber path except register fails at once when it is null or empty, ping by
     * returning silently.
     */
    private String subscriptionId;
    private String appKey;
    /**
     * Sent as open_shared_key_secret when asking for an access key; usingAlerts treats alerts as
     * in use as soon as it is non-null.
     */
    private String sharedSecret;
    /**
     * Provisioned access key: the path segment right after the alerts base URL and part of each
     * signed string. A null value makes register and searchLocations provision a new key before
     * doing anything else.
     */
    private String sharedAccessKey;
    /**
     * Secret paired with sharedAccessKey; requests are signed with the Mac built from it, and it
     * is persisted so loadData can rebuild that Mac.
     */
    private String sharedAccessKeySecret;

    /**
     * Persisted with the other fields; register reads the device language itself instead of this
     * field.
     */
    private String languageCode;
    /**
     * Becomes true after a successful activate and false after deactivate; persisted under the
     * JSON name loggedIn.
     */
    private Boolean alertsActive = false;
    /**
     * Template whose {appkey} placeholder both provisioning methods replace with appKey; setUrls
     * rebuilds it from a new base so it stays on the same host as velocityUrl.
     */
    private String authUrl = Util.serverUrl("https://api.velocityweather.com/v1/") + "{appkey}/sharedkey";
    /**
     * Base of every subscriber URL; callers append the access key and a path, and getFullSig signs
     * that same path.
     */
    private String secureAlertsUrl = Util.serverUrl("https://alerts-v2.velocityweather.com/v2/");
    /**
     * Base of the location search; setUrls replaces it together with authUrl.
     */
    private String velocityUrl = Util.serverUrl("https://api.velocityweather.com/v1/");

    /**
     * Created on the first getInstance call and kept for the life of the process.
     */
    private static ServerApi instance;

    /**
     * Outcomes of evaluateKeys: actionWasRequired after the keys were replaced or the device was
     * registered again, telling the caller to repeat its request; noActionRequired with the reply
     * to use; onFailure when the key repair failed.
     */
    public interface EvaluateKeyCompletionHandler {
        void actionWasRequired();
        void noActionRequired(JSONObject result);
        void onFailure(Throwable exception);
    }

    /**
     * One Volley queue built in the constructor from the application context; runRequest adds
     * every request to it.
     */
    private RequestQueue requestQueue;

    /**
     * Persisted snapshot of the manager's credentials and flags. It holds no Mac and no URLs;
     * loadData rebuilds the Mac from the stored secret through setSharedAccessKeySecret.
     */
    public static class ServerApiData implements Serializable {
        private String deviceToken;
        private String subscriptionId;
        private String appKey;
        private String sharedSecret;
        private String sharedAccessKey;
        private String sharedAccessKeySecret;
        private String velocityPublicKey;
        private String velocityPrivateKey;
        private boolean alertsActive;
        private String languageCode;

        /**
         * Copies the manager's fields as they are, nulls included; save builds one of these and
         * serializes it.
         */
        public ServerApiData(ServerApi manager) {
            Assert.assertTrue("ServerApiData initialized with a null manager.", (manager != null));
            this.deviceToken = manager.deviceToken;
            this.subscriptionId = manager.subscriptionId;
            this.appKey = manager.appKey;
            this.sharedSecret = manager.sharedSecret;
            this.sharedAccessKey = manager.sharedAccessKey;
            this.sharedAccessKeySecret = manager.sharedAccessKeySecret;
            this.velocityPublicKey = manager.velocityPublicKey;
            this.velocityPrivateKey = manager.velocityPrivateKey;
            this.alertsActive = manager.alertsActive;
            this.languageCode = manager.languageCode;
        }

        /**
         * Writes the snapshot back through the setters so their side effects run:
         * setSharedAccessKeySecret builds the signing Mac and the velocity setters push both keys
         * to SDKConfiguration. Each group sits in its own try, so a failure in the access-key
         * group still lets the velocity keys load.
         */
        public void loadData(ServerApi manager) {
            Assert.assertTrue("ServerApiData loading manager with a null manager.", (manager != null));
            // A token already fetched in this process wins over the saved one; the saved token
            // only fills an empty field.
            if (manager.deviceToken == null) {
                manager.deviceToken = this.deviceToken;
            }
            manager.alertsActive = this.alertsActive;
            manager.languageCode = this.languageCode;
            manager.setSubscriptionId(this.subscriptionId);
            manager.setAppKey(this.appKey);
            try {
                Logger.iLog(kLogTag,"ServerApi shared access key secret present: " + (this.sharedAccessKeySecret != null),ApplicationContextManager.getInstance().getAppContext());

                // A null secret makes initMac throw inside setSharedAccessKeySecret, which catches
                // it and leaves the Mac as it was.
                manager.setSharedSecret(this.sharedSecret);
                manager.setSharedAccessKey(this.sharedAccessKey);
                manager.setSharedAccessKeySecret(this.sharedAccessKeySecret);
            } catch (Exception e) {
                e.printStackTrace();
            }
            try {
                // The public key is set first while the private key may still be null, so on a
                // first load the second call is the one that pushes the pair to SDKConfiguration.
                manager.setVelocityPublicKey(this.velocityPublicKey);
                manager.setVelocityPrivateKey(this.velocityPrivateKey);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        // Reads the current keys and falls back to the short keys of older saved data.
        public ServerApiData(JsonObject json, JsonDeserializationContext context, ServerApi manager) {
            // A field found under neither name stays null; the velocity keys and languageCode are
            // read only by their full names, so older data leaves them null.
            Assert.assertTrue("NotificationManagerData initialized with a null json object.", (json != null));
            Assert.assertTrue("NotificationManagerData initialized with a null context.", (context != null));
            Assert.assertTrue("NotificationManagerData initialized with a null manager.", (manager != null));

            {JsonElement jsonElement = json.get("deviceToken"); if (jsonElement != null) { deviceToken = jsonElement.getAsString(); } else { jsonElement = json.get("b"); if (jsonElement != null) { deviceToken = jsonElement.getAsString(); } } }
            {JsonElement jsonElement = json.get("subscriptionId"); if (jsonElement != null) { subscriptionId = jsonElement.getAsString(); } else { jsonElement = json.get("c"); if (jsonElement != null) { subscriptionId = jsonElement.getAsString(); } } }
            {JsonElement jsonElement = json.get("appKey"); if (jsonElement != null) { appKey = jsonElement.getAsString(); } else { jsonElement = json.get("d"); if (jsonElement != null) { appKey = jsonElement.getAsString(); } } }
            {JsonElement jsonElement = json.get("sharedSecret"); if (jsonElement != null) { sharedSecret = jsonElement.getAsString(); } else { jsonElement = json.get("e"); if (jsonElement != null) { sharedSecret = jsonElement.getAsString(); } } }
            {JsonElement jsonElement = json.get("sharedAccessKey"); if (jsonElement != null) { sharedAccessKey = jsonElement.getAsString(); } else { jsonElement = json.get("f"); if (jsonElement != null) { sharedAccessKey = jsonElement.getAsString(); } } }
            {JsonElement jsonElement = json.get("sharedAccessKeySecret"); if (jsonElement != null) { sharedAccessKeySecret = jsonElement.getAsString(); } else { jsonElement = json.get("g"); if (jsonElement != null) { sharedAccessKeySecret = jsonElement.getAsString(); } } }

            {JsonElement jsonElement = json.get("velocityPublicKey");  if (jsonElement!= null) { velocityPublicKey = jsonElement.getAsString(); }}
            {JsonElement jsonElement = json.get("velocityPrivateKey"); if (jsonElement != null) { velocityPrivateKey = jsonElement.getAsString(); }}

            {JsonElement jsonElement = json.get("languageCode"); if (jsonElement != null) { languageCode = jsonElement.getAsString(); }}
            if((languageCode == null) || (languageCode.length() == 0))
                languageCode = manager.languageCode;
            // The language is always taken from the device in the end.
            languageCode = Util.getLanguageCodeFromDevice();
            Logger.iLog(kLogTag, "Deserial language is: "+this.languageCode,ApplicationContextManager.getInstance().getAppContext());

            {JsonElement jsonElement = json.get("loggedIn");   if (jsonElement != null) { alertsActive = jsonElement.getAsBoolean(); } else { jsonElement = json.get("i"); if (jsonElement != null) { alertsActive = jsonElement.getAsBoolean(); } } }
        }
    }

    /**
     * Writes each snapshot field under its full name, with alertsActive as loggedIn so the
     * deserializer reads it back. Null fields become JsonNull members, which Gson's default writer
     * without serializeNulls leaves out, so on reading they are absent and stay null.
     */
    public static class ServerApiDataSerializer implements JsonSerializer<ServerApiData> {
        @Override
        public JsonElement serialize(ServerApiData data, Type typeOfData, JsonSerializationContext context) {
            Assert.assertNotNull("ServerApiDataSerializer asked to serialize null data.", data);
            Assert.assertNotNull("ServerApiDataSerializer asked to serialize data with a null context.", context);

            JsonObject object = new JsonObject();
            object.addProperty("deviceToken", data.deviceToken);
            object.addProperty("subscriptionId", data.subscriptionId);
            object.addProperty("appKey", data.appKey);
            object.addProperty("sharedSecret", data.sharedSecret);
            object.addProperty("sharedAccessKey", data.sharedAccessKey);
            object.addProperty("sharedAccessKeySecret", data.sharedAccessKeySecret);
            object.addProperty("languageCode", data.languageCode);
            object.addProperty("loggedIn", data.alertsActive);
            object.addProperty("velocityPublicKey", data.velocityPublicKey);
            object.addProperty("velocityPrivateKey", data.velocityPrivateKey);
            return object;
        }
    }

    /**
     * Inner rather than static, and built with a reference to the manager that ServerApiData's
     * JSON constructor takes for its language fallback.
     */
    class ServerApiDataDeserializer implements JsonDeserializer<ServerApiData> {
        private ServerApi manager;

        public ServerApiDataDeserializer(ServerApi manager) {

            Logger.iLog("BSCombo!","ServerApiDataDeserializer (ServerApi manager) = " + manager ,getContext());
            Assert.assertNotNull("ServerApiDataDeserializer initialized with a null manager.", manager);
            this.manager = manager;
            Logger.iLog("BSCombo!","this.manager = manager;",getContext());
        }

        @Override
        public ServerApiData deserialize(JsonElement json, Type typeOfData, JsonDeserializationContext context) {
            // Gson hands over the root element; the cast relies on the stored text being a JSON
            // object, which is what save writes.
            JsonObject jo = (JsonObject)json;
            return new ServerApiData(jo, context, manager);
        }
    }

    /**
     * Private so getInstance is the only way in; ApplicationContextManager must already hold the
     * application context, since the queue is built from it here.
     */
    private ServerApi() {
        requestQueue = Volley.newRequestQueue(ApplicationContextManager.getInstance().getAppContext());
    }

    /**
     * Creates the instance on first use; nothing here restores saved state, so load has to be
     * called to get the credentials back.
     */
    public static ServerApi getInstance() {
        if (instance == null) {
            instance = new ServerApi();
        }

        return instance;
    }

    /**
     * Restores the saved snapshot from the private preferences file. A missing entry reads as an
     * empty string, for which Gson returns null, so a first run ends in the log-only branch with
     * every field left at its default.
     */
    public void load() {
        SharedPreferences data = ApplicationContextManager.getInstance().getAppContext().getSharedPreferences("com.sybemex.forecastsdk.forecast", Context.MODE_PRIVATE);
        String serverApiJson = data.getString("server_api", "");
        Logger.iLog("BSCombo!","Starting ServerApi load",getContext());
        ServerApiData serverApiData;

        try {
            GsonBuilder gsonBuilder = new GsonBuilder();
            Logger.iLog("BSCombo!","gsonBuilder = new GsonBuilder();",getContext());
            // The deserializer carries this manager so ServerApiData's JSON constructor can use
            // it.
            gsonBuilder.registerTypeAdapter(ServerApiData.class, new ServerApiDataDeserializer(this));
            Logger.iLog("BSCombo!","gsonBuilder.registerTypeAdapter(ServerApiData.class, new ServerApiDataDeserializer(this));",getContext());

            Gson gson = gsonBuilder.create();
            Logger.iLog("BSCombo!","Gson gson = gsonBuilder.create();",getContext());

            serverApiData = gson.fromJson(serverApiJson, new TypeToken<ServerApiData>() { }.getType());
            Logger.iLog("BSCombo!","data = gson.fromJson(ServerApiJson, new TypeToken<ServerApiData>() { }.getType());",getContext());
        } catch (JsonSyntaxException e) {
            // JsonSyntaxException extends JsonParseException, so this clause takes malformed text
            // and the next any other Gson parse failure; both leave the manager untouched.
            Logger.iLog(kLogTag,"ServerApi failed to load. JsonSyntaxException: " + e.getMessage(),getContext());
            e.printStackTrace();
            return;
        } catch (JsonParseException e) {
            Logger.iLog(kLogTag,"ServerApi failed to load. JsonParseException: " + e.getMessage(),getContext());
            e.printStackTrace();
            return;
        }

        if (serverApiData != null) {
            Logger.iLog(kLogTag,"ServerApi data fetched, attempting data load",getContext());
            // instance is this same object when load is reached through getInstance; loadData
            // applies the fields through the setters.
            serverApiData.loadData(instance);
        } else {
            Logger.iLog(kLogTag,"NotificationManager failed to load. First run?",getContext());
        }
    }

    /**
     * Persists the current fields under the same preferences key load reads. commit writes
     * synchronously and returns whether it worked, which is only logged.
     */
    public void save() {
        SharedPreferences data = ApplicationContextManager.getInstance().getAppContext().getSharedPreferences("com.sybemex.forecastsdk.forecast", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = data.edit();
        // Pretty printing only adds whitespace; load parses either form.
        Gson gson = new GsonBuilder().registerTypeAdapter(ServerApiData.class, new ServerApiDataSerializer()).setPrettyPrinting().create();
        String toSerial = gson.toJson(new ServerApiData(instance));
        editor.putString("server_api", toSerial);
        boolean saved = editor.commit();
        Logger.iLog("ServerApi","Save (ServerApi): " + (saved ? "worked" : "failed"),getContext());
    }

    public Context getContext() {
        return ApplicationContextManager.getInstance().getAppContext();
    }

    public String getAppKey() {
        return appKey;
    }

    public String getDeviceToken() {
        return deviceToken;
    }

    public String getSubscriptionId() {
        return subscriptionId;
    }

    public String getLanguageCode() { return languageCode; }

    public Boolean hasDeviceToken() {
        return (deviceToken != null);
    }

    public Boolean hasSharedAccessKey() {
        return (sharedAccessKey != null);
    }

    public Boolean hasSharedAccessKeySecret() { return (sharedAccessKeySecret != null); }

    public Boolean hasSharedSecret() {
        return (sharedSecret != null);
    }

    public Boolean hasSubscriptionId() {
        return (subscriptionId != null);
    }

    public Boolean isAlertsActive() { return alertsActive; }

    /**
     * Registration is judged solely by a stored subscription id, which only a successful register
     * reply sets here.
     */
    public Boolean isRegistered() {
        return hasSubscriptionId();
    }

    /**
     * Alerts count as in use once a shared secret is held, whether or not access keys were
     * provisioned yet.
     */
    public Boolean usingAlerts() {
        return sharedSecret != null;
    }

    public Boolean usingVelocity() {
        return velocityPublicKey != null && velocityPrivateKey != null;
    }

    public void setAlertsActive(Boolean alertsActive) { this.alertsActive = alertsActive; }

    public void setAppKey(String appKey) {
        this.appKey = appKey;
    }
    public void setSubscriptionId(String subscriptionId) {
        this.subscriptionId = subscriptionId;
    }

    /**
     * Unlike the single setters below, this pushes to SDKConfiguration even when either key is
     * null.
     */
    public void setVelocityKeys(String publicKey, String privateKey) {
        this.velocityPublicKey = publicKey;
        this.velocityPrivateKey = privateKey;

        SDKConfiguration.setSharedAccessKeyAndSecret(velocityPublicKey, velocityPrivateKey);
    }

    /**
     * Pushes only when both keys are set, so the two single setters can run in either order and
     * the second one completes the pair.
     */
    public void setVelocityPublicKey(String publicKey) {
        this.velocityPublicKey = publicKey;

        if (velocityPublicKey != null && velocityPrivateKey != null) {
            SDKConfiguration.setSharedAccessKeyAndSecret(velocityPublicKey, velocityPrivateKey);
        }
    }

    public void setVelocityPrivateKey(String privateKey) {
        this.velocityPrivateKey = privateKey;

        if (velocityPublicKey != null && velocityPrivateKey != null) {
            SDKConfiguration.setSharedAccessKeyAndSecret(velocityPublicKey, velocityPrivateKey);
        }
    }

    public void setSharedSecret(String sharedSecret) { this.sharedSecret = sharedSecret; }

    public void setDeviceToken(String deviceToken) { this.deviceToken = deviceToken; }

    /** The hosts, as BaronForecast.setVelocitySDKUrls takes them from the resources. */
    void setUrls(String velocityUrl, String secureAlertsUrl) {
        this.velocityUrl = velocityUrl;
        this.authUrl = velocityUrl + "{appkey}/sharedkey";
        this.secureAlertsUrl = secureAlertsUrl;
    }

    /**
     * Changes only the key; the Mac follows the secret, so a key and secret from one provisioning
     * must both be set before the next signed call.
     */
    public void setSharedAccessKey(String sharedAccessKey) {
        this.sharedAccessKey = sharedAccessKey;
    }

    /**
     * Rebuilds the Mac from the new secret; if that fails, for instance on null, the exception is
     * printed and the previous Mac stays in use.
     */
    public void setSharedAccessKeySecret(String sharedAccessKeySecret) {
        this.sharedAccessKeySecret = sharedAccessKeySecret;
        Logger.iLog("BSCombo!","ServerApi setSharedAccessKeySecret",getContext());
        try { mac = initMac(sharedAccessKeySecret); } catch (Exception e) { e.printStackTrace(); }
    }

    /**
     * Asks Firebase Instance ID for this app's token. A failed task goes to onFailure with its
     * exception. On success the token is stored in deviceToken; an exception while reading it is
     * only logged, so onSuccess still follows with the old token.
     */
    private void getFMToken(final CompletionHandler complete) {

        FirebaseInstanceId.getInstance().getInstanceId().addOnCompleteListener(new OnCompleteListener<InstanceIdResult>() {
            @Override
            public void onComplete(@NonNull Task<InstanceIdResult> task) {

                if (!task.isSuccessful()) {
                    complete.onFailure(task.getException());
                    return;
                }

                try {
                    // Get new Instance ID token
                    deviceToken = task.getResult().getToken();

                } catch (Exception e) {

                    Logger.eLog(kLogTag, "getFMToken produced an exception: " + e.getLocalizedMessage(), getContext());
                }
                complete.onSuccess();
            }
        });
    }

    /**
     * Makes sure a push token exists and that the server knows it. A fetch happens when no token
     * is held or the firebase_token preference flag is still false; a restored token with the flag
     * set returns onSuccess at once with no network call.
     */
    public void generateDeviceToken(final CompletionHandler complete) {

        Boolean ftKeyNotFound = deviceToken == null;
        final SharedPreferences sp = ApplicationContextManager.getInstance().getAppContext().getSharedPreferences("com.sybemex.forecastsdk.forecast", Context.MODE_PRIVATE);
        Boolean ftKeyMarkedPreviouslySaved = sp.getBoolean("firebase_token", false);

        if(ftKeyNotFound || !ftKeyMarkedPreviouslySaved) {
            //force a fetch of a new token
            getFMToken(new CompletionHandler() {
                @Override
                public void onSuccess() {
                    // Marks the fetch in preferences so later calls skip it while a token is held.
                    SharedPreferences.Editor editor = sp.edit();
                    editor.putBoolean("firebase_token",true);
                    editor.apply();
                    // The token is saved before the server update, so it stays stored even if that
                    // update fails. updateNewDeviceToken needs a subscription id, so before
                    // register has run the update, and with it this call, ends in onFailure.
                    save();

                    //in case we have re fetched and have a new token
                    updateNewDeviceToken(deviceToken, new CompletionHandler() {
                        @Override
                        public void onSuccess() {
                            complete.onSuccess();
                        }

                        @Override
                        public void onFailure(Throwable e) {
                            complete.onFailure(e);
                        }
                    });
                }

                @Override
                public void onFailure(Throwable e) {
                    complete.onFailure(e);
                }
            });
        } else {
            complete.onSuccess();
        }
    }

    /**
     * Asks the auth endpoint for a new access key and secret and hands them to the handler without
     * storing them. A null appKey makes replace throw before any request is sent.
     */
    private void provisionAccessKeysWithoutSetting(@NonNull final AccessKeysCompletionHandler complete) {

        String url = authUrl.replace("{appkey}", this.appKey);
        HashMap<String, Object> postData = new HashMap<String, Object>();
        postData.put("open_shared_key_secret", this.sharedSecret);
        postData.put("context", this.appId());


        RequestTaskListener listener = new RequestTaskListener() {
            public void requestCompleted(String s){

                // A null body is how runRequest reports a failed request.
                if (s == null) {
                    String moreInfo = "Provisioning keys failed due to null result";
                    Logger.iLog(kLogTag, moreInfo, getContext());
                    complete.onFailure(new Exception(moreInfo));
                    return;
                }

                JSONObject jsonObject = null;
                try {
                    jsonObject = new JSONObject(s);
                } catch (JSONException e) {
                    e.printStackTrace();
                    jsonObject = null;
                }
                if (jsonObject != null) {

                    // A missing key or secret member is printed and passed on as null, so
                    // onSuccess can carry nulls; only a null or unparseable body ends in
                    // onFailure.
                    String key = null;
                    try {
                        key = (String) jsonObject.get("key");
                    } catch (JSONException e) {
                        e.printStackTrace();
                        key = null;
                    }

                    String secret = null;
                    try {
                        secret = (String) jsonObject.get("secret");
                    } catch (JSONException e) {
                        e.printStackTrace();
                        secret = null;
                    }
                    complete.onSuccess(key, secret);
                }
                else {
                    String moreInfo = "Provisioning Keys failed due to null json in result";
                    Logger.iLog(kLogTag, moreInfo, getContext());
                    complete.onFailure(new Exception(moreInfo));
                    return;
                }
            }};
        runRequest(ServerApi.RequestMethodType.POST, url, postData, listener);

    }

    /**
     * Same provisioning request as above, but the reply is kept: the key directly, the secret
     * through setSharedAccessKeySecret so the Mac is rebuilt, then everything is saved. Each
     * missing or unreadable part of the reply ends in onFailure instead of a null value.
     */
    void provisionAccessKeys(@NonNull final CompletionHandler complete) {
        String url = "";
        try {
            // replace throws on a null appKey; this try turns that into onFailure before any
            // request.
            url = authUrl.replace("{appkey}", this.appKey);
        }
        catch (Exception e) {
            String moreInfo = "Attempting to provision keys - application key has an issue: " + e.getMessage();
            complete.onFailure(new Exception(moreInfo));
            return;
        }

        HashMap<String, Object> postData = new HashMap<String, Object>();
        postData.put("open_shared_key_secret", this.sharedSecret);
        // context is the per-process id from appId.
        postData.put("context", this.appId());

        RequestTaskListener listener = new RequestTaskListener() {
            public void requestCompleted(String s){

                if (s == null) {
                    String moreInfo = "Provisioning Keys resulted in null result from server.";
                    complete.onFailure(new Exception(moreInfo));
                    return;
                }

                JSONObject jsonObject = null;
                try {
                    jsonObject = new JSONObject(s);
                } catch (JSONException e) {
                    e.printStackTrace();
                    String moreInfo = "Provisioning Keys server result, conversion to json generated exception: " + e.getMessage();
                    complete.onFailure(new Exception(moreInfo));
                    return;
                }

                String key = null;
                try {
                    key = (String) jsonObject.get("key");
                } catch (JSONException e) {
                    e.printStackTrace();
                    String moreInfo = "Provisioning Keys server result, fetching key generated exception: " + e.getMessage();
                    complete.onFailure(new Exception(moreInfo));
                    return;
                }

                String secret = null;
                try {
                    secret = (String) jsonObject.get("secret");
                } catch (JSONException e) {
                    String moreInfo = "Provisioning Keys server result, fetching secret generated exception: " + e.getMessage();
                    complete.onFailure(new Exception(moreInfo));
                    return;
                }

                try {
                    // Written through getInstance, which is this same object once the singleton
                    // exists.
                    ServerApi.getInstance().sharedAccessKey = key;
                    ServerApi.getInstance().setSharedAccessKeySecret(secret);
                }
                catch (Exception e) {
                    String moreInfo = "Provisioning Keys server result, setting shared access keys generated exception: " + e.getMessage();
                    complete.onFailure(new Exception(moreInfo));
                }
                ServerApi.getInstance().save();

                complete.onSuccess();

            }};
        runRequest(RequestMethodType.POST, url, postData, listener);
    }

    /*
    Provisions new access keys, registers and activates again, then reinstalls
    all saved locations on the server.
     */
    void reRegisterForAlerts(final String deviceToken, CompletionHandler complete) {

        // With the key dropped first, a failed provisioning leaves none, and a successful one sets
        // the new key that register then uses directly instead of provisioning again.
        sharedAccessKey = null;

        // Four steps, each started only from the previous one's onSuccess: provision keys,
        // register the token, activate the subscriber, then reinstall the saved locations. The
        // first failure goes straight to the caller's handler.
        provisionAccessKeys(new CompletionHandler() {
            @Override
            public void onSuccess() {
                register(deviceToken, new CompletionHandler() {
                    @Override
                    public void onSuccess() {
                        activate(new PostCompletionHandler() {
                            @Override
                            public void onSuccess(JSONObject response) {
                                // Locations come from BSFavLocManager; with none saved the chain
                                // ends here.
                                List<BSLocationModel> locations = BSFavLocManager.getInstance().getLocations();
                                if(locations.size() > 0) {
                                    ServerApi.getInstance().reinstallAllLocations(locations, complete);
                                } else {
                                    //no locations to re-register.
                                    complete.onSuccess();
                                }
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

            @Override
            public void onFailure(Throwable exception) {
                complete.onFailure(exception);
            }
        });
    }

    /**
     * Sends saved locations to the server one at a time, in list order, each started only after
     * the previous initOnServer succeeded. For three locations it installs the first, recurses
     * with two, then one, then an empty list that reports onSuccess. The first failure stops the
     * chain and leaves the later locations uninstalled.
     */
    void reinstallAllLocations(List<BSLocationModel> locations,@NonNull final CompletionHandler complete ) {

        // A copy, so removing the head never changes the caller's list.
        final ArrayList<BSLocationModel> locationCopy = new ArrayList<>(locations);
        if (locationCopy.size()==0)
        {
            complete.onSuccess();
            return;
        }
        // Every element is cast to BSAlertsLocationModel, which carries initOnServer.
        BSAlertsLocationModel first = (BSAlertsLocationModel)locationCopy.get(0);
        locationCopy.remove(0);

        first.initOnServer(new CompletionHandler() {
            @Override
            public void onSuccess() {
                reinstallAllLocations(locationCopy,complete);
            }

            @Override
            public void onFailure(Throwable exception) {
                complete.onFailure(exception);
            }
        });
    }

    /**
     * Used to generate new shared access keys in the event they need to be recreated.
     * Once you have new access keys, this is followed by:
     *      ServerApi.getInstance().updateAccessKeys(sharedKey, secretKey, responseCompletionHandler);
     * This call assumes that 'getInstance().hasSubscriptionId()' is true - no code should be calling
     * this BEFORE a successful call to ServerApi.register() is first made.
     *
     * @param complete completed once the keys have provisioned and updated.
     */
    void generateAndUpdateNewAccessKeys(final @NonNull CompletionHandler complete)
    {
        // The keys are fetched without storing them because updateAccessKeys signs the current key
        // with the current Mac as proof of the old pair; the new pair is stored only once the
        // server replies.
        provisionAccessKeysWithoutSetting(new AccessKeysCompletionHandler() {
            @Override
            public void onSuccess(final String sharedAccessKey, final String sharedAccessKeySecret) {
                updateAccessKeys(sharedAccessKey, sharedAccessKeySecret, new CompletionHandler() {
                    @Override
                    public void onSuccess() {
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

    /**
     * Registers with the token held in deviceToken, which is null if no token has been fetched or
     * restored.
     */
    public void register(@NonNull CompletionHandler completionHandler) {
        this.register(getDeviceToken(), completionHandler);
    }

    /**
     * Registers this device as a subscriber. Without an access key it provisions one and calls
     * itself again; with one it POSTs the token, app key, Android ID, an empty location list and
     * the device language. The reply's subscriber id is stored, and each returned location whose
     * label matches a saved location name gets that location_id as its uuid, after which both
     * managers are saved.
     */
    void register(final String deviceToken, @NonNull final CompletionHandler complete){

        Logger.iLog(TAG,"-- Registration",getContext());

        // Provision Keys if necessary
        if (this.sharedAccessKey == null) {
            Logger.iLog(TAG,"-- Provision Keys",getContext());

            provisionAccessKeys(new CompletionHandler() {
                @Override
                public void onSuccess() {

                    String message = "Provision Keys: Success";
                    Logger.iLog(TAG,message,getContext());

                    // The recursive call now finds a key and goes on to the subscriber request;
                    // its errors are wrapped in a registration message with the original as cause.
                    register(deviceToken, new CompletionHandler() {
                        @Override
                        public void onSuccess() {
                            String message = "Registration: Success";
                            Logger.iLog(TAG,message,getContext());
                            complete.onSuccess();
                        }

                        @Override
                        public void onFailure(Throwable exception) {
                            String message = "Registration: Failed: " + exception.getMessage();
                            Logger.iLog(TAG,message,getContext());
                            String moreInfo = "Register resulted in an error: " + exception.getMessage();
                            complete.onFailure(new Exception(moreInfo, exception));
                            return;
                        }
                    });
                }

                @Override
                public void onFailure(Throwable exception) {
                    String message = "Provision Keys: Failed: " + exception.getMessage();
                    Logger.iLog(TAG,message,getContext());

                    String moreInfo = "Provision Keys resulted in an error: " + exception.getMessage();
                    complete.onFailure(new Exception(moreInfo, exception));
                    return;

                }
            });
            return;
        }

        String url = "";
        try {
            // The signed path must match the URL path, trailing slash included.
            url = this.secureAlertsUrl + this.sharedAccessKey + "/subscriber/?" + getFullSig("subscriber/", "");
        }
        catch (Exception e)
        {
            complete.onFailure(e);
            return;
        }

        String langCode = Util.getLanguageCodeFromDevice();

        HashMap<String, Object> postData = new HashMap<String, Object>();
        postData.put("delivery_token", deviceToken);
        postData.put("delivery_type", "GCM");
        postData.put("application_appkey", appKey);
        // Settings.Secure.ANDROID_ID identifies this device to the server alongside the push
        // token.
        postData.put("device_id", Settings.Secure.getString(ApplicationContextManager.getInstance().getAppContext().getContentResolver(), Settings.Secure.ANDROID_ID));

        // An empty list, which new JSONObject(Map) turns into a JSON array, so the body carries
        // "locations": [].
        ArrayList<HashMap<String, String>> entries = new ArrayList<HashMap<String, String>>(); // []
        postData.put("locations", entries);

        // The language code is left out of the body when the device gives none.
        if (langCode != null) {
            postData.put("language_code", langCode);
        }

        RequestTaskListener listener = new RequestTaskListener () {
            public void requestCompleted(String s) {

                if (s == null) {
                    String moreInfo = "Attempt to register resulted in null result from server.";
                    complete.onFailure(new Exception(moreInfo));
                    return;
                }

                JSONObject jsonObject = null;
                try {
                    jsonObject = new JSONObject(s);
                } catch (JSONException e) {
                    e.printStackTrace();
                    String moreInfo = "Attempt to register, converting result from server resulted in exception: " + e.getMessage();
                    complete.onFailure(new Exception(moreInfo));
                    return;

                }

                // On actionWasRequired the whole registration runs again with the same token, now
                // under the repaired keys.
                evaluateKeys(jsonObject, "register", new EvaluateKeyCompletionHandler() {
                    @Override
                    public void actionWasRequired() {
                        register(deviceToken, complete);
                    }

                    @Override
                    public void noActionRequired(JSONObject response) {

                        JSONObject subscriberObj = null;
                        try {
                            subscriberObj = response.getJSONObject("subscriber");
                        } catch (JSONException e) {
                            e.printStackTrace();
                            String moreInfo = "Attempt to register resulted in exception with subscription hash.";
                            complete.onFailure(new Exception(moreInfo, e));
                            return;
                        }

                        if (subscriberObj == null) {
                            String moreInfo = "Attempt to register resulted in null subscription hash.";
                            complete.onFailure(new Exception(moreInfo));
                            return;
                        }

                        try {
                            // Stored in memory here; it is saved only after the locations step, so
                            // a failure below leaves it set but unsaved.
                            subscriptionId = (String) subscriberObj.get("subscriber_id");
                        } catch (JSONException e) {
                            e.printStackTrace();
                            String moreInfo = "Attempt to register resulted in null subscriber id.";
                            complete.onFailure(new Exception(moreInfo));
                            return;
                        }



                        // getJSONArray throws when the member is missing, so a reply without
                        // locations fails the registration.
                        JSONArray locationsArray = null;
                        try {
                            locationsArray = subscriberObj.getJSONArray("locations");
                        } catch (JSONException e) {
                            e.printStackTrace();
                            String moreInfo = "Attempt to register resulted in null locations.";
                            complete.onFailure(new Exception(moreInfo));
                            return;
                        }

                        if(locationsArray != null){
                            // Entries that are not objects are skipped; a missing label leaves
                            // nickName null for the lookup, and a missing location_id leaves the
                            // matched location unchanged.
                            for (int i = 0; i < locationsArray.length(); i++) {
                                JSONObject l = null;
                                try {
                                    l = locationsArray.getJSONObject(i);
                                } catch (JSONException e) {
                                    e.printStackTrace();
                                    continue;
                                }

                                String nickName = null;
                                try {
                                    nickName = (String) l.get("label");
                                } catch (JSONException e) {
                                    e.printStackTrace();
                                }

                                BaseLocationModel model = BSFavLocManager.getInstance().getLocationForName(nickName);

                                if (model != null) {
                                    try {
                                        model.setUuid((String) l.get("location_id"));
                                    } catch (JSONException e) {
                                        e.printStackTrace();
                                    }
                                }
                            }
                        }
                        // Both are saved so the new uuids and the subscription id survive a
                        // restart.
                        BSFavLocManager.getInstance().save();
                        ServerApi.getInstance().save();
                        complete.onSuccess();
                        return;
                    }

                    @Override
                    public void onFailure(Throwable exception) {
                        complete.onFailure(exception);
                        return;
                    }
                });

            }};
        runRequest(RequestMethodType.POST, url, postData, listener);
    }

    /**
     * GETs the alert types for this subscriber; the reply is handed on unchanged once evaluateKeys
     * finds no key error.
     */
    public void getSubscriptionTypes(@NonNull final PostCompletionHandler complete) {

        if (subscriptionId == null || subscriptionId.isEmpty()) {
            String moreInfo = "Failure to get subscriptions with server but to empty subscription id.";
            complete.onFailure(new Exception(moreInfo));
            return;
        }

        // The same path string goes into the URL and into getFullSig, so the two cannot drift
        // apart.
        final String subscriberPath = "subscriber/" + this.subscriptionId + "/alert_types";
        String url = "";
        try {
            url = this.secureAlertsUrl + this.sharedAccessKey + "/" + subscriberPath + "?" + getFullSig(subscriberPath, "");
        }
        catch (Exception e)
        {
            complete.onFailure(e);
            return;
        }


        RequestTaskListener listener = new RequestTaskListener() {
            @Override
            public void requestCompleted(String s) {
                if (s == null) {
                    String moreInfo = "Fetching subscriptions for the active location resulted in a null server result.";
                    complete.onFailure(new Exception(moreInfo));
                    return;
                }

                JSONObject jsonObject = null;
                try {
                    jsonObject = new JSONObject(s);
                } catch (JSONException e) {
                    e.printStackTrace();
                    String moreInfo = "Fetching subscriptions for the active location resulted in json exception.";
                    complete.onFailure(new Exception(moreInfo, e));
                    return;
                }

                evaluateKeys(jsonObject, "get subscriptions", new EvaluateKeyCompletionHandler() {
                    @Override
                    public void actionWasRequired() {
                        // Repeats the request under the repaired keys; evaluateKeys keeps no retry
                        // count, so each further key error starts another repair.
                        getSubscriptionTypes(complete);
                    }

                    @Override
                    public void noActionRequired(JSONObject response) {
                        complete.onSuccess(response);
                        return;
                    }

                    @Override
                    public void onFailure(Throwable exception) {
                        complete.onFailure(exception);
                        return;
                    }
                });

            }
        };
        runRequest(RequestMethodType.GET, url, null, listener);
    }

    /**
     * GETs the subscriptions of one location by its uuid; a null uuid becomes the text null in
     * both URL and signed path through string concatenation.
     */
    public void getSubscriptions(@NonNull final BSAlertsLocationModel location, @NonNull final PostCompletionHandler complete) {
        String subscriptionsUrl = "";

        if (subscriptionId == null || subscriptionId.isEmpty()) {
            String moreInfo = "Failure to get subscriptions with server but to empty subscription id.";
            complete.onFailure(new Exception(moreInfo));
            return;
        }

        final String subscriberPath = "subscriber/" + this.subscriptionId + "/locations/subscriptions/"+location.getUuid();
        try {
            subscriptionsUrl = this.secureAlertsUrl + this.sharedAccessKey + "/"  + subscriberPath + "?" + getFullSig(subscriberPath, "");
        }
        catch (Exception e)
        {
            complete.onFailure(e);
            return;
        }


        RequestTaskListener listener = new RequestTaskListener(){
            public void requestCompleted(String s){
                if (s == null) {

                    String moreInfo = "Fetching subscriptions for the active location resulted in a null server result.";
                    complete.onFailure(new Exception(moreInfo));
                    return;
                }

                JSONObject jsonObject = null;
                try {
                    jsonObject = new JSONObject(s);
                } catch (JSONException e) {
                    e.printStackTrace();
                    String moreInfo = "Fetching subscriptions for the active location resulted in json exception.";
                    complete.onFailure(new Exception(moreInfo, e));
                    return;
                }
                evaluateKeys(jsonObject, "get subscriptions", new EvaluateKeyCompletionHandler() {
                    @Override
                    public void actionWasRequired() {
                        getSubscriptions(location, complete);
                    }

                    @Override
                    public void noActionRequired(JSONObject response) {
                        complete.onSuccess(response);
                        return;
                    }

                    @Override
                    public void onFailure(Throwable exception) {
                        complete.onFailure(exception);
                        return;
                    }
                });

            }
        };
        runRequest(RequestMethodType.GET, subscriptionsUrl, null, listener);
    }

    /**
     * Sets the subscriber status to active with a PUT. Success requires a subscriber member in the
     * reply; alertsActive then becomes true and is saved before the caller sees the response.
     */
    public void activate(@NonNull final PostCompletionHandler complete) {
        if (subscriptionId == null || subscriptionId.isEmpty()) {
            String moreInfo = "Failure to activate with server but to empty subscription id.";
            complete.onFailure(new Exception(moreInfo));
            return;
        }

        String url = "";
        try {
            final String subscriberPath = "subscriber/" + this.subscriptionId;
            url = this.secureAlertsUrl + this.sharedAccessKey  + "/" + subscriberPath + "?" + getFullSig(subscriberPath, "");
        }
        catch (Exception e)
        {
            complete.onFailure(e);
            return;
        }


        HashMap<String, Object> putData = new HashMap<String, Object>();
        putData.put("status", "active");

        RequestTaskListener listener = new RequestTaskListener(){
            public void requestCompleted(String s){
                if (s == null) {
                    String moreInfo = "Attempting to activate subscriber, server return was null.";
                    complete.onFailure(new Exception(moreInfo));
                    return;
                }

                JSONObject jsonObject = null;
                try {
                    jsonObject = new JSONObject(s);
                } catch (JSONException e) {
                    e.printStackTrace();
                    String moreInfo = "Attempting to activate subscriber, fetching subscriber caused an exception: " + e.getMessage();
                    complete.onFailure(new Exception(moreInfo));
                    return;
                }
                evaluateKeys(jsonObject, "activating subscriber", new EvaluateKeyCompletionHandler() {
                    @Override
                    public void actionWasRequired() {
                        activate(complete);
                    }

                    @Override
                    public void noActionRequired(JSONObject response) {

                        Object subscriberObj = null;
                        try {
                            // get throws when subscriber is missing, which ends in onFailure.
                            subscriberObj = response.get("subscriber");
                        } catch (JSONException e) {
                            e.printStackTrace();
                            String moreInfo = "Attempting to activate subscriber, fetching subscriber caused an exception: " + e.getMessage();
                            complete.onFailure(new Exception(moreInfo));
                            return;
                        }

                        if (subscriberObj != null) {
                            alertsActive = true;
                            save();
                            complete.onSuccess(response);
                        } else {
                            String moreInfo = "Attempting to activate subscriber resulted in a null json or subscriber wasn't found";
                            complete.onFailure(new Exception(moreInfo));
                            return;
                        }
                    }

                    @Override
                    public void onFailure(Throwable exception) {
                        complete.onFailure(exception);
                        return;
                    }
                });
            }
        };
        runRequest(RequestMethodType.PUT, url, putData, listener);
    }

    /**
     * Sets the subscriber status to inactive with a PUT, then clears alertsActive and saves before
     * handing on the reply.
     */
    public void deactivate(@NonNull final PostCompletionHandler complete) {

        if (subscriptionId == null || subscriptionId.isEmpty()) {
            String moreInfo = "Failure to deactivate with server but to empty subscription id.";
            complete.onFailure(new Exception(moreInfo));
            return;
        }

        String deactivateUrl = "";
        try {
            final String subscriberPath = "subscriber/" + this.subscriptionId;
            deactivateUrl = this.secureAlertsUrl + this.sharedAccessKey  + "/" + subscriberPath + "?" + getFullSig(subscriberPath, "");
        }
        catch (Exception e)
        {
            complete.onFailure(e);
            return;
        }


        HashMap<String, Object> putData = new HashMap<String, Object>();
        putData.put("status", "inactive");

        RequestTaskListener listener = new RequestTaskListener() {
            @Override
            public void requestCompleted(String s) {

                if (s == null) {
                    String moreInfo = "Deactivating a subscriber resulted in a null server result.";
                    complete.onFailure(new Exception(moreInfo));
                    return;
                }

                // An unparseable body leaves json null; evaluateKeys finds no error code in null
                // and calls noActionRequired, so deactivation is recorded and the handler gets
                // null.
                JSONObject json = null;
                try {
                    json = new JSONObject(s);
                } catch (JSONException e) {
                    e.printStackTrace();
                }

                evaluateKeys(json, "deactivate a subscriber", new EvaluateKeyCompletionHandler() {
                    @Override
                    public void actionWasRequired() {
                        deactivate(complete);
                    }

                    @Override
                    public void noActionRequired(JSONObject response) {
                        alertsActive = false;
                        save();
                        complete.onSuccess(response);
                        return;
                    }

                    @Override
                    public void onFailure(Throwable exception) {
                        complete.onFailure(exception);
                        return;
                    }
                });
            }
        };
        runRequest(RequestMethodType.PUT, deactivateUrl, putData, listener);
    }



    /**
     * POSTs a locations array holding this one location, built by locationHashMap with active set;
     * failures here are reported as Error rather than Exception.
     */
    public void initLocation(@NonNull final BSAlertsLocationModel location,@NonNull final PostCompletionHandler complete) {

        if (subscriptionId == null || subscriptionId.isEmpty()) {
            String moreInfo = "Failure to initialize current location with server but to empty subscription id.";
            complete.onFailure(new Exception(moreInfo));
            return;
        }

        String url = "";
        try {
            // The signed path is the URL path without its query: subscriber, the id, then
            // locations.
            url = this.secureAlertsUrl + this.sharedAccessKey + "/subscriber/" + this.subscriptionId + "/locations?" + getFullSig("subscriber/" + this.subscriptionId + "/locations", "");
        }
        catch (Exception e)
        {
            String moreInfo = "Failure to initialize current location with server.";
            complete.onFailure(new Exception(moreInfo, e));
            return;
        }

        HashMap<String, Object> postData = new HashMap<String, Object>();
        ArrayList<HashMap<String, Object>> entries = new ArrayList<HashMap<String, Object>>(); // []

        // A single entry, so one call adds exactly one location.
        entries.add(locationHashMap(location));

        postData.put("locations", entries);

        RequestTaskListener listener = new RequestTaskListener() {
            @Override
            public void requestCompleted(String s) {
                if (s == null) {
                    String moreInfo = "NotificationManager: Initialize location returned NULL result.";
                    complete.onFailure(new Error(moreInfo));
                    return;
                }

                JSONObject jsonObject = null;
                try {
                    jsonObject = new JSONObject(s);
                } catch (JSONException e) {
                    e.printStackTrace();
                    String moreInfo = "NotificationManager: Initialize location conversion to json threw exception: " + e.getLocalizedMessage();
                    complete.onFailure(new Error(moreInfo));
                    return;
                }

                evaluateKeys(jsonObject, "init location", new EvaluateKeyCompletionHandler() {
                    @Override
                    public void actionWasRequired() {
                        initLocation(location,complete);
                    }

                    @Override
                    public void noActionRequired(JSONObject response) {
                        complete.onSuccess(response);
                    }

                    @Override
                    public void onFailure(Throwable exception) {
                        complete.onFailure(exception);
                    }
                });
            }
        };
        runRequest(RequestMethodType.POST, url, postData, listener);
    }

    /**
     * GETs every location the server holds for this subscriber and hands the reply on.
     */
    public void retrieveLocations(@NonNull final PostCompletionHandler complete) {
        String locationsUrl = "";

        if (subscriptionId == null || subscriptionId.isEmpty()) {

            String moreInfo = "Failure to retrieve locations with server but to empty subscription id.";
            complete.onFailure(new Exception(moreInfo));
            Logger.iLog("BSCombo!","server API retrieveLocations failure. subscriptionID: "+subscriptionId,getContext());
            return;
        }

        try {
            locationsUrl = this.secureAlertsUrl + this.sharedAccessKey + "/subscriber/" + this.subscriptionId + "/locations?" + getFullSig("subscriber/" + this.subscriptionId + "/locations", "");
            Logger.iLog("BSCombo!","server API retrieveLocations url. secureAlertsURL: "+ this.secureAlertsUrl+" sharedAccessKey: "+this.sharedAccessKey+" subscriptionID: "+subscriptionId,getContext());
        }
        catch (Exception e)
        {
            Logger.iLog("BSCombo!","server API retrieveLocations url failure.",getContext());
            complete.onFailure(e);
            return;
        }


        RequestTaskListener listener = new RequestTaskListener(){
            public void requestCompleted(String s){

                if (s == null) {
                    String moreInfo = "Retrieving Locations resulted in null from server.";
                    Logger.iLog("BSCombo!", "server API onPostExecute failure. Result null",getContext());
                    complete.onFailure(new Exception(moreInfo));
                    return;
                }

                JSONObject jsonObject = null;
                try {
                    jsonObject = new JSONObject(s);
                } catch (JSONException e) {
                    e.printStackTrace();
                    String moreInfo = "Retrieving Locations resulted in json exception from server.";
                    complete.onFailure(new Exception(moreInfo));
                    return;
                }

                evaluateKeys(jsonObject, "retrieve locations", new EvaluateKeyCompletionHandler() {
                    @Override
                    public void actionWasRequired() {
                        retrieveLocations(complete);
                    }

                    @Override
                    public void noActionRequired(JSONObject response) {
                        complete.onSuccess(response);
                    }

                    @Override
                    public void onFailure(Throwable exception) {
                        complete.onFailure(exception);
                    }
                });

            }
        };
        runRequest(RequestMethodType.GET, locationsUrl, null, listener);

    }

    /**
     * PUTs one location's fields to the path ending in its uuid; the reply goes through
     * evaluateKeys like the other subscriber calls.
     */
    public void updateLocation(final BSAlertsLocationModel location,@NonNull final PostCompletionHandler complete) {

        if (subscriptionId == null || subscriptionId.isEmpty()) {
            String moreInfo = "Failure to update location with server but to empty subscription id.";
            complete.onFailure(new Exception(moreInfo));
            return;
        }

        String url = "";
        try {
            url = this.secureAlertsUrl + this.sharedAccessKey + "/subscriber/" + this.subscriptionId + "/locations/" + location.getUuid() + "?" + getFullSig("subscriber/" + this.subscriptionId + "/locations/" + location.getUuid(), "");
        }
        catch (Exception e)
        {
            complete.onFailure(e);
            return;
        }

        HashMap<String, Object> putData = locationHashMap(location);
        // The active member that locationHashMap adds is removed, so the body carries label,
        // location_type and location_value.
        putData.remove("active");


        RequestTaskListener listener = new RequestTaskListener () {
            public void requestCompleted(String s){

                if (s == null) {
                    String moreInfo = "Update location resulted in null from server.";
                    complete.onFailure(new Exception(moreInfo));
                    return;
                }

                JSONObject jsonObject = null;
                try {
                    jsonObject = new JSONObject(s);
                } catch (JSONException e) {
                    e.printStackTrace();
                    String moreInfo = "Update location resulted in json exception from server.";
                    complete.onFailure(new Exception(moreInfo,e));
                    return;
                }

                evaluateKeys(jsonObject, "update a location", new EvaluateKeyCompletionHandler() {
                    @Override
                    public void actionWasRequired() {
                        updateLocation(location,complete);
                    }

                    @Override
                    public void noActionRequired(JSONObject response) {
                        complete.onSuccess(response);
                    }

                    @Override
                    public void onFailure(Throwable exception) {
                        complete.onFailure(exception);
                    }
                });

            }
        };

        runRequest(RequestMethodType.PUT, url, putData, listener);
    }

    /**
     * PUTs one subscription profile, the location's uuid with its subscription list, under
     * subscription_profiles; the log therefore counts one entry.
     */
    public void updateSubscriptions(final BSAlertsLocationModel location, final  @NonNull PostCompletionHandler complete) {

        if (subscriptionId == null || subscriptionId.isEmpty()) {
            String moreInfo = "Failure to update subscriptions with server but to empty subscription id.";
            complete.onFailure(new Exception(moreInfo));
            return;
        }

        String url = "";
        try {
            // The profiles are not part of the signed string; getFullSig gets an empty second
            // argument here as well.
            url = this.secureAlertsUrl + this.sharedAccessKey + "/subscriber/" + this.subscriptionId + "/locations/subscriptions?" + getFullSig("subscriber/" + this.subscriptionId + "/locations/subscriptions", "");
        }
        catch (Exception e)
        {
            complete.onFailure(e);
            return;
        }
        Logger.iLog(kLogTag, "Attempting to update subscriptions using url - " + url, getContext());

        ArrayList<HashMap<String, Object>> entries = new ArrayList<HashMap<String, Object>>();
        HashMap<String, Object> data = new HashMap<String, Object>();

        data.put("location_id", location.getUuid());
        data.put("subscriptions", location.getSubscriptionListForServer());

        entries.add(data);

        Logger.iLog(kLogTag, "Attempting to update subscriptions for " + entries.size() + " entries.", getContext());

        HashMap<String, Object> postData = new HashMap<String, Object>();
        postData.put("subscription_profiles", entries);

        RequestTaskListener listener = new RequestTaskListener() {
            public void requestCompleted(String s) {

                if (s == null) {
                    Logger.iLog(kLogTag, "Subscription update failed due to null result", getContext());
                    String moreInfo = "Subscription update failed due to null result from server";
                    complete.onFailure(new Exception(moreInfo));
                    return;
                }

                JSONObject jsonObject = null;
                try {
                    jsonObject = new JSONObject(s);
                } catch (JSONException e) {
                    e.printStackTrace();
                    String moreInfo = "Subscription update failed due to json exception";
                    complete.onFailure(new Exception(moreInfo,e));
                    return;
                }

                evaluateKeys(jsonObject, "update subscriptions", new EvaluateKeyCompletionHandler() {
                    @Override
                    public void actionWasRequired() {
                        updateSubscriptions(location,complete);
                    }

                    @Override
                    public void noActionRequired(JSONObject response) {
                        complete.onSuccess(response);
                    }

                    @Override
                    public void onFailure(Throwable exception) {
                        complete.onFailure(exception);
                    }
                });
            }
        };

        runRequest(RequestMethodType.PUT, url, postData, listener);
    }

    /**
     * Deletes by the location's uuid and reports success with null instead of the server reply.
     */
    public void deleteLocation(BSAlertsLocationModel location, final @NonNull PostCompletionHandler complete) {
        deleteLocation(location.getUuid(), new PostCompletionHandler() {
            @Override
            public void onSuccess(JSONObject response) {
                complete.onSuccess(null);
            }

            @Override
            public void onFailure(Throwable exception) {
                complete.onFailure(exception);
            }
        });
    }

    /**
     * A DELETE with no data map, for which runRequest sends an empty body; the uuid goes into both
     * URL and signed path.
     */
    public void deleteLocation(final String uuid, final @NonNull PostCompletionHandler complete) {

        if (subscriptionId == null || subscriptionId.isEmpty()) {

            String moreInfo = "Failure to delete location with server but to empty subscription id.";
            complete.onFailure(new Exception(moreInfo));
            return;
        }

        String url = "";
        try {
            url = this.secureAlertsUrl + sharedAccessKey + "/subscriber/" + this.subscriptionId + "/locations/" + uuid + "?" + getFullSig("subscriber/" + this.subscriptionId + "/locations/" + uuid, "");
        }
        catch (Exception e)
        {
            complete.onFailure(e);
            Logger.iLog("ServerApi failure: " + e,getContext());
            return;
        }




        RequestTaskListener listener = new RequestTaskListener() {
            public void requestCompleted(String s) {
                if (s == null) {
                    complete.onFailure(new Exception("Attempting to delete a location resulted in a null server return."));
                    return;
                }

                JSONObject jsonObject = null;
                try {
                    jsonObject = new JSONObject(s);
                } catch (JSONException e) {
                    e.printStackTrace();
                    complete.onFailure(new Exception("Attempting to delete a location resulted in a json exception.",e));
                    return;
                }

                evaluateKeys(jsonObject, "delete location", new EvaluateKeyCompletionHandler() {
                    @Override
                    public void actionWasRequired() {
                        deleteLocation(uuid,complete);
                    }

                    @Override
                    public void noActionRequired(JSONObject response) {
                        complete.onSuccess(response);
                    }

                    @Override
                    public void onFailure(Throwable exception) {
                        complete.onFailure(exception);
                    }
                });

            }
        };
        runRequest(RequestMethodType.DELETE, url, null, listener);
    }

    /**
     * GETs the notices for this subscriber and hands the reply on.
     */
    public void retrieveAlerts(@NonNull final PostCompletionHandler complete) {
        String url = "";

        if (subscriptionId == null || subscriptionId.isEmpty())
        {
            String moreInfo = "Failure to retrieve alerts with server but to empty subscription id.";
            complete.onFailure(new Exception(moreInfo));
            return;

        }
        try {
            url = this.secureAlertsUrl + sharedAccessKey + "/subscriber/" + this.subscriptionId + "/notices" + "?" + getFullSig("subscriber/" + this.subscriptionId + "/notices", "");
        }
        catch (Exception e)
        {
            complete.onFailure(e);
            return;
        }

        RequestTaskListener listener = new RequestTaskListener() {
            public void requestCompleted(String s) {
                if (s == null) {

                    String moreInfo = "Retrieving Alerts resulted in null from server.";
                    complete.onFailure(new Exception(moreInfo));
                    return;
                }

                JSONObject jsonObject = null;
                try {
                    jsonObject = new JSONObject(s);
                } catch (JSONException e) {
                    e.printStackTrace();


                    String moreInfo = "Retrieving Alerts resulted in json exception from server.";
                    complete.onFailure(new Exception(moreInfo));
                    return;
                }

                evaluateKeys(jsonObject, "retrieve alerts", new EvaluateKeyCompletionHandler() {
                    @Override
                    public void actionWasRequired() {
                        retrieveAlerts(complete);
                    }

                    @Override
                    public void noActionRequired(JSONObject response) {
                        complete.onSuccess(response);
                    }

                    @Override
                    public void onFailure(Throwable exception) {
                        complete.onFailure(exception);
                    }
                });

            }
        };
        runRequest(RequestMethodType.GET, url, null, listener);
    }

    /**
     * Fire-and-forget POST of pingData with no handler. It silently does nothing without a
     * subscription id or a signature, and ignores null or unparseable replies. Only the purged-key
     * code is acted on: keys are regenerated and the ping sent again, while a failed regeneration
     * is dropped. The mismatch code is not checked here.
     */
    public void ping(@NonNull final HashMap<String, Object> pingData) {
        if (subscriptionId == null || subscriptionId.isEmpty())
        {
            return;
        }

        String url = "";
        try {
            url = this.secureAlertsUrl + sharedAccessKey + "/subscriber/" + this.subscriptionId + "/ping?" + getFullSig("subscriber/" + this.subscriptionId + "/ping", "");
        }
        catch (Exception e)
        {
            return;
        }


        RequestTaskListener listener = new RequestTaskListener() {
            public void requestCompleted(String s) {

                if (s == null) {
                    return;
                }

                JSONObject jsonObject = null;
                try {
                    jsonObject = new JSONObject(s);
                } catch (JSONException e) {
                    e.printStackTrace();
                }

                // With regeneration disabled this check may still call the app's purge handler,
                // and then returns false so nothing more happens.
                if (accessKeyPurged(jsonObject)) {
                    generateAndUpdateNewAccessKeys(new CompletionHandler() {
                        @Override
                        public void onSuccess() {
                            ping(pingData);
                        }

                        @Override
                        public void onFailure(Throwable exception) {

                        }
                    });
                }
            }
        };
        runRequest(RequestMethodType.POST, url, pingData, listener);
    }

    /**
     * PUTs a new delivery token, with the GCM delivery type, to the subscriber; onSuccess carries
     * no response.
     */
    void updateNewDeviceToken(final String deviceToken,@NonNull final CompletionHandler complete) {
        if (subscriptionId == null || subscriptionId.isEmpty())
        {
            String moreInfo = "Failure to update device token with server but to empty subscription id.";
            complete.onFailure(new Exception(moreInfo));
            return;
        }

        String url = "";
        try {
            url = this.secureAlertsUrl + this.sharedAccessKey + "/subscriber/" + this.subscriptionId + "?" + getFullSig("subscriber/" + this.subscriptionId, "");
        }
        catch (Exception e)
        {
            complete.onFailure(e);
            return;
        }

        HashMap<String, Object> putData = new HashMap<String, Object>();
        putData.put("delivery_token", deviceToken);
        putData.put("delivery_type", "GCM");

        RequestTaskListener listener = new RequestTaskListener () {
            public void requestCompleted(String s){

                if (s == null) {
                    String moreInfo = "Attempting to update device token resulted in a null return.";
                    complete.onFailure(new Exception(moreInfo));
                    return;

                }

                JSONObject jsonObject = null;
                try {
                    jsonObject = new JSONObject(s);
                } catch (JSONException e) {
                    e.printStackTrace();
                    String moreInfo = "Attempting to update device token, json did not contain subscriber";
                    complete.onFailure(new Exception(moreInfo));
                    return;
                }

                evaluateKeys(jsonObject, "update device token", new EvaluateKeyCompletionHandler() {
                    @Override
                    public void actionWasRequired() {
                        updateNewDeviceToken(deviceToken,complete);
                    }

                    @Override
                    public void noActionRequired(JSONObject response) {
                        complete.onSuccess();
                    }

                    @Override
                    public void onFailure(Throwable exception) {
                        complete.onFailure(exception);
                    }
                });


            }};
        runRequest(RequestMethodType.PUT, url, putData, listener);
    }

    /**
     * PUTs a language code to the subscriber; a null code is sent as an empty string.
     */
    void updateNewLanguageCode(final String languageCode,@NonNull final PostCompletionHandler complete) {
        if (subscriptionId == null || subscriptionId.isEmpty())
        {
            String moreInfo = "Failure to update language code with server but to empty subscription id.";
            complete.onFailure(new Exception(moreInfo));
            return;
        }

        String url = "";
        try {
            url = this.secureAlertsUrl + this.sharedAccessKey + "/subscriber/" + this.subscriptionId + "?" + getFullSig("subscriber/" + this.subscriptionId, "");
        }
        catch (Exception e)
        {
            complete.onFailure(e);
            return;
        }

        HashMap<String, Object> putData = new HashMap<String, Object>();
        putData.put("language_code", languageCode != null ? languageCode : "");

        RequestTaskListener listener = new RequestTaskListener () {
            public void requestCompleted(String s){

                if (s == null) {
                    String moreInfo = "Attempting to update language code resulted in a null return.";
                    complete.onFailure(new Exception(moreInfo));
                    return;
                }

                JSONObject jsonObject = null;
                try {
                    jsonObject = new JSONObject(s);
                } catch (JSONException e) {
                    e.printStackTrace();
                    String moreInfo = "Attempting to update language code, json did not contain subscriber";
                    complete.onFailure(new Exception(moreInfo));
                    return;
                }

                evaluateKeys(jsonObject, "update language code", new EvaluateKeyCompletionHandler() {
                    @Override
                    public void actionWasRequired() {
                        updateNewLanguageCode(languageCode,complete);
                    }

                    @Override
                    public void noActionRequired(JSONObject response) {
                        complete.onSuccess(response);
                    }

                    @Override
                    public void onFailure(Throwable exception) {
                        complete.onFailure(exception);
                    }
                });
            }};
        runRequest(RequestMethodType.PUT, url, putData, listener);
    }

    /**
     * Looks up cities by name. A query made only of digits after encoding is sent to the address
     * lookup instead, for example "35801". A null query makes the encoder throw, which ends in
     * onFailure. The reply is not checked for key errors. With no shared key held (a new install),
     * one is provisioned first.
     */
    public void searchLocations(final String query, @NonNull final PostCompletionHandler complete) {
        if (this.sharedAccessKey == null) {
            provisionAccessKeys(new CompletionHandler() {
                @Override
                public void onSuccess() {
                    searchLocations(query, complete);
                }

                @Override
                public void onFailure(Throwable exception) {
                    complete.onFailure(exception);
                }
            });
            return;
        }
        try {
            URLEncoder.encode(query, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
        String url = "";
        try {
            String enQuery = URLEncoder.encode(query, "UTF-8");
            // Search uses the velocity base and getLocationsSig, which signs key and timestamp
            // rather than a path. A query like New York encodes to New+York, which is not all
            // digits, so the city endpoint is kept.
            url = this.velocityUrl + this.sharedAccessKey + "/reports/geocode/city.json?name=" + enQuery + "&" + getLocationsSig();
            Boolean looksLikeZip = enQuery.matches("[0-9]+");
            if (looksLikeZip) {
                url = this.velocityUrl + this.sharedAccessKey + "/reports/geocode/address.json?location=" + enQuery + "&" + getLocationsSig();
            }
        }
        catch (Exception e)
        {
            complete.onFailure(e);
            return;
        }


        RequestTaskListener listener = new RequestTaskListener() {
            public void requestCompleted(String s) {

                Logger.eLog("RESP: ", s, getContext());

                if (s == null) {
                    String moreInfo = "Search locations returned a null result";
                    complete.onFailure(new Exception(moreInfo));
                    return;
                }

                JSONObject jsonObject = null;
                try {
                    jsonObject = new JSONObject(s);
                } catch (JSONException e) {
                    e.printStackTrace();
                    String moreInfo = "Search locations server result conversion to json generated an exception: " + e.getMessage();
                    complete.onFailure(new Exception(moreInfo));
                    return;
                }

                complete.onSuccess(jsonObject);

            }};
        runRequest(RequestMethodType.GET, url, null, listener);

    }

    /**
     * Reads error_code, defaulting to -1 when absent or unreadable. True only for the invalid-key
     * code while BaronForecast.disableAccessKeyRegenerate is false; with it true the
     * purgedKeyHandler, if set, is told to purge the key and false is returned, so the reply goes
     * on as ordinary data.
     */
    private boolean accessKeyPurged(JSONObject jsonObject) {
        if(jsonObject != null) {
            long error_code = -1;
            try {
                error_code = jsonObject.getLong("error_code");
            } catch (JSONException e) {
            }
            if (error_code == INVALID_ACCESS_KEY_ERROR_CODE && !BaronForecast.disableAccessKeyRegenerate) {
                return true;
            }
            else if (error_code == INVALID_ACCESS_KEY_ERROR_CODE && BaronForecast.disableAccessKeyRegenerate && BaronForecast.purgedKeyHandler != null) {
                BaronForecast.purgedKeyHandler.purgeAccessKey();
            }
        }
        return false;
    }

    /**
     * Same test for the mismatch code; with regeneration disabled it calls the same
     * purgedKeyHandler.purgeAccessKey as the purged case.
     */
    private boolean accessKeyMismatch(JSONObject jsonObject) {
        if(jsonObject != null) {
            long error_code = -1;
            try {
                error_code = jsonObject.getLong("error_code");
            } catch (JSONException e) {
            }
            if (error_code == MISMATCH_ACCESS_KEY_ERROR_CODE && !BaronForecast.disableAccessKeyRegenerate) {
                return true;
            }
            else if (error_code == MISMATCH_ACCESS_KEY_ERROR_CODE && BaronForecast.disableAccessKeyRegenerate && BaronForecast.purgedKeyHandler != null) {
                BaronForecast.purgedKeyHandler.purgeAccessKey();
            }
        }
        return false;
    }

    /**
     * Checks a parsed reply for key errors before the caller uses it. A purged key is checked
     * first and repaired through generateAndUpdateNewAccessKeys, a mismatched key through a full
     * reRegisterForAlerts with the current deviceToken. Either repair ends in actionWasRequired,
     * on which each caller repeats its own request; a null object has no error code and goes to
     * noActionRequired.
     */
    private void evaluateKeys(JSONObject jsonObject, final String errorHeader, @NonNull final EvaluateKeyCompletionHandler complete) {
        if (accessKeyPurged(jsonObject))
        {
            generateAndUpdateNewAccessKeys(new CompletionHandler() {
                @Override
                public void onSuccess() {
                    complete.actionWasRequired();
                }

                @Override
                public void onFailure(Throwable exception) {
                    // errorHeader names the caller's action, so the message reads, for example,
                    // Attempting to register. generating new keys resulted in exception.
                    String message = "Attempting to " + errorHeader + ". generating new keys resulted in exception: " + exception.getMessage();
                    complete.onFailure(new Exception(message));
                    return;
                }
            });
            return;
        }
        if (accessKeyMismatch(jsonObject)){
            reRegisterForAlerts(deviceToken, new CompletionHandler() {
                @Override
                public void onSuccess() {
                    complete.actionWasRequired();
                }

                @Override
                public void onFailure(Throwable exception) {
                    String message = "Attempting to " + errorHeader + ", reregistering alerts resulted in exception: " + exception.getMessage();
                    complete.onFailure(new Exception(message));
                    return;
                }
            });
            return;
        }
        complete.noActionRequired(jsonObject);
    }

    // utilities
    private interface RequestTaskListener {
        /**
         * Receives the response body, or null when the request failed in a way runRequest does not
         * translate.
         */
        void requestCompleted(String s);
    }

    /**
     * The provisioning context is the random per-process uuid.
     */
    private String appId() {
        return uuid;
    }

    /**
     * Verbs that runRequest maps onto Volley's Request.Method constants.
     */
    enum RequestMethodType {
        POST,
        PUT,
        DELETE,
        GET;
    }

    /**
     * Sends one request through the shared Volley queue. Success bodies go to the listener
     * unchanged. Among error responses, only HTTP status codes equal to the two access-key error
     * codes are passed on, as a synthetic {"error_code":N} body that evaluateKeys can read. Any
     * other error reaches the listener as a null body, which the callers report as a failure.
     */
    private void runRequest(RequestMethodType verb, String url, final HashMap<String, Object> postData, final RequestTaskListener listener) {
        // Starts at 0, Volley's GET; the switch covers every constant, so it is replaced in each
        // case.
        int method = 0;
        switch (verb) {
            case POST:
                method = Request.Method.POST;
                break;
            case PUT:
                method = Request.Method.PUT;
                break;
            case DELETE:
                method = Request.Method.DELETE;
                break;
            case GET:
                method = Request.Method.GET;
                break;
        }

        Request request = new StringRequest(method, url, new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                if (listener != null) {
                    listener.requestCompleted(response);
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                // networkResponse is null when no HTTP response arrived, as on a timeout or with
                // no network.
                NetworkResponse response = error.networkResponse;
                if (response != null) {
                    int status_code = response.statusCode;
                    if (status_code > 0
                            && (status_code == ServerApi.INVALID_ACCESS_KEY_ERROR_CODE || status_code == ServerApi.MISMATCH_ACCESS_KEY_ERROR_CODE)) {
                        String responseString = "{\"error_code\":" + status_code + "}";
                        if (listener != null)
                            listener.requestCompleted(responseString);
                        return;
                    }
                }
                // Any other error (timeout, no network, HTTP error status) ends the call as failed.
                if (listener != null)
                    listener.requestCompleted(null);
            }
        }) {
            @Override
            public Map<String, String> getHeaders() {
                Map<String,String> headers = new HashMap<String, String>();
                headers.put("Content-type", "application/json");

                return headers;
            }

            @Override
            public byte[] getBody() {
                // The body is the data map turned into JSON and encoded as UTF-8; a null map, as
                // for every GET and DELETE here, gives an empty body.
                byte[] body = new byte[0];

                try {
                    if (postData != null) {
                        String json = JsonConversion.jsonObjectToString(new JSONObject(postData));
                        body = json.getBytes("UTF8");
                    }
                } catch (IOException e) {
                    // A failure is only logged, and the request goes out with the empty body.
                    VolleyLog.e("IOException @ " + this.getClass().getSimpleName());
                }
                return body;
            }

        };
        // All requests share one tag, so Volley's cancelAll with it can drop every pending call
        // from this class.
        request.setTag("BSForecast_ServerAPI_Request");
        requestQueue.add(request);
    }
    // -------------------------------------------------------------------------------------------
    // helpers

    public HashMap<String, Object> locationHashMap(BSAlertsLocationModel location) {
        // Builds the map that initLocation and updateLocation send. The location named Current
        // Location is labelled mobile; others use their nickname. location_value is GeoJSON text
        // with longitude first, so latitude 34.7 and longitude -86.6 give coordinates
        // [-86.6,34.7].
        HashMap<String, Object> data = new HashMap<String, Object>();

        // active is sent as the string true, not a JSON boolean.
        data.put("active", "true");

        if (location.getNickName().equals("Current Location")) {
            data.put("label", "mobile");
        }
        else {
            data.put("label", location.getNickName());
        }

        data.put("location_type", "geojson");
        String locationValue = "{\"type\": \"Point\",\"coordinates\": [" + location.getCoordinate().longitude + "," + location.getCoordinate().latitude + "]}";
        data.put("location_value", locationValue);

        return data;
    }

    /**
     * Builds the ts and sig query parameters for an alerts URL. The signed text has three lines:
     * the verb, which is GET whatever verb runRequest uses, then /v2/ with access key and path,
     * then ts with the time in seconds. For key K, path subscriber/42 and ts 100 it signs GET,
     * /v2/K/subscriber/42 and ts=100 joined by newlines, and returns ts=100&sig= followed by the
     * base64 HMAC.
     */
    private String getFullSig(String path, String subscription_profiles)
    {
        long ts = new Date().getTime();

        // Milliseconds to whole seconds, dropping the remainder.
        ts = ts / 1000;

        String method = "GET";
        String format = "%1$s\n/v2/%2$s/%3$s\nts=%5$d";
        if (!subscription_profiles.isEmpty()) {
            // With a non-empty second argument the extra text goes between the path line and the
            // timestamp, joined by "&". Every caller passes "", so only the first format is
            // used.
            format = "%1$s\n/v2/%2$s/%3$s\n%4$s&ts=%5$d";
        }
        String stringToSign = String.format(Locale.US, format, method, this.sharedAccessKey, path, subscription_profiles, ts);

        // doFinal also resets the Mac, so the shared instance can sign the next request; getBytes
        // uses the platform charset.
        byte[] sigBytes = mac.doFinal(stringToSign.getBytes());
        String base64Sig = Util.base64encode(sigBytes, true);
        String signature = String.format(Locale.US, "ts=%1$d&sig=%2$s", ts, base64Sig);

        return signature;
    }

    /**
     * Same signature with an explicit key and Mac, so updateAccessKeys can sign a URL under the
     * new key before the new pair is stored.
     */
    private String getFullSig(String path, String subscription_profiles, String accessKey, Mac macToUse) {
        long ts = new Date().getTime();

        ts = ts / 1000;

        String method = "GET";
        String format = "%1$s\n/v2/%2$s/%3$s\nts=%5$d";
        if (!subscription_profiles.isEmpty()) {
            format = "%1$s\n/v2/%2$s/%3$s\n%4$s&ts=%5$d";
        }
        String stringToSign = String.format(Locale.US, format, method, accessKey, path, subscription_profiles, ts);

        byte[] sigBytes = macToUse.doFinal(stringToSign.getBytes());
        String base64Sig = Util.base64encode(sigBytes, true);
        String signature = String.format(Locale.US, "ts=%1$d&sig=%2$s", ts, base64Sig);

        return signature;
    }

    /**
     * Signature for the search service: the access key and the time in seconds joined by a colon,
     * for example K:100, signed with the same Mac and returned as ts and sig parameters.
     */
    private String getLocationsSig()
    {
        long ts = new Date().getTime();
        ts = ts / 1000;

        String stringToSign = String.format(Locale.US, "%1$s:%2$s", this.sharedAccessKey, ts);

        byte[] sigBytes = mac.doFinal(stringToSign.getBytes());
        String base64Sig = Util.base64encode(sigBytes, true);
        String signature = String.format(Locale.US, "ts=%1$d&sig=%2$s", ts, base64Sig);

        return signature;
    }

    /**
     * Builds an HMAC-SHA1 Mac from the secret's bytes in the platform charset; a null secret
     * throws NullPointerException from getBytes.
     */
    private Mac initMac(String shared_key) throws InvalidKeyException, NoSuchAlgorithmException {
        SecretKeySpec secret_key = new SecretKeySpec(shared_key.getBytes(), "HmacSHA1");
        Mac macLocal = Mac.getInstance("HmacSHA1");
        macLocal.init(secret_key);
        return macLocal;
    }

    /**
     * Moves the subscriber to a new key pair. The URL is under the new key and signed with a Mac
     * from the new secret, while the body carries old_access_key, the current key signed with the
     * current Mac. Any parseable reply stores the new pair, rebuilds the Mac and saves; a null or
     * unparseable body ends in onFailure.
     */
    public void updateAccessKeys(final String accessKey, final String accessKeySecret, @NonNull final CompletionHandler complete) {

        if (subscriptionId == null || subscriptionId.isEmpty())
        {
            String moreInfo = "Failure to update access keys with server but to empty subscription id.";
            complete.onFailure(new Exception(moreInfo));
            return;
        }

        final Mac macToUse;
        try {
            // A bad new secret fails before any request is made.
            macToUse = initMac(accessKeySecret);
        } catch (Exception e) {
            complete.onFailure(e);
            return;
        }

        String url = "";
        try {
            url = this.secureAlertsUrl + accessKey + "/subscriber/" + this.subscriptionId + "?" + getFullSig("subscriber/" + this.subscriptionId, "", accessKey, macToUse);
        }
        catch (Exception e)
        {
            complete.onFailure(e);
            return;
        }


        // Runs before the reply handler replaces the fields, so it signs the old key with the old
        // Mac.
        byte[] rawText = this.mac.doFinal(this.sharedAccessKey.getBytes());

        String signature;

        signature = Util.base64encode(rawText, false);

        // For example a/b+c becomes a_b-c after the two replacements.
        signature = signature.replace("/", "_"); //-   # for url safe equivalent
        signature = signature.replace("+", "-"); //-   # for url safe equivalent

        HashMap<String, Object> updateData = new HashMap<String, Object>();
        updateData.put("old_access_key", signature);

        RequestTaskListener listener = new RequestTaskListener () {
            public void requestCompleted(String s){

                JSONObject jsonObject = null;
                if (s != null) {
                    try {
                        jsonObject = new JSONObject(s);
                    } catch (JSONException e) {
                        e.printStackTrace();
                        complete.onFailure(e);
                        return;
                    }
                }

                // Any parsed body counts as acceptance; the key is written directly and the secret
                // through its setter so the Mac follows it.
                if (jsonObject != null) {
                    try {
                        ServerApi.getInstance().sharedAccessKey = accessKey;
                        ServerApi.getInstance().setSharedAccessKeySecret(accessKeySecret);
                    }
                    catch (Exception e) {
                        complete.onFailure(e);
                        return;
                    }
                    ServerApi.getInstance().save();
                    complete.onSuccess();
                }
                else {
                    String moreInfo = "Updating access keys failed due to null json in result";
                    Logger.iLog(kLogTag, moreInfo, getContext());
                    complete.onFailure(new Exception(moreInfo));
                    return;
                }
            }};
        runRequest(RequestMethodType.PUT, url, updateData, listener);
    }
}
