/*
 * Exercises the push messaging service under Robolectric: incoming messages, the notification and
 * tap intent they produce, and token refresh. push builds a RemoteMessage and hands it to a
 * freshly set-up service. It then reads back the notification posted under id 28193 and the intent
 * saved in its content PendingIntent. The tests check which saved places become alert locations,
 * the notification channel and text, and how each push type maps to a tab extra. The last test
 * checks that a new token is stored in the SDK and reaches the alerts server's subscriber record
 * after startup.
 */
package com.bradanor.mobilemet.services;

import static com.sybemex.forecastsdk.controllers.SdkTestSupport.await;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;

import com.bradanor.mobilemet.R;
import com.bradanor.mobilemet.modules.application.SybeMexApplication;
import com.bradanor.mobilemet.modules.intro.activities.LandingPageActivity;
import com.bradanor.mobilemet.modules.intro.controllers.StartupController;
import com.google.android.gms.maps.model.LatLng;
import com.google.firebase.messaging.RemoteMessage;
import com.google.gson.JsonObject;
import com.sybemex.forecastsdk.controllers.BSFavLocManager;
import com.sybemex.forecastsdk.controllers.BaronForecast;
import com.sybemex.forecastsdk.controllers.SdkTestSupport;
import com.sybemex.forecastsdk.models.BSLocationModel;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Field;

import stubserver.AlertsApi;
import stubserver.StubServer;

@RunWith(RobolectricTestRunner.class)
public class BSFirebaseMessagingServiceTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private final NotificationManager notifications = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
    private StubServer server;

    @After
    public void tearDown() {
        SdkTestSupport.stop(server);
    }

    /** Firebase hands the service a push with these data (null values left out). */
    private Intent push(String type, String dataID, String dataURL, String locations) {
        RemoteMessage.Builder message = new RemoteMessage.Builder("sender@fcm.googleapis.com")
                .addData("message", "Tornado warning for your area");
        if (type != null) message.addData("type", type);
        if (dataID != null) message.addData("dataID", dataID);
        if (dataURL != null) message.addData("dataURL", dataURL);
        if (locations != null) message.addData("locations", locations);
        // setupService creates the service first, so onMessageReceived runs with its context in
        // place.
        Robolectric.setupService(BSFirebaseMessagingService.class).onMessageReceived(message.build());
        // Posting again under the same id replaces the earlier notification, so this always reads
        // the latest push.
        Notification n = shadowOf(notifications).getNotification(28193);
        return shadowOf(n.contentIntent).getSavedIntent();
    }

    /** A push alerts the saved locations it names and posts a notification opening its tab. */
    @Test
    public void pushSetsAlertLocationsAndPostsANotificationThatOpensItsTab() throws Exception {
        BSFavLocManager.getInstance().load();
        BSLocationModel huntsville = new BSLocationModel(new LatLng(34.73, -86.59), "Huntsville", "US", "AL", null);
        BSLocationModel denver = new BSLocationModel(new LatLng(39.74, -104.99), "Denver", "US", "CO", null);
        BSFavLocManager.getInstance().addLocation(huntsville);
        BSFavLocManager.getInstance().addLocation(denver);
        // A fresh process: the service loads the saved locations itself.
        Field instance = BSFavLocManager.class.getDeclaredField("instance");
        instance.setAccessible(true);
        // The name "instance" must match the manager's private static field, or getDeclaredField
        // throws NoSuchFieldException.
        instance.set(null, null);
        // A stored cookie of 4 leads to the tabSwitchCookie of 5 expected on the tap intent below.
        app.getSharedPreferences("AlertConfiguration", Context.MODE_PRIVATE).edit().putInt("lastTabSwitchCookie", 4).commit();

        // The uuid list puts an unknown id between two saved ones. The expected alert locations
        // keep the list's order, Denver then Huntsville, and drop the unknown.
        Intent tap = push("std-rss-article", "a7", "https://news.example/a7",
                "[\"" + denver.getUuid() + "\",\"no-such-place\",\"" + huntsville.getUuid() + "\"]");

        assertArrayEquals(new LatLng[]{denver.getCoordinate(), huntsville.getCoordinate()},
                BaronForecast.getInstance().getAlertLocations());
        assertTrue(SybeMexApplication.getInstance().startingFromPush);
        // The channel must exist with high importance. Its id "channel-baron" is checked on the
        // notification as well.
        assertEquals(NotificationManager.IMPORTANCE_HIGH, notifications.getNotificationChannel("channel-baron").getImportance());
        Notification n = shadowOf(notifications).getNotification(28193);
        assertEquals("channel-baron", n.getChannelId());
        assertEquals(app.getString(R.string.app_name), n.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
        assertEquals("Tornado warning for your area", n.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        assertEquals(LandingPageActivity.class.getName(), tap.getComponent().getClassName());
        assertTrue(tap.getBooleanExtra("deepLink", false));
        assertTrue(tap.getBooleanExtra("openedFromPush", false));
        // Push type "std-rss-article" is expected to arrive as the tab name STD_RSS_ARTICLE.
        assertEquals("STD_RSS_ARTICLE", tap.getStringExtra("tab"));
        assertEquals("a7", tap.getStringExtra("dataID"));
        assertEquals("https://news.example/a7", tap.getStringExtra("dataURL"));
        assertEquals(5, tap.getIntExtra("tabSwitchCookie", 0));
    }

    /** Each push type opens its tab with only the data that tab takes; unknown types open the map. */
    @Test
    public void pushTypesMapToTabsAndUnmatchedLocationsKeepTheAlertList() throws Exception {
        LatLng[] before = {new LatLng(1, 2)};
        // A known alert list is set first, so the next assertion can show that an all-unmatched
        // list leaves it unchanged.
        BaronForecast.getInstance().setAlertLocations(before);

        Intent web = push("std-ext-web", "w1", "https://example.org/page", "[\"no-such-place\"]");
        assertEquals("STD_WEB", web.getStringExtra("tab"));
        assertEquals("https://example.org/page", web.getStringExtra("dataURL"));
        assertArrayEquals(before, BaronForecast.getInstance().getAlertLocations());

        Intent twitter = push("std-twitter", "t1", "https://twitter.example/wx", null);
        assertEquals("STD_TWITTER", twitter.getStringExtra("tab"));
        assertEquals("https://twitter.example/wx", twitter.getStringExtra("dataURL"));
        // Twitter keeps the URL but drops the id, while UGC below drops the URL.
        assertNull(twitter.getStringExtra("dataID"));

        Intent ugc = push("std-ugc", "u1", "https://example.org/u", null);
        assertEquals("STD_UGC", ugc.getStringExtra("tab"));
        assertFalse(ugc.hasExtra("dataURL"));

        // A push with no type falls back to the map tab.
        Intent other = push(null, null, null, null);
        assertEquals("STD_MAP", other.getStringExtra("tab"));
        // All four pushes use the same id, so only one notification remains.
        assertEquals(1, shadowOf(notifications).size());
    }

    /** A new token goes to the SDK and the alerts server keeps it for the subscriber. */
    @Test
    public void newTokenReachesTheAlertsServer() throws Exception {
        server = SdkTestSupport.serve();
        // The app's startup registers the device with the alerts server and activates it.
        StartupController startup = new StartupController(Robolectric.buildActivity(Activity.class).setup().get());
        startup.beginStartup();
        // Startup must finish, with alerts active, before the new token is sent.
        await(startup::isStartupComplete);
        BaronForecast bf = BaronForecast.getInstance();
        assertTrue(bf.isBaronAlertsActive());

        Robolectric.setupService(BSFirebaseMessagingService.class).onNewToken("token-2");

        assertEquals("token-2", bf.getDeviceToken());
        JsonObject subscriber = AlertsApi.subscribers.get(bf.getSubscriptionID());
        // The server's copy changes asynchronously, so the test waits for the field to hold a
        // primitive value before reading it.
        await(() -> subscriber.get("delivery_token").isJsonPrimitive());
        assertEquals("token-2", subscriber.get("delivery_token").getAsString());
    }
}
