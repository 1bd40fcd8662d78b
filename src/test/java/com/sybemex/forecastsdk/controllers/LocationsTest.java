/*
 * Exercises the location managers of the SDK. It covers saved places (add, move, delete, save,
 * reload and a first-version format carried over), the active place moved to the front, and the
 * device location named by reverse geocode from a GPS fix. It also checks a permission grant that
 * starts updates and a GPSManager created while the SDK had no context. The saved-places and
 * device managers each need load() before use. setUp's start() clears their singletons, so every
 * test begins with nothing loaded.
 */
package com.sybemex.forecastsdk.controllers;

import static com.sybemex.forecastsdk.controllers.SdkTestSupport.await;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.os.SystemClock;

import com.google.android.gms.maps.model.LatLng;
import com.sybemex.forecastsdk.models.BSDeviceLocationModel;
import com.sybemex.forecastsdk.models.BSLocationModel;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;

import stubserver.StubServer;

@RunWith(RobolectricTestRunner.class)
public class LocationsTest {

    private StubServer server;
    /**
     * Listener output in call order; the tests compare its toString with the expected sequence.
     */
    private final List<String> events = new ArrayList<>();

    @Before
    public void setUp() throws Exception {
        server = SdkTestSupport.start();
    }

    @After
    public void tearDown() {
        SdkTestSupport.stop(server);
    }

    /**
     * Every helper place is in the US with the last two fields null, so only name and coordinates
     * differ.
     */
    private static BSLocationModel place(String name, double lat, double lon) {
        return new BSLocationModel(new LatLng(lat, lon), name, "US", null, null);
    }

    /** Saved locations added, ordered, deleted, saved and reloaded; data source and active one. */
    @Test
    public void savedLocationsPersistInOrder() {
        BSFavLocManager fav = BSFavLocManager.getInstance();
        // Loads before the listener is added, so the event list holds only the changes made below.
        fav.load();
        fav.addLocationChangeListener(new BSFavLocManagerListener() {
            @Override protected void locationAdded(BSLocationModel l) { events.add("+" + l.getNickName()); }
            @Override protected void locationDeleted(String uuid) { events.add("-" + uuid); }
        });
        BSLocationModel a = place("Huntsville", 34.7, -86.6);
        // Same name and coordinates as a but its own uuid; the delete event carries b's uuid,
        // which is how the two are told apart.
        BSLocationModel b = place("Huntsville", 34.7, -86.6); // saved twice: its delete leaves a
        BSLocationModel c = place("Boston", 42.4, -71.1);
        fav.addLocation(a);
        fav.addLocation(b);
        fav.addLocation(c);
        // Moving index 2 to 0 turns [a, b, c] into [c, a, b]; deleting b then leaves [Boston,
        // Huntsville], the order the reload must return.
        fav.moveLocation(2, 0);
        fav.deleteLocation(b);
        // Empties the list that getLocations returns, and the event check that follows has no
        // entry for it. Both places found after the reload must come from saved storage.
        fav.getLocations().clear();
        assertEquals("[+Huntsville, +Huntsville, +Boston, -" + b.getUuid() + "]", events.toString());

        final boolean[] loaded = {false};
        // The assert right after it, with no await, needs the callback to have run before load
        // returned.
        fav.load(() -> loaded[0] = true);
        assertTrue(loaded[0] && fav.hasLoaded());
        List<BSLocationModel> list = fav.getLocations();
        assertEquals(2, list.size());
        assertEquals("Boston", list.get(0).getNickName());
        // The uuid survives save and reload, so the reloaded entry is a itself rather than the
        // deleted twin.
        assertEquals(a.getUuid(), list.get(1).getUuid());
        assertEquals(34.7, list.get(1).getLatitude(), 1e-9);

        BSActiveLocationManager.getInstance().setSelectedLocation(list.get(1));
        // Huntsville was second, so making it active and moving it to the front reorders the given
        // list in place to [Huntsville, Boston].
        BSActiveLocationManager.getInstance().moveActiveToFront(list);
        assertEquals("Huntsville", list.get(0).getNickName());
        // A new manager still sees the two saved places and finds each by its uuid; after the
        // move, index 1 is Boston.
        BSLocationManager source = new BSLocationManager();
        assertEquals(2, source.getOrderedLocationList(true).size());
        assertEquals("Boston", source.getLocationForId(list.get(1).getUuid()).getNickName());
    }

    /** A device fix names the device location by reverse geocode and tells the listeners. */
    @Test
    public void deviceFixIsGeocodedAndCanBeSwitchedOff() throws Exception {
        BSDeviceManager dm = BSDeviceManager.getInstance();
        // load() comes before setUserEnabled and the fix; the manager is empty until then.
        dm.load();
        final BSDeviceLocationModel[] named = new BSDeviceLocationModel[1];
        dm.addDeviceChangeListener(new BSDeviceManagerListener() {
            @Override protected void currentLocationEnabled(BSDeviceLocationModel d) { events.add("on"); }
            @Override protected void currentLocationDisabled(BSDeviceLocationModel d) { events.add("off"); }
            // Keeps the model passed to the geocode callback so it can be compared by identity
            // below.
            @Override protected void currentLocationGeocoded(BSDeviceLocationModel d, double acc) { named[0] = d; }
        });
        dm.setUserEnabled(true);
        // Enabling with no fix yet fires no listener event.
        assertEquals("no page for a device location without a fix", "[]", events.toString());
        Location fix = new Location("gps");
        fix.setLatitude(39.75);
        fix.setLongitude(-104.99);
        // Calls the location callback directly, skipping the system location service; the reverse
        // geocode is answered by the stub server, so the result arrives through the main looper.
        GPSManager.getInstance().onLocationChanged(fix);
        await(() -> named[0] != null);

        assertEquals("Denver", named[0].getActualName());
        assertEquals("CO", named[0].getState());
        // The same object, not a copy, is both the geocoded model and the one the manager returns.
        assertSame(named[0], dm.getValidAndUserEnabledDeviceLocation());
        assertEquals(39.75, dm.getDeviceLocation(false, true, true).getLatitude(), 1e-9);
        // The device location heads the ordered list, ahead of any saved place.
        assertSame(named[0], new BSLocationManager().getOrderedLocationList(true).get(0));

        dm.setUserEnabled(false);
        // "on" fired once the fix arrived and "off" on disabling, each once.
        assertEquals("[on, off]", events.toString());
        // Once switched off, no device location is returned even though a fix exists.
        assertNull(dm.getValidAndUserEnabledDeviceLocation());
    }

    /** A location permission grant on Android 10+ starts location updates and says so. */
    @Test
    public void permissionGrantStartsLocationUpdates() {
        // The shadow application must hold the permissions, since the result handler checks them
        // as well as the grant array.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION,
                Manifest.permission.ACCESS_BACKGROUND_LOCATION);
        GPSManager gps = GPSManager.getInstance();
        gps.addGPSListener(new GPSManagerListener() {
            @Override public void locationUpdatedWith(Location location) { }
            @Override public void servicesAuthorized() { events.add("authorized"); }
            @Override public void servicesDenied() { events.add("denied"); }
            @Override public void servicesStarted() { }
            @Override public void servicesStopped() { }
        });
        // The request code, names and results form the callback the system would deliver after the
        // user's answer.
        gps.onRequestPermissionsResult(GPSManager.MY_PERMISSION_ACCESS_LOCATION,
                new String[]{Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_BACKGROUND_LOCATION},
                new int[]{PackageManager.PERMISSION_GRANTED, PackageManager.PERMISSION_GRANTED});
        // Only the authorized callback fires, not the denied one.
        assertEquals("[authorized]", events.toString());
        assertTrue(gps.hasGPS());
        // A grant also sets the repeating LocationUpdateTimer alarm.
        assertTrue(LocationUpdateTimer.isAlarmSet(RuntimeEnvironment.getApplication()));
    }

    /** A manager made before the SDK had its context still starts updates and takes their fixes. */
    @Test
    public void managerMadeWithoutContextTakesFixes() {
        Context app = RuntimeEnvironment.getApplication();
        // With no context set, the first getInstance after setUp's reset builds the GPS manager
        // without one; the context returns only afterwards.
        ApplicationContextManager.getInstance().setContext(null);
        GPSManager gps = GPSManager.getInstance();
        ApplicationContextManager.getInstance().setContext(app);
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        // Updates are requested after the context is back and the fine-location permission is
        // granted.
        gps.startRequestedLocationUpdates(true);
        Location fix = new Location(LocationManager.GPS_PROVIDER);
        fix.setLatitude(39.75);
        // Stamps the fix with the current elapsed-realtime clock.
        fix.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
        // Delivers the fix through the shadow LocationManager, so it reaches the manager only if
        // its listener was registered with the system service.
        shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE)).simulateLocation(fix);
        // Runs the callbacks the fix posted to the main looper before the check.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(39.75, gps.getActiveLocation().getLatitude(), 1e-9);
    }

    /** Old saved locations of the SDK's first version become current saved locations. */
    @Test
    public void legacyLocationsAreCarriedOver() {
        // An old entry stores the full name under "name" and the user's label under "nickName";
        // the asserts map these to actualName and nickName.
        String old = "[{\"uuid\":\"u1\",\"name\":\"Huntsville, AL\",\"nickName\":\"Home\",\"country\":\"US\","
                + "\"state\":\"AL\",\"latitude\":34.73,\"longitude\":-86.59}]";
        // Writes the storage the saved-places manager reads: version "1", with "locations" holding
        // the old array as a JSON string. Gson's toJson on a String quotes and escapes it. commit
        // writes at once, so load() below sees it.
        RuntimeEnvironment.getApplication().getSharedPreferences("BaronFavLocations", Context.MODE_PRIVATE).edit()
                .putString("locations", "{\"version\":\"1\",\"locations\":"
                        + new com.google.gson.Gson().toJson(old) + "}").commit();
        // The legacy list is carried over during load; uuid, state and coordinates keep their
        // values.
        BSFavLocManager.getInstance().load();
        BSLocationModel loc = BSFavLocManager.getInstance().getLocations().get(0);
        assertEquals("Home", loc.getNickName());
        assertEquals("Huntsville, AL", loc.getActualName());
        assertEquals("AL", loc.getState());
        assertEquals("u1", loc.getUuid());
        assertEquals(-86.59, loc.getLongitude(), 1e-9);
    }
}
