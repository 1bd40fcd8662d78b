/*
 * Drives StartupManager against the stub server and records each delegate callback by name, in
 * call order. It checks the full phase sequence with alert registration and weather fetch, and
 * that places added later, or after the server forgot the subscriber, keep their alert
 * subscriptions. It also checks that missing network stops startup at once. The last test checks
 * that the LocationUpdateTimer alarm can be set, run in a fresh SDK state and cancelled.
 */
package com.sybemex.forecastsdk.controllers;

import static com.sybemex.forecastsdk.controllers.SdkTestSupport.await;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlarmManager;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;

import com.google.android.gms.maps.model.LatLng;
import com.sybemex.forecastsdk.models.BSLocationModel;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.List;

import stubserver.AlertsApi;
import stubserver.StubServer;

@RunWith(RobolectricTestRunner.class)
public class StartupTest {

    private StubServer server;
    /**
     * Delegate method names in the order startup called them.
     */
    private final List<String> calls = new ArrayList<>();
    private Activity activity;

    @Before
    public void setUp() throws Exception {
        server = SdkTestSupport.start();
        // A real created and resumed activity for beginStartup to use.
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        // A dynamic proxy implements every delegate method by adding the method's name to calls,
        // so the tests can assert the exact sequence without a hand-written delegate.
        StartupManager.getInstance().delegate = (StartupManagerDelegate) Proxy.newProxyInstance(
                getClass().getClassLoader(), new Class<?>[]{StartupManagerDelegate.class},
                (proxy, method, args) -> calls.add(method.getName()));
    }

    @After
    public void tearDown() {
        SdkTestSupport.stop(server);
    }

    /** Startup runs its phases in order to startupComplete, without Google Play services. */
    @Test
    public void startupRunsEveryPhaseInOrder() throws Exception {
        BSFavLocManager.getInstance().load();
        // One saved place, so the subscription and weather phases have something to act on.
        BSFavLocManager.getInstance().addLocation(new BSLocationModel(new LatLng(34.73, -86.59), "Huntsville", "US", "AL", null));
        StartupManager.getInstance().beginStartup(activity, false, false);
        // Polls the main looper until the final callback has been recorded.
        await(() -> calls.contains("startupComplete"));

        assertEquals("[checkInternetComplete, initComplete, loadComplete, gpsQueryComplete, gpsStartComplete, "
                + "mergeLocationsComplete, fmComplete, registerComplete, enableAlertsComplete, "
                + "fetchSubscriptionsComplete, updateSubscriptionsComplete, weatherFetchComplete, startupComplete]",
                calls.toString());
        assertTrue(BaronForecast.getInstance().isBaronAlertsActive());
        // The server's subscriber map has one entry, so startup registered the device once.
        assertEquals("the device registers once", 1, AlertsApi.subscribers.size());
        BSLocationModel loc = BSFavLocManager.getInstance().getLocations().get(0);
        // Looked up under the device's subscription id and the place's uuid; the count is the
        // number of alert types startup subscribed this place to.
        assertEquals(5, AlertsApi.subscribers.get(BaronForecast.getInstance().getSubscriptionID())
                .getAsJsonObject("subscriptions").getAsJsonArray(loc.getUuid()).size());
        // Startup also fetched this place's weather.
        assertNotNull(loc.getCondition());
    }

    /**
     * Asks the SDK for current alerts, blocks on the result holder, and returns the length of its
     * notices array; this shows what the server now has on record for the subscriber.
     */
    private int notices() throws InterruptedException {
        AlertsTest.Result r = new AlertsTest.Result();
        BaronForecast.getInstance().retrieveAlerts(r);
        return r.await().json.optJSONArray("notices").length();
    }

    /** A place added while the app runs, and every place after the service forgot the subscriber, keep alerts. */
    @Test
    public void addedAndReinstalledPlacesAreSubscribed() throws Exception {
        BSFavLocManager fav = BSFavLocManager.getInstance();
        fav.load();
        fav.addLocation(new BSLocationModel(new LatLng(34.73, -86.59), "Huntsville", "US", "AL", null));
        fav.addLocation(new BSLocationModel(new LatLng(51.5, -0.12), "London", "GB", null, null));
        StartupManager.getInstance().beginStartup(activity, false, false);
        await(() -> calls.contains("startupComplete"));
        // With both places subscribed by startup, the server returns one notice.
        assertEquals(1, notices());

        BSLocationModel denver = new BSLocationModel(new LatLng(39.74, -104.99), "Denver", "US", "CO", null);
        // No subscribe call follows: adding the place alone must send its subscription to the
        // server.
        fav.addLocation(denver);
        // Polls the server's record until Denver's uuid is in the subscriber's subscriptions.
        await(() -> AlertsApi.subscribers.get(BaronForecast.getInstance().getSubscriptionID())
                .getAsJsonObject("subscriptions").has(denver.getUuid()));
        assertEquals(2, notices());

        // Empties the server's subscribers, so it no longer knows the device's subscription id.
        AlertsApi.subscribers.clear();
        assertEquals("re-registered, the places send their subscriptions again", 2, notices());
    }

    /** With no network, startup only says so. */
    @Test
    public void noInternetStopsStartup() {
        ConnectivityManager cm = (ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE);
        // A null active network makes the connectivity check fail.
        shadowOf(cm).setActiveNetworkInfo(null);
        StartupManager.getInstance().beginStartup(activity, false, false);
        // Checked with no await: the check ends startup at once, and noInternetFound is the only
        // callback.
        assertEquals("[noInternetFound]", calls.toString());
    }

    /** The 10-minute alarm is set, wakes the SDK state in a fresh process, and is cancelled. */
    @Test
    public void locationUpdateTimerSetsRunsAndCancels() {
        Context app = RuntimeEnvironment.getApplication();
        // Saves what a previous process would have left: a subscription id and a logged-in flag
        // under the key the SDK reads.
        app.getSharedPreferences("com.sybemex.forecastsdk.forecast", Context.MODE_PRIVATE).edit()
                .putString("server_api", "{\"subscriptionId\":\"sub-7\",\"loggedIn\":true}").commit();
        LocationUpdateTimer.setAlarm(app);
        assertTrue(LocationUpdateTimer.isAlarmSet(app));
        AlarmManager am = (AlarmManager) app.getSystemService(Context.ALARM_SERVICE);
        // 10 × 60 × 1000 = 600000 ms, so the alarm repeats every ten minutes.
        assertEquals(10 * 60 * 1000, shadowOf(am).getNextScheduledAlarm().getIntervalMs());

        // Calls the receiver directly, as the alarm would; it must reload the saved server state
        // and the device manager.
        new LocationUpdateTimer().onReceive(app, new Intent(app, LocationUpdateTimer.class));
        assertEquals("sub-7", ServerApi.getInstance().getSubscriptionId());
        assertTrue(BSDeviceManager.getInstance().hasLoaded());

        LocationUpdateTimer.cancelAlarm(app);
        assertFalse(LocationUpdateTimer.isAlarmSet(app));
        // Setting the alarm again after cancelling works.
        LocationUpdateTimer.setAlarm(app);
        assertTrue(LocationUpdateTimer.isAlarmSet(app));
    }
}
