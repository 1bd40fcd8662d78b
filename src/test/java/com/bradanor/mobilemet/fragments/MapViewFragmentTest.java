/*
 * Checks the map page against the StubServer. setUp sets up the map SDK's key and secret, passes
 * BaronForecast the default map type and radar product, and selects Denver. tearDown clears the
 * selection and restores imperial units. Each test hosts MapViewFragment in a bare activity and
 * idles the main looper so the map is ready. It then checks the camera, the radar overlay's tile
 * URL, the ad fragment and the station markers. The markers load asynchronously, two per station,
 * so every check of them goes through a wait.
 */
package com.bradanor.mobilemet.fragments;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;

import com.bradanor.mobilemet.R;
import com.bradanor.velocityweather.Core.SDKConfiguration;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.UrlTileProvider;
import com.sybemex.forecastsdk.controllers.BSActiveLocationManager;
import com.sybemex.forecastsdk.controllers.BaronForecast;
import com.sybemex.forecastsdk.controllers.SdkTestSupport;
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
public class MapViewFragmentTest {

    private StubServer server;

    @Before
    public void setUp() throws Exception {
        server = SdkTestSupport.serve();
        // Gives the map SDK the key pair that SdkTestSupport uses, before any fragment is created.
        SDKConfiguration.setSharedAccessKeyAndSecret(SdkTestSupport.FORECAST_KEY, SdkTestSupport.FORECAST_SECRET);
        // what StartupController.beginStartup hands to BaronForecast
        Context context = RuntimeEnvironment.getApplication();
        BaronForecast.getInstance().setDefaultMapType(context.getString(R.string.defaultMapType));
        BaronForecast.getInstance().setDefaultForecastRadarProductCode(context.getString(R.string.defaultForecastRadarProductCode));
        // The map opens on the selected location, and the first test checks the camera target
        // against the same coordinates.
        BSActiveLocationManager.getInstance().setSelectedLocation(
                new BSLocationModel(new LatLng(39.74, -104.99), "Denver", "US", "CO", "80202"));
    }

    @After
    public void tearDown() {
        BSActiveLocationManager.getInstance().clearSelected();
        // Units live in both BaronForecast and SDKConfiguration and outlast a test, so both are
        // put back to imperial after the metric test.
        BaronForecast.getInstance().setUnits(BaronForecast.BSForecastUnits.Imperial);
        SDKConfiguration.setMetric(false);
        SdkTestSupport.stop(server);
    }

    @Test
    public void showsTheSelectedLocationWithRadarStationsAndAdOnPhonesAndTablets() throws Exception {
        // Runs the same checks on the phone fragment and on MapViewFragment_Tablet, each in a new
        // activity.
        for (MapViewFragment fragment : new MapViewFragment[]{new MapViewFragment(), new MapViewFragment_Tablet()}) {
            AppCompatActivity activity = Robolectric.buildActivity(AppCompatActivity.class).setup().get();
            Bundle args = new Bundle();
            args.putInt("page_id", 2);
            fragment.setArguments(args);
            activity.getSupportFragmentManager().beginTransaction().add(android.R.id.content, fragment).commitNow();
            // Lets pending work run so getMap returns a ready map with its camera and overlays
            // set.
            ShadowLooper.idleMainLooper();

            GoogleMap map = fragment.getMap();
            assertEquals(GoogleMap.MAP_TYPE_NORMAL, map.getMapType());
            assertEquals(new LatLng(39.74, -104.99), map.getCameraPosition().target);
            // Asks the radar overlay for tile x=3, y=5 at zoom 4; the URL is on the StubServer and
            // puts zoom before x and y, as in /4/3/5.png.
            String tile = ((UrlTileProvider) map.getTileOverlays().get(0).getOptions().getTileProvider()).getTileUrl(3, 5, 4).toString();
            assertTrue(tile, tile.startsWith(server.url() + "/v1/mobilemet-private/tms/1/radar/Standard-Mercator/4/3/5.png?ts="));
            assertTrue(fragment.getChildFragmentManager().findFragmentById(R.id.adContainer) instanceof AdViewFragment);
            // Passing null means no marker has to be gone; this waits only for Denver's eight
            // markers.
            awaitMarkers(map, null);
        }
    }

    @Test
    public void redrawsTheStationsWhenTheUnitsChange() throws Exception {
        GoogleMap map = openAtDenver();
        // Units start imperial, the state that tearDown restores.
        assertFalse(SDKConfiguration.isMetric());

        // Keeps one imperial marker so the wait can detect the metric redraw: the count stays
        // eight and only the markers themselves change.
        Marker old = map.getMarkers().get(0);
        // setUnits also switches SDKConfiguration to metric, which is checked before waiting for
        // the redraw.
        BaronForecast.getInstance().setUnits(BaronForecast.BSForecastUnits.Metric);
        assertTrue(SDKConfiguration.isMetric());
        awaitMarkers(map, old);
    }

    /** The stations follow the map, from Denver to where the camera comes to rest. */
    @Test
    public void showsTheStationsOfTheAreaWhereTheCameraComesToRest() throws Exception {
        GoogleMap map = openAtDenver();

        // New York: KJFK's barb and label
        map.moveCamera(CameraUpdateFactory.newLatLngZoom(new LatLng(40.71, -74.01), 8));
        // Two markers means a single station in the New York view at zoom 8, KJFK, and its barb
        // comes first, at KJFK's position.
        SdkTestSupport.await(() -> map.getMarkers().size() == 2);
        assertEquals(new LatLng(40.6413, -73.7781), map.getMarkers().get(0).getPosition());
    }

    /** Opens the phone map page at Denver and waits for its stations. */
    private static GoogleMap openAtDenver() throws InterruptedException {
        AppCompatActivity activity = Robolectric.buildActivity(AppCompatActivity.class).setup().get();
        MapViewFragment fragment = new MapViewFragment();
        // An empty bundle with no page_id, unlike the first test.
        fragment.setArguments(new Bundle());
        activity.getSupportFragmentManager().beginTransaction().add(android.R.id.content, fragment).commitNow();
        ShadowLooper.idleMainLooper();
        GoogleMap map = fragment.getMap();
        awaitMarkers(map, null);
        return map;
    }

    /** Waits for Denver's four stations (two markers each) to be on the map, without the old marker. */
    private static void awaitMarkers(GoogleMap map, Marker gone) throws InterruptedException {
        // Waits for eight markers, four stations with two each, and for gone to disappear. A null
        // gone is never in the list, so then only the count matters.
        SdkTestSupport.await(() -> map.getMarkers().size() == 8 && !map.getMarkers().contains(gone));
        assertEquals(8, map.getMarkers().size());
        assertFalse(map.getMarkers().contains(gone));
    }
}
