/*
 * Tests of the application class that Robolectric creates for each test. They check what it sets
 * up at startup, and that loadConfig does nothing when the process is the ":bg" one. They also
 * cover requests signed with the SDK keys, how resetAccessKey renews the keystore pair, including
 * two callers racing on the private authLock, and the prefs database and connectivity callback.
 * Only the tests that need HTTP start the stub server; @After stops whatever the field holds.
 */
package com.bradanor.mobilemet.modules.application;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.os.Process;
import android.util.Pair;

import com.bradanor.android.AndroidBaronWebConnector;
import com.bradanor.mobilemet.R;
import com.bradanor.mobilemet.utils.database.MyPrefsDatabase;
import com.bradanor.mobilemet.utils.weather.WeatherImageLookupTable;
import com.bradanor.velocityweather.Core.SDKConfiguration;

import com.sybemex.forecastsdk.controllers.SdkTestSupport;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.IOException;
import java.lang.reflect.Field;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Collections;

import stubserver.ConfigApi;
import stubserver.StubServer;

@RunWith(RobolectricTestRunner.class)
public class SybeMexApplicationTest {
    private StubServer server;

    @After
    public void stopServer() {
        SdkTestSupport.stop(server);
    }

    private void startServer() throws IOException {
        server = SdkTestSupport.serve();
    }

    @Test
    public void startsAnalyticsSdkConnectorAndConfigButNoConfigInTheBgProcess() {
        // The cast holds only because the application Robolectric builds for the test is a
        // SybeMexApplication; getInstance must return that same object.
        SybeMexApplication app = (SybeMexApplication) RuntimeEnvironment.getApplication();
        assertSame(app, SybeMexApplication.getInstance());
        assertNotNull(app.config);
        assertNotNull(app.tabController);
        assertNotNull(app.getPrefsDatabase());
        assertNotNull(app.getBaronWebConnector());
        assertTrue(WeatherImageLookupTable.isLoaded());
        // Startup must have handed the privateAccessKey resource to the SDK as its shared access
        // key.
        assertEquals(app.getString(R.string.privateAccessKey), SDKConfiguration.getSharedAccessKey());

        ActivityManager manager = (ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE);
        // A fake process list with one entry named "<package>:bg" at this test's own pid makes the
        // app believe it runs in the background process.
        ActivityManager.RunningAppProcessInfo bg = new ActivityManager.RunningAppProcessInfo(
                app.getPackageName() + ":bg", Process.myPid(), null);
        shadowOf(manager).setProcesses(Collections.singletonList(bg));
        // Clearing config first means the null afterwards can only be explained by loadConfig
        // skipping the load in the background process.
        app.config = null;
        app.loadConfig();
        assertNull(app.config);
    }

    @Test
    public void theForecastKeysSignWeatherRequests() throws Exception {
        startServer();
        String key = SDKConfiguration.getSharedAccessKey();
        HttpURLConnection request = (HttpURLConnection) new URL(SDKConfiguration.signUrl(
                server.url() + "/v1/" + key + "/reports/geocode/city.json?name=Hunts")).openConnection();
        // The signed URL is sent to the stub server, and a 200 response is the pass condition.
        assertEquals(200, request.getResponseCode());
        request.disconnect();
    }

    @Test
    public void keysComeFromTheKeystoreAndAResetReplacesOnlyTheCurrentPair() throws Exception {
        startServer();
        SybeMexApplication app = SybeMexApplication.getInstance();
        MyPrefsDatabase db = app.getPrefsDatabase();
        String host = app.getString(R.string.hostName);
        String key = app.getString(R.string.baronKeystoreKey);
        // No key pair is stored for this host and keystore key before one is generated.
        assertNull(db.getAuth(host, key));

        db.generateNewAuthKeys(key, host);
        Pair<String, String> first = db.getAuth(host, key);
        // The stored secret must equal the one the stub's ConfigApi issued for that key, which
        // shows the pair came from the keystore.
        assertEquals(ConfigApi.issuedKeys.get(first.first), first.second);

        // A reset naming a key that is not the current one leaves the stored pair alone.
        app.resetAccessKey("an-old-key");
        assertEquals(first.first, db.getAuth(host, key).first);

        // A reset naming the current key replaces it; both the database and the web connector must
        // then hold the new key.
        app.resetAccessKey(first.first);
        Pair<String, String> second = db.getAuth(host, key);
        assertNotEquals(first.first, second.first);
        assertEquals(second.first, app.getBaronWebConnector().getAuth().key);

        // Two callers reporting the same stale key at once, both let in together, renew it once.
        Field authLock = SybeMexApplication.class.getDeclaredField("authLock");
        authLock.setAccessible(true);
        // The count of issued keys is taken before the race; exactly one more must follow.
        int issued = ConfigApi.issuedKeys.size();
        Thread[] callers = {new Thread(() -> app.resetAccessKey(second.first)), new Thread(() -> app.resetAccessKey(second.first))};
        // Holding authLock from the test makes both callers block on it inside resetAccessKey with
        // the same stale key.
        synchronized (authLock.get(app)) {
            for (Thread caller : callers) {
                caller.start();
            }
            for (Thread caller : callers) {
                // The loop ends only once the caller is BLOCKED, so it relies on resetAccessKey
                // waiting on authLock; both are then in line before the lock is released.
                while (caller.getState() != Thread.State.BLOCKED) {
                    Thread.sleep(10);
                }
            }
        }
        for (Thread caller : callers) {
            caller.join();
        }
        // Only one new pair is issued, so the caller that gets the lock second sees that the key
        // was already replaced and does not renew again.
        assertEquals(issued + 1, ConfigApi.issuedKeys.size());

        // A connector without the app's open secret is refused by the keystore.
        AndroidBaronWebConnector other = new AndroidBaronWebConnector(null, host, "", "", app.getString(R.string.keystoreHostName),
                "", key, "wrong-secret", "test", "");
        try {
            other.requestNewAuth(key, host);
            fail();
        } catch (IOException expected) {
        }
    }

    @Test
    public void keepsPlacesAndOptions() {
        MyPrefsDatabase db = SybeMexApplication.getInstance().getPrefsDatabase();
        // Two places are saved and p1 is deleted, so exactly one row, p2, must remain.
        db.savePlace("p1", "Boston", 42.36, -71.06, "US");
        db.savePlace("p2", "Albany", 42.65, -73.75, "US");
        db.deletePlace("p1");
        try (Cursor places = db.getPlaces()) {
            assertEquals(1, places.getCount());
            places.moveToFirst();
            assertEquals("p2", places.getString(0));
            assertEquals("Albany", places.getString(places.getColumnIndexOrThrow("name")));
            // Column 3 of the places cursor holds p2's second coordinate, -73.75.
            assertEquals(-73.75, places.getDouble(3), 1e-9);
        }
        db.setOption("theme", "dark");
        // The option is read through a new MyPrefsDatabase, so it has to come from storage rather
        // than from the first instance.
        assertEquals("dark", new MyPrefsDatabase(RuntimeEnvironment.getApplication()).getOptions().getString("theme"));
    }

    @Test
    public void tellsTheConnectionListenerWhenTheNetworkGoes() {
        SybeMexApplication app = SybeMexApplication.getInstance();
        // A Boolean array starts as null, so a null after the broadcast would show the listener
        // was never called.
        final Boolean[] connected = new Boolean[1];
        app.setConnectionListener(isConnected -> connected[0] = isConnected);
        // Setting the active network to none makes the connectivity broadcast report a lost
        // connection.
        shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        // The broadcast is delivered on the main looper, which must be idled before the listener
        // has run.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(Boolean.FALSE, connected[0]);
    }
}
