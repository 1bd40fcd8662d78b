package com.sybemex.forecastsdk.controllers;

import static com.sybemex.forecastsdk.controllers.SdkTestSupport.await;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import com.google.android.gms.maps.model.LatLng;
import com.google.gson.JsonObject;
import com.sybemex.forecastsdk.interfaces.CompletionHandler;
import com.sybemex.forecastsdk.interfaces.PostCompletionHandler;
import com.sybemex.forecastsdk.models.BSDeviceLocationModel;
import com.sybemex.forecastsdk.models.BSLocationModel;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Arrays;

import stubserver.AlertsApi;
import stubserver.SdkKeys;
import stubserver.StubServer;

@RunWith(RobolectricTestRunner.class)
public class AlertsTest {

    /** Takes one call's outcome: "ok" (with its reply) or the failure. */
    static class Result implements CompletionHandler, PostCompletionHandler {
        Object value;
        JSONObject json;

        @Override public void onSuccess() { value = "ok"; }
        @Override public void onSuccess(JSONObject response) { json = response; value = "ok"; }
        @Override public void onFailure(Throwable exception) { value = exception; }

        Result await() throws InterruptedException {
            SdkTestSupport.await(() -> value != null);
            return this;
        }
    }

    private StubServer server;
    private BaronForecast bf;
    private BSLocationModel huntsville;
    private BSLocationModel denver;

    @Before
    public void setUp() throws Exception {
        server = SdkTestSupport.start();
        bf = BaronForecast.getInstance();
        BSFavLocManager.getInstance().load();
        huntsville = new BSLocationModel(new LatLng(34.73, -86.59), "Huntsville", "US", "AL", null);
        denver = new BSLocationModel(new LatLng(39.74, -104.99), "Denver", "US", "CO", null);
        BSFavLocManager.getInstance().addLocation(huntsville);
        BSFavLocManager.getInstance().addLocation(denver);
    }

    @After
    public void tearDown() {
        SdkTestSupport.stop(server);
    }

    private JsonObject subscriber() {
        return AlertsApi.subscribers.get(bf.getSubscriptionID());
    }

    private void enable() throws Exception {
        bf.setDeviceToken("token-1");
        Result r = new Result();
        bf.enableAlerts(r);
        assertEquals("ok", r.await().value);
    }

    private JSONObject alerts() throws Exception {
        Result r = new Result();
        bf.retrieveAlerts(r);
        assertEquals("ok", r.await().value);
        return r.json;
    }

    /** Alerts on — shared key, register with the token, activate, install each location. */
    @Test
    public void enableAlertsRegistersActivatesAndInstallsLocations() throws Exception {
        assertFalse(bf.isBaronAlertsActive());
        enable();
        assertTrue(bf.isBaronAlertsActive());
        JsonObject sub = subscriber();
        assertEquals("active", sub.get("status").getAsString());
        assertEquals("token-1", sub.get("delivery_token").getAsString());
        assertEquals("token-1", bf.getDeviceToken());
        assertEquals(2, sub.getAsJsonArray("locations").size());
        String firstId = sub.getAsJsonArray("locations").get(0).getAsJsonObject().get("location_id").getAsString();
        assertEquals(firstId, BSFavLocManager.getInstance().getLocations().get(0).getUuid());

        // The device location follows its fixes on the server (label "mobile").
        BSDeviceManager.getInstance().load();
        android.location.Location fix = new android.location.Location("gps");
        fix.setLatitude(51.5);
        fix.setLongitude(-0.12);
        GPSManager.getInstance().onLocationChanged(fix);
        BSDeviceLocationModel device = BSDeviceManager.getInstance().getDeviceLocation(true, false, false);
        SdkTestSupport.await(() -> device.getUuid().startsWith("loc"));
        assertEquals("mobile", sub.getAsJsonArray("locations").get(2).getAsJsonObject().get("label").getAsString());
        assertEquals(sub.getAsJsonArray("locations").get(2).getAsJsonObject().get("location_id").getAsString(),
                device.getUuid());
    }

    /** Request bodies stay valid JSON: names with quotes or backslashes, nulls, other values. */
    @Test
    public void requestBodiesAreValidJson() throws Exception {
        String name = "Lake \"Home\" \\ North";
        BSFavLocManager.getInstance().addLocation(new BSLocationModel(new LatLng(40.7, -74.0), name, "US", "NY", null));
        enable();
        assertEquals(name, subscriber().getAsJsonArray("locations").get(2).getAsJsonObject().get("label").getAsString());

        java.util.HashMap<String, Object> map = new java.util.LinkedHashMap<>();
        map.put("a\"b", Arrays.asList("x\\y\n", null));
        map.put("c", 'c');
        map.put("arr", new org.json.JSONArray().put("q\"").put(JSONObject.NULL));
        map.put("z", null);
        assertEquals("{\"k\" : null,\"m\" : {\"a\\\"b\" : [\"x\\\\y\\u000a\"],\"c\" : \"c\",\"arr\" : [\"q\\\"\",null]}}",
                JsonConversion.jsonObjectToString(new JSONObject().put("k", JSONObject.NULL).put("m", map)));
    }

    /** Alert types, a location's subscriptions and their update. */
    @Test
    public void subscriptionsAreFetchedAndUpdated() throws Exception {
        enable();
        Result types = new Result();
        bf.getSubscriptionTypes(types);
        assertEquals(5, types.await().json.getJSONArray("alert_types").length());

        huntsville.setSubscriptions(Arrays.asList("WIN", "TOR"));
        Result update = new Result();
        bf.updateSubscriptions(huntsville, update);
        assertEquals("ok", update.await().value);
        Result subs = new Result();
        bf.getSubscriptions(huntsville, subs);
        assertEquals("[\"WIN\",\"TOR\"]", subs.await().json.getJSONArray("subscriptions").toString());
    }

    /** The subscriber's notices, narrowed to the alert locations a push or widget set. */
    @Test
    public void noticesFollowSubscriptionsAndAlertLocations() throws Exception {
        enable();
        huntsville.setSubscriptions(Arrays.asList("WIN"));
        denver.setSubscriptions(Arrays.asList("WSW"));
        Result a = new Result();
        Result b = new Result();
        bf.updateSubscriptions(huntsville, a);
        bf.updateSubscriptions(denver, b);
        a.await();
        b.await();
        assertEquals(2, alerts().getJSONArray("notices").length());

        bf.setAlertLocations(new LatLng[]{denver.getCoordinate()});
        JSONObject only = alerts();
        assertEquals(1, only.getJSONArray("notices").length());
        assertEquals("Winter Storm Warning", only.getJSONArray("notices").getJSONObject(0).getString("type"));
    }

    /** 800103 rotates the key pair and retries; 403101 re-registers and retries. */
    @Test
    public void keyErrorsRotateOrReRegisterThenRetry() throws Exception {
        enable();
        String oldKey = subscriber().get("key").getAsString();
        SdkKeys.purge(oldKey);
        alerts();
        String newKey = subscriber().get("key").getAsString();
        assertNotEquals(oldKey, newKey);
        alerts(); // signed with the new secret too

        String oldId = bf.getSubscriptionID();
        AlertsApi.subscribers.clear();
        alerts();
        assertNotEquals(oldId, bf.getSubscriptionID());
        assertEquals(2, subscriber().getAsJsonArray("locations").size());
    }

    /** With key regeneration off, a purged key only reaches purgedKeyHandler. */
    @Test
    public void disabledRegenerationOnlyCallsPurgeHandler() throws Exception {
        enable();
        final int[] purged = {0};
        BaronForecast.disableAccessKeyRegenerate = true;
        BaronForecast.purgedKeyHandler = () -> purged[0]++;
        String key = subscriber().get("key").getAsString();
        SdkKeys.purge(key);
        alerts();
        assertEquals(1, purged[0]);
        assertEquals(key, subscriber().get("key").getAsString());
    }

    /** The app's new keys: updateAccessKeys moves the subscriber, setAlertKeys only keeps them. */
    @Test
    public void appKeysAreTakenOver() throws Exception {
        enable();
        SdkKeys.add("app-key-2", "app-secret-2");
        Result r = new Result();
        bf.updateAccessKeys("app-key-2", "app-secret-2", r);
        assertEquals("ok", r.await().value);
        assertEquals("app-key-2", subscriber().get("key").getAsString());
        alerts();

        String id = bf.getSubscriptionID();
        SdkKeys.add("app-key-3", "app-secret-3");
        bf.setAlertKeys("app-key-3", "app-secret-3");
        alerts(); // a key the subscriber does not have (403101): registered anew
        assertNotEquals(id, bf.getSubscriptionID());
    }

    /** An HTTP error or no server reaches onFailure. */
    @Test
    public void failedCallsReachOnFailure() throws Exception {
        enable();
        bf.setAlertKeys(subscriber().get("key").getAsString(), "wrong-secret");
        Result refused = new Result();
        bf.retrieveAlerts(refused);
        assertTrue(refused.await().value instanceof Throwable);

        server.stop();
        Result offline = new Result();
        bf.getSubscriptionTypes(offline);
        assertTrue(offline.await().value instanceof Throwable);
    }

    /** A new push token reaches the server through ping. */
    @Test
    public void newTokenIsSentByPing() throws Exception {
        enable();
        bf.setDeviceToken("token-2");
        bf.ping();
        SdkTestSupport.await(() -> "token-2".equals(subscriber().get("delivery_token").getAsString()));
        ServerApi.getInstance().load();
        assertEquals("token-2", bf.getDeviceToken());
    }

    /** Old alerts data is moved into ServerApi. */
    @Test
    public void legacyAlertsDataIsCarriedOver() {
        RuntimeEnvironment.getApplication().getSharedPreferences("com.sybemex.bsalerts.bsalerts", Context.MODE_PRIVATE)
                .edit().putString("notification_manager", "{\"c\":\"sub-9\",\"b\":\"old-token\",\"f\":\"k9\","
                        + "\"g\":\"s9\",\"i\":true}").commit();
        assertTrue(new LegacyAlertsLoader().load(RuntimeEnvironment.getApplication()));
        assertEquals("sub-9", bf.getSubscriptionID());
        assertEquals("old-token", bf.getDeviceToken());
        assertTrue(bf.isBaronAlertsActive());
    }
}
