package com.sybemex.forecastsdk.ui.maps;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;

import com.bradanor.velocityweather.Core.SDKConfiguration;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.UrlTileProvider;
import com.sybemex.forecastsdk.R;
import com.sybemex.forecastsdk.controllers.BSActiveLocationManager;
import com.sybemex.forecastsdk.controllers.BaronForecast;
import com.sybemex.forecastsdk.models.BSLocationModel;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import stubserver.StubServer;

@RunWith(RobolectricTestRunner.class)
public class BSMapFragmentTest {

    private StubServer server;

    @Before
    public void setUp() throws Exception {
        server = StubServer.start(0);
        System.setProperty("mobilemet.server", server.url());
        SDKConfiguration.setSharedAccessKeyAndSecret("vw-sensors-key", "vw-sensors-secret");
        BaronForecast.getInstance().initialize(RuntimeEnvironment.getApplication());
        BaronForecast.getInstance().setDefaultMapType("satellite");
        BaronForecast.getInstance().setDefaultForecastRadarProductCode("C39-0x0302-0");
    }

    @After
    public void tearDown() {
        BSActiveLocationManager.getInstance().clearSelected();
        BaronForecast.getInstance().setUnits(BaronForecast.BSForecastUnits.Imperial);
        SDKConfiguration.setMetric(false);
        System.clearProperty("mobilemet.server");
        server.stop();
    }

    @Test
    public void showsTheSelectedLocationWithRadarAndStationsInTheAppsUnits() throws Exception {
        BSActiveLocationManager.getInstance().setSelectedLocation(
                new BSLocationModel(new LatLng(39.74, -104.99), "Denver", "US", "CO", "80202"));
        AppCompatActivity activity = Robolectric.buildActivity(AppCompatActivity.class).setup().get();
        BSMapFragment fragment = new BSMapFragment();
        Bundle args = new Bundle();
        args.putInt("page_id", 0);
        fragment.setArguments(args);
        activity.getSupportFragmentManager().beginTransaction().add(android.R.id.content, fragment).commitNow();
        ShadowLooper.idleMainLooper();

        GoogleMap map = fragment.getMap();
        assertEquals(GoogleMap.MAP_TYPE_SATELLITE, map.getMapType());
        assertEquals(new LatLng(39.74, -104.99), map.getCameraPosition().target);
        String tile = ((UrlTileProvider) map.getTileOverlays().get(0).getOptions().getTileProvider()).getTileUrl(3, 5, 4).toString();
        assertTrue(tile, tile.startsWith(server.url() + "/v1/vw-sensors-key/tms/1/C39-0x0302-0/Standard-Mercator/4/3/5.png?ts="));
        assertNotNull(fragment.getView().findViewById(R.id.adContainer));
        awaitMarkers(map, 8, null);

        // a units change redraws the stations in the new units
        Marker old = map.getMarkers().get(0);
        BaronForecast.getInstance().setUnits(BaronForecast.BSForecastUnits.Metric);
        assertTrue(SDKConfiguration.isMetric());
        awaitMarkers(map, 8, old);
    }

    private static void awaitMarkers(GoogleMap map, int count, Marker gone) throws InterruptedException {
        for (long end = System.currentTimeMillis() + 10000; (map.getMarkers().size() != count || map.getMarkers().contains(gone))
                && System.currentTimeMillis() < end; ) {
            Thread.sleep(20);
            ShadowLooper.idleMainLooper();
        }
        assertEquals(count, map.getMarkers().size());
        assertTrue(!map.getMarkers().contains(gone));
    }
}
