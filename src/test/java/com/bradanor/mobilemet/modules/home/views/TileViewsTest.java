/*
 * Drives the home page's tiles end to end under Robolectric, hosted in HomeTestActivity, against a
 * stub server started for each test. Each test first sets shared SDK state: saved places, the
 * selected place, device location, units, feeds or alert subscriptions. It then shows the home
 * page, waits for the tile to load, and checks what the tile draws and what it asks for when
 * clicked. The SDK managers are singletons that outlive a test, so tearDown clears the selected
 * place and stops the server after each one.
 */
package com.bradanor.mobilemet.modules.home.views;

import static com.sybemex.forecastsdk.controllers.SdkTestSupport.await;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.location.Location;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.bradanor.mobilemet.R;
import com.bradanor.mobilemet.models.FeedProvider;
import com.bradanor.mobilemet.modules.home.fragments.TiledHomeFragment;
import com.bradanor.mobilemet.services.FeedService;
import com.bradanor.mobilemet.services.MediaPlayerService;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.maps.model.LatLng;
import com.sybemex.forecastsdk.controllers.BSActiveLocationManager;
import com.sybemex.forecastsdk.controllers.BSDeviceManager;
import com.sybemex.forecastsdk.controllers.BSFavLocManager;
import com.sybemex.forecastsdk.controllers.BaronForecast;
import com.sybemex.forecastsdk.controllers.GPSManager;
import com.sybemex.forecastsdk.controllers.SdkTestSupport;
import com.sybemex.forecastsdk.models.BSLocationModel;
import com.sybemex.forecastsdk.ui.locations.BSLocationsActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import stubserver.StubServer;

@RunWith(RobolectricTestRunner.class)
public class TileViewsTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private StubServer server;
    private ActivityController<HomeTestActivity> controller;
    private HomeTestActivity activity;

    @Before
    public void setUp() throws Exception {
        server = SdkTestSupport.startUi();
        // setup() takes the activity through create, start and resume. Its onCreate has therefore
        // registered it as the tab handler before any test shows the home page.
        controller = Robolectric.buildActivity(HomeTestActivity.class).setup();
        activity = controller.get();
    }

    @After
    public void tearDown() {
        // The selected location lives in a singleton. Clearing it keeps one test's choice from
        // leaking into the next.
        BSActiveLocationManager.getInstance().clearSelected();
        SdkTestSupport.stop(server);
    }

    private static BSLocationModel save(double lat, double lon, String name) {
        // Country, state and postal code are passed empty. These tests give a saved place only
        // coordinates and a name.
        BSLocationModel location = new BSLocationModel(new LatLng(lat, lon), name, "", "", "");
        BSFavLocManager.getInstance().addLocation(location);
        return location;
    }

    private static String shown(WeatherConditionViewHolder holder) {
        // Joins name, temperature and condition with spaces, e.g. "London 45º Overcast", so one
        // string comparison covers all three.
        return holder.views.name.getText() + " " + holder.views.temperature.getText() + " " + holder.views.condition.getText();
    }

    /** Weather tile lists device, active first, with weather and its icon; scrolling broadcasts; units redraw. */
    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void weatherTileShowsLocationsAndBroadcastsTheShownOne() throws Exception {
        // Huntsville is saved but never selected. The assertions below expect London, the selected
        // place, at position 0 and the device location at position 1.
        save(34.73, -86.59, "Huntsville");
        BSActiveLocationManager.getInstance().setSelectedLocation(save(51.51, -0.13, "London"));
        BSDeviceManager.getInstance().setUserEnabled(true);
        Location fix = new Location("gps");
        fix.setLatitude(39.74);
        fix.setLongitude(-104.99);
        GPSManager.getInstance().onLocationChanged(fix);
        // The tile is shown only after the SDK reports a valid, user-enabled device location for
        // the update just sent.
        await(() -> BSDeviceManager.getInstance().getValidAndUserEnabledDeviceLocation() != null);
        final List<String> uuids = new ArrayList<>();
        // Registered before the tile is shown so that no broadcast is missed. Each intent's uuid
        // extra is collected in arrival order.
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                uuids.add(intent.getStringExtra("uuid"));
            }
        }, new IntentFilter("forecastTileChangedLocation"));

        MasterWeatherConditionView tile = HomeTestActivity.tile(activity.showHome(), MasterWeatherConditionView.class);
        // The recycler lays out asynchronously, so the holder at position 0 is fetched only once
        // it exists.
        await(() -> tile.recyclerView.findViewHolderForAdapterPosition(0) != null);
        WeatherConditionViewHolder first = (WeatherConditionViewHolder) tile.recyclerView.findViewHolderForAdapterPosition(0);
        await(() -> shown(first).equals("London 45\u00ba Overcast") && first.views.imageView.getDrawable() != null);
        // Samples the icon bitmap's top-left pixel and expects grey 0x9E9E9E. Real pixel values
        // need the native graphics mode set on this test.
        assertEquals(Color.rgb(0x9E, 0x9E, 0x9E), ((BitmapDrawable) first.views.imageView.getDrawable()).getBitmap().getPixel(0, 0));

        // The assertion below expects exactly one broadcast after this scroll, carrying the device
        // location's uuid, and none for London's earlier appearance.
        tile.recyclerView.scrollToPosition(1);
        await(() -> tile.recyclerView.findViewHolderForAdapterPosition(1) != null);
        WeatherConditionViewHolder second = (WeatherConditionViewHolder) tile.recyclerView.findViewHolderForAdapterPosition(1);
        await(() -> shown(second).equals("Current Location 25\u00ba Light Snow"));
        assertEquals(Collections.singletonList(BSDeviceManager.getInstance().getValidAndUserEnabledDeviceLocation().getUuid()), uuids);

        // Checked right after the call with no wait, so the redraw must be synchronous. The same
        // reading turns 25º into -4º, since (25 − 32) × 5/9 ≈ −3.9.
        BaronForecast.getInstance().setUnits(BaronForecast.BSForecastUnits.Metric);
        assertEquals("Current Location -4\u00ba Light Snow", shown(second));
    }

    /** With no locations, the weather tile's message opens the locations screen; a geocoded device location replaces it. */
    @Test
    public void weatherTileWithoutLocationsOpensTheLocationsScreen() throws Exception {
        // With nothing saved here, the tile is expected to start with its no-location message
        // visible.
        MasterWeatherConditionView tile = HomeTestActivity.tile(activity.showHome(), MasterWeatherConditionView.class);
        assertEquals(View.VISIBLE, tile.noLocTextView.getVisibility());
        tile.noLocTextView.performClick();
        // The click's started activity is read back from Robolectric's shadow, since the locations
        // screen is recorded rather than launched.
        assertEquals(BSLocationsActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());

        // The device location, switched off and on again, comes back in place of the message once geocoded.
        BSDeviceManager devices = BSDeviceManager.getInstance();
        devices.setUserEnabled(true);
        Location fix = new Location("gps");
        fix.setLatitude(39.74);
        fix.setLongitude(-104.99);
        GPSManager.getInstance().onLocationChanged(fix);
        await(() -> tile.recyclerView.getVisibility() == View.VISIBLE);
        // Switching the device location off must bring the message back at once, because the next
        // assertion does not wait.
        devices.setUserEnabled(false);
        assertEquals(View.VISIBLE, tile.noLocTextView.getVisibility());
        devices.setUserEnabled(true);
        // A location update is sent again after re-enabling. The checks expect one adapter item
        // and the message hidden as INVISIBLE, not GONE.
        GPSManager.getInstance().onLocationChanged(fix);
        await(() -> tile.adapter.getItemCount() == 1);
        assertEquals(View.VISIBLE, tile.recyclerView.getVisibility());
        assertEquals(View.INVISIBLE, tile.noLocTextView.getVisibility());
    }

    /** The news tiles show their feed's newest icon and open the categories and article pages. */
    @Test
    public void newsTilesShowNewestIconAndOpenTheirPages() throws Exception {
        // Robolectric records the started service instead of running it. The next line therefore
        // builds the recorded service and delivers one start command with start id 1 by hand.
        FeedService.refresh(app);
        Robolectric.buildService(FeedService.class, shadowOf(app).getNextStartedService()).create().startCommand(0, 1);
        // Polls the feed provider until it holds five items. The cursor is closed on every poll so
        // repeated queries do not leak.
        await(() -> {
            android.database.Cursor c = app.getContentResolver().query(FeedProvider.Items.CONTENT_URI, null, null, null, null);
            int n = c.getCount();
            c.close();
            return n == 5;
        });
        TiledHomeFragment home = activity.showHome();
        TabletFeedView news = HomeTestActivity.tile(home, TabletFeedView.class);
        TabletArticleFeedView stories = HomeTestActivity.tile(home, TabletArticleFeedView.class);
        // Both tiles load their icons asynchronously, so the clicks wait until both drawables are
        // set.
        await(() -> news.imageview.getDrawable() != null && stories.imageview.getDrawable() != null);
        news.getView().performClick();
        stories.getView().performClick();
        // Expected in click order: the news tile asks for the categories page for feed 1, and the
        // stories tile asks for item 1 of feed 2.
        assertEquals(Arrays.asList("categories Bundle[{page_id=3, feed=1}] News", "article Bundle[{feed=2, item=1}] Weather stories"),
                activity.requests);
    }

    /** The ad tile holds one ad view of its size and unit, also after pauses. */
    @Test
    public void adTileHoldsOneAdViewOfItsSize() {
        AdTileView tile = HomeTestActivity.tile(activity.showHome(), AdTileView.class);
        // The ad view sits inside the tile's own container, looked up by id within the tile's
        // view.
        ViewGroup container = tile.getView().findViewById(R.id.adContainer);
        assertEquals(1, container.getChildCount());
        AdView ad = (AdView) container.getChildAt(0);
        assertEquals(AdSize.BANNER, ad.getAdSize());
        assertEquals("ca-app-pub-3940256099942544/6300978111", ad.getAdUnitId());
        // Pausing and resuming the host activity must leave exactly one ad view. assertNotSame
        // shows a different instance now occupies the container.
        controller.pause().resume();
        assertEquals(1, container.getChildCount());
        assertNotSame(ad, container.getChildAt(0));
    }

    /** Alerts, map, twitter, web, browser, media and contribute tiles show their data and open their pages. */
    @Test
    public void otherTilesOpenTheirPages() throws Exception {
        BSLocationModel saved = save(34.73, -86.59, "Huntsville");
        // Sets up the SDK keys and a WIN subscription for Huntsville. The alerts text below is
        // then expected to name one Wind Advisory for it.
        SdkTestSupport.keys(true);
        SdkTestSupport.subscribe(saved, "WIN");
        TiledHomeFragment home = activity.showHome();
        View alerts = HomeTestActivity.tile(home, AlertsTileView.class).getView();
        TextView text = alerts.findViewById(R.id.alerts_text);
        await(() -> text.getText().toString().equals("1 alert\nWind Advisory for Huntsville"));
        assertEquals("Alerts", ((TextView) alerts.findViewById(R.id.tile_label)).getText().toString());

        // Six tiles are clicked but five requests are expected. ExternalWebPageView starts a
        // browser activity instead, which is read back after the list check.
        for (Class<? extends BaseTileView> type : Arrays.asList(AlertsTileView.class, WeatherMapView.class,
                UGCTileView.class, TabletTwitterTileView.class, WebPageTileView.class, ExternalWebPageView.class)) {
            HomeTestActivity.tile(home, type).getView().performClick();
        }
        assertEquals(Arrays.asList("tab INBOX", "tab DATA", "tab CONTRIBUTE", "twitter Bundle[{twitter=main}] Twitter",
                "web Bundle[{url=https://forecast.weather.gov/}] Forecast discussion"), activity.requests);
        Intent browser = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW + " https://www.weather.gov/", browser.getAction() + " " + browser.getDataString());

        // The play button starts a service, so the intent is read from the application's shadow
        // rather than the activity's.
        HomeTestActivity.tile(home, TabletMediaView.class).getView().findViewById(R.id.play).performClick();
        Intent play = shadowOf(app).getNextStartedService();
        assertEquals(MediaPlayerService.class.getName(), play.getComponent().getClassName());
    }
}
