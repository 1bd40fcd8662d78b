/*
 * Checks the advanced sensors map layer against station data from the StubServer. Added to a map
 * centred near Denver at zoom 8, it fetches the stations in view and adds two markers for each, a
 * barb icon rotated per station and a text label, both leading back to one sensor model. NATIVE
 * graphics mode makes Bitmap drawing real, so the test can count coloured pixels in the icons. A
 * plain LayerOptions must be refused, and the flight category must take the worse of ceiling and
 * visibility.
 */
package com.bradanor.velocityweather.Map.Layers.Sensors.Advanced;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;

import com.bradanor.velocityweather.Core.SDKConfiguration;
import com.bradanor.velocityweather.Map.LayerOptions;
import com.bradanor.velocityweather.Utilities.FlightCategoryHelper;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;

import com.sybemex.forecastsdk.controllers.SdkTestSupport;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import stubserver.StubServer;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AdvancedSensorsLayerTest {

    private StubServer server;
    private final Context context = RuntimeEnvironment.getApplication();

    @Before
    public void startServer() throws Exception {
        server = SdkTestSupport.serve();
        // Configures the SDK with the test key pair from SdkTestSupport before any layer request
        // is made.
        SDKConfiguration.setSharedAccessKeyAndSecret(SdkTestSupport.FORECAST_KEY, SdkTestSupport.FORECAST_SECRET);
    }

    @After
    public void stopServer() {
        SdkTestSupport.stop(server);
    }

    @Test
    public void addsBarbAndLabelMarkersForEachStationOfTheShownArea() throws Exception {
        GoogleMap map = new GoogleMap();
        map.moveCamera(CameraUpdateFactory.newLatLngZoom(new LatLng(39.74, -104.99), 8));
        AdvancedSensorsLayer layer = new AdvancedSensorsLayer();
        LayerOptions options = new AdvancedSensorsLayerOptions();
        // This z-index must reach each barb marker.
        options.zIndex = 5;
        layer.addTo(context, map, options);
        // Markers are added after the fetch completes; the checks below rely on all of them being
        // in place once the first appears.
        SdkTestSupport.await(() -> !map.getMarkers().isEmpty());

        // Denver's four stations, not Kansas City or New York: a barb marker and a label marker each
        List<Marker> markers = map.getMarkers();
        assertEquals(8, markers.size());
        Map<String, Marker[]> byStation = new HashMap<>();
        // Markers come in pairs in the order added, barb at the even index and label right after;
        // both must lead to the same sensor model object.
        for (int i = 0; i < markers.size(); i += 2) {
            assertTrue(layer.getSensorModel(markers.get(i)) == layer.getSensorModel(markers.get(i + 1)));
            byStation.put(layer.getSensorModel(markers.get(i)).sensor.identifier, new Marker[]{markers.get(i), markers.get(i + 1)});
            // Only the barb of each pair is checked for the z-index.
            assertEquals(5f, markers.get(i).getZIndex(), 0f);
        }
        assertEquals(new LatLng(39.8561, -104.6737), byStation.get("KDEN")[0].getPosition());
        // Each barb's rotation is taken from its own station's data: 180, 90 and 270 degrees here.
        assertEquals(180f, byStation.get("KDEN")[0].getRotation(), 0f);
        assertEquals(90f, byStation.get("KBJC")[0].getRotation(), 0f);
        assertEquals(270f, byStation.get("KAPA")[0].getRotation(), 0f);

        // sky dot and barbs in the flight category's colour: MVFR blue, IFR red
        assertTrue(count(icon(byStation.get("KBJC")[0]), Color.BLUE) > 0);
        assertTrue(count(icon(byStation.get("KAPA")[0]), Color.RED) > 0);
        // KDEN's category is not MVFR, so its barb must contain no blue.
        assertEquals(0, count(icon(byStation.get("KDEN")[0]), Color.BLUE));

        // label: temperature red, dew point green, identifier without its "K" in black
        Bitmap label = icon(byStation.get("KDEN")[1]);
        assertTrue(count(label, Color.RED) > 0);
        // This green marks the dew point.
        assertTrue(count(label, Color.rgb(0, 150, 0)) > 0);
        assertTrue(count(label, Color.BLACK) > 0);
        // a station with no values still gets its markers: a full white dot, an identifier only
        Bitmap bare = icon(byStation.get("KFNL")[1]);
        assertEquals(0, count(bare, Color.RED) + count(bare, Color.rgb(0, 150, 0)));
        assertTrue(count(bare, Color.BLACK) > 0);
        // With no values, the sky dot is drawn full white.
        assertTrue(count(icon(byStation.get("KFNL")[0]), Color.WHITE) > 0);
    }

    @Test(expected = IllegalArgumentException.class)
    public void refusesOptionsOfAnotherLayer() {
        // A base LayerOptions is not AdvancedSensorsLayerOptions and must be rejected before
        // anything is drawn.
        new AdvancedSensorsLayer().addTo(context, new GoogleMap(), new LayerOptions());
    }

    @Test
    public void flightCategoryTakesTheWorseOfCeilingAndVisibility() {
        // KDEN: the lowest broken layer is 25,000 ft and visibility is 10 SM, so the result is 0.
        assertEquals(0, FlightCategoryHelper.getFlightCategory("KDEN 120553Z 27012KT 10SM SCT080 BKN250", 10));
        // FEW010 is not a ceiling; BKN025 gives a 2,500 ft ceiling, which yields 1 despite 10 SM.
        assertEquals(1, FlightCategoryHelper.getFlightCategory("KBJC 120553Z 18005KT 10SM FEW010 BKN025", 10));
        // No ceiling at all; 4 SM visibility alone yields 1.
        assertEquals(1, FlightCategoryHelper.getFlightCategory("KBJC 120553Z 18005KT 4SM BR", 4));
        // OVC008 gives an 800 ft ceiling, which decides 2 even with BKN040 above and 6 SM
        // visibility.
        assertEquals(2, FlightCategoryHelper.getFlightCategory("KAPA 120553Z OVC008 BKN040", 6));
        // VV002, a vertical visibility of 200 ft, counts as the ceiling and yields 3.
        assertEquals(3, FlightCategoryHelper.getFlightCategory("KMCI 120553Z VV002", 2));
        // A clear sky still yields 3 from 0.5 SM visibility alone.
        assertEquals(3, FlightCategoryHelper.getFlightCategory("KMCI 120553Z SKC", 0.5));
    }

    private static Bitmap icon(Marker marker) {
        return marker.getOptions().getIcon().getBitmap();
    }

    /** Opaque pixels close to the given colour. */
    private static int count(Bitmap bitmap, int color) {
        // A pixel counts only if it is mostly opaque (alpha above 200) and within 39 of the target
        // in each of red, green and blue.
        int n = 0;
        for (int x = 0; x < bitmap.getWidth(); x++) {
            for (int y = 0; y < bitmap.getHeight(); y++) {
                int p = bitmap.getPixel(x, y);
                if (Color.alpha(p) > 200 && Math.abs(Color.red(p) - Color.red(color)) < 40
                        && Math.abs(Color.green(p) - Color.green(color)) < 40 && Math.abs(Color.blue(p) - Color.blue(color)) < 40) {
                    n++;
                }
            }
        }
        return n;
    }
}
