/*
 * Covers the launch path from the landing activity to the main screen under Robolectric, with a
 * stub server started before and stopped after each test. Tests launch the landing activity, take
 * the next screen it opens from SdkTestSupport.nextScreen, and build that activity themselves,
 * because Robolectric only records started activities. The cases are a normal launch, a tab
 * shortcut after an SDK restart, the offline screen and its retry, and a location permission
 * leading to a current-location forecast page that follows a move.
 */
package com.bradanor.mobilemet.modules.intro.activities;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.os.SystemClock;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.widget.SwitchCompat;
import androidx.viewpager.widget.ViewPager;

import com.bradanor.mobilemet.R;
import com.bradanor.mobilemet.modules.application.SybeMexApplication;
import com.bradanor.mobilemet.modules.application.controllers.TabController;
import com.bradanor.mobilemet.modules.home.activities.MobileMetActivity;
import com.bradanor.mobilemet.modules.home.fragments.TiledHomeFragment;
import com.bradanor.mobilemet.views.NoInternetActivity;

import com.google.android.gms.maps.model.LatLng;
import com.sybemex.forecastsdk.controllers.BSFavLocManager;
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
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowLocationManager;

import java.time.Duration;


import stubserver.StubServer;

@RunWith(RobolectricTestRunner.class)
public class LandingPageActivityTest {
    private StubServer server;
    private final Application app = RuntimeEnvironment.getApplication();

    @Before
    public void startServer() throws Exception {
        server = SdkTestSupport.start();
    }

    @After
    public void stopServer() {
        SdkTestSupport.stop(server);
    }

    private static ActivityController<LandingPageActivity> launch(Application app) {
        // Built as the launcher sends it, with the MAIN action and LAUNCHER category, so the
        // activity sees a normal app start.
        Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setClassName(app, LandingPageActivity.class.getName());
        // setup() runs create, start, resume and makes the activity visible. The splash image is
        // therefore on screen when this returns.
        return Robolectric.buildActivity(LandingPageActivity.class, launcher).setup();
    }

    /** The launcher's start shows the splash, downloads the configuration, starts up, and opens the main screen once. */
    @Test
    public void launchOpensTheMainScreenOnItsFirstPageOnce() throws Exception {
        LandingPageActivity landing = launch(app).get();
        // isShown is true only when the view and all its ancestors are visible in an attached
        // window.
        assertTrue(landing.findViewById(R.id.splashScreenImage).isShown());

        Intent main = SdkTestSupport.nextScreen();
        assertEquals(MobileMetActivity.class.getName(), main.getComponent().getClassName());
        assertTrue(landing.isFinishing());
        // A second read returning null proves the main screen was opened exactly once.
        assertNull(SdkTestSupport.nextScreen());

        MobileMetActivity screen = Robolectric.buildActivity(MobileMetActivity.class, main).setup().get();
        // Idles the main looper so that posted work runs before the title and page fragment are
        // checked.
        shadowOf(Looper.getMainLooper()).idle();
        // The first page of the downloaded configuration (the shipped one calls it "Home").
        assertEquals("Today", screen.getTitle().toString());
        assertEquals(TiledHomeFragment.class, screen.getSupportFragmentManager().findFragmentById(R.id.page_container).getClass());
    }

    /** A launch with a tab in a new process, past the startup, shows the saved places' forecast and notices. */
    @Test
    public void tabLaunchShowsTheSavedPlacesWithoutTheStartup() throws Exception {
        SdkTestSupport.keys(true);
        BSLocationModel huntsville = new BSLocationModel(new LatLng(34.73, -86.59), "Huntsville", "US", "AL", "35801");
        BSFavLocManager.getInstance().addLocation(huntsville);
        BSFavLocManager.getInstance().addLocation(new BSLocationModel(new LatLng(39.74, -104.99), "Denver", "US", "CO", "80202"));
        // The subscription below is made only after Huntsville's uuid carries the "loc" prefix.
        SdkTestSupport.await(() -> huntsville.getUuid().startsWith("loc"));
        SdkTestSupport.subscribe(huntsville, "WIN");
        SdkTestSupport.restart();

        // Asks for the FORECAST tab through the "tab" extra, as a shortcut would.
        Intent shortcut = new Intent(app, LandingPageActivity.class).putExtra("tab", "FORECAST");
        Robolectric.buildActivity(LandingPageActivity.class, shortcut).setup();
        ActivityController<MobileMetActivity> controller = Robolectric.buildActivity(MobileMetActivity.class, SdkTestSupport.nextScreen()).setup();
        View page = controller.get().findViewById(R.id.page_container);
        // Huntsville, the first saved place, is expected on the forecast page at 54º.
        SdkTestSupport.await(() -> text(page, R.id.tv_currentbasicTemp).equals("54\u00ba"));
        assertEquals("Huntsville", text(page, R.id.tv_locNickName));

        // newIntent delivers to the running main screen. The INBOX tab request is paired with
        // tabSwitchCookie 1.
        controller.newIntent(new Intent(app, MobileMetActivity.class).putExtra("tab", "INBOX").putExtra("tabSwitchCookie", 1));
        SdkTestSupport.await(() -> text(page, R.id.tv_noticesStatus).equals("1 alert"));
    }

    private static String text(View root, int id) {
        View view = root.findViewById(id);
        // Returns an empty string for a missing view. Awaits can then poll before the page is laid
        // out without hitting a null pointer.
        return view == null ? "" : ((TextView) view).getText().toString();
    }

    /** With no network the no-internet screen shows; trying again with the network back goes on. */
    @Test
    public void noNetworkShowsTheNoInternetScreenUntilTheNetworkIsBack() throws Exception {
        ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        // The real network info is kept so it can be restored for the retry.
        NetworkInfo network = cm.getActiveNetworkInfo();
        // A null active network is the offline case the landing activity is expected to detect.
        shadowOf(cm).setActiveNetworkInfo(null);
        ActivityController<LandingPageActivity> landing = launch(app);

        Intent offline = SdkTestSupport.nextScreen();
        assertEquals(NoInternetActivity.class.getName(), offline.getComponent().getClassName());
        // The landing activity stays alive behind the offline screen, so it can go on after the
        // retry.
        assertFalse(landing.get().isFinishing());
        NoInternetActivity noInternet = Robolectric.buildActivity(NoInternetActivity.class, offline).setup().get();
        // Pause and stop put the landing activity in the background while the offline screen is in
        // front. restart and resume below bring it back.
        landing.pause().stop();

        shadowOf(cm).setActiveNetworkInfo(network);
        noInternet.findViewById(R.id.tryAgainButton).performClick();
        // Tapping retry with the network restored finishes the offline screen.
        assertTrue(noInternet.isFinishing());
        landing.restart().resume();
        // Back on the landing activity, the launch goes on to open the main screen.
        assertEquals(MobileMetActivity.class.getName(), SdkTestSupport.nextScreen().getComponent().getClassName());
    }

    private static Location fix(double lat, double lon) {
        Location fix = new Location(LocationManager.GPS_PROVIDER);
        fix.setLatitude(lat);
        fix.setLongitude(lon);
        // Stamped with the current elapsed realtime, so each reading carries a current timestamp
        // rather than zero.
        fix.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
        return fix;
    }

    /** The first launch asks for location access; once granted, the device's fixes give a named "Current Location" page with its weather, which follows a move and goes when switched off. */
    @Test
    public void grantedLocationShowsTheCurrentLocationPage() throws Exception {
        LandingPageActivity landing = launch(app).get();
        Intent main = SdkTestSupport.nextScreen();
        // Robolectric records the permission request instead of showing a dialog. The test answers
        // it by hand below.
        ShadowActivity.PermissionsRequest asked = shadowOf(landing).getLastRequestedPermission();
        assertEquals(GPSManager.MY_PERMISSION_ACCESS_LOCATION, asked.requestCode);
        assertArrayEquals(new String[]{Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION},
                asked.requestedPermissions);
        // Grants the permissions at the application level before delivering the result, so later
        // permission checks see them granted.
        shadowOf(app).grantPermissions(asked.requestedPermissions);
        landing.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions, new int[]{PackageManager.PERMISSION_GRANTED, PackageManager.PERMISSION_GRANTED});

        MobileMetActivity screen = Robolectric.buildActivity(MobileMetActivity.class, main).setup().get();
        View root = screen.getWindow().getDecorView();
        // Switches the main screen to the standard forecast tab through the shared tab controller,
        // then idles so the switch runs.
        SybeMexApplication.getInstance().tabController.requestTab(TabController.TabType.STD_FORECAST);
        shadowOf(Looper.getMainLooper()).idle();
        ViewPager pager = screen.findViewById(R.id.forecast_viewpager);
        ShadowLocationManager device = shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE));
        // A Huntsville position sent through the shadow location manager should yield one pager
        // entry, nicknamed Current Location, named Huntsville, at 54º.
        device.simulateLocation(fix(34.73, -86.59));
        SdkTestSupport.await(() -> pager.getAdapter().getCount() == 1 && text(root, R.id.tv_locActualName).equals("Huntsville")
                && text(root, R.id.tv_currentbasicTemp).equals("54\u00ba"));
        assertEquals("Current Location", text(root, R.id.tv_locNickName));

        // Advances the main looper's clock five seconds before the next position is sent.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
        device.simulateLocation(fix(39.74, -104.99));
        SdkTestSupport.await(() -> text(root, R.id.tv_locActualName).equals("Denver")
                && text(root, R.id.tv_currentbasicTemp).equals("25\u00ba"));
        assertEquals("Light Snow", text(root, R.id.tv_currentbasicCondition));

        // Opens the locations screen from the menu. Switching the device location off there should
        // empty the forecast pager after the looper idles.
        shadowOf(screen).clickMenuItem(R.id.action_locations);
        BSLocationsActivity locations = Robolectric.buildActivity(BSLocationsActivity.class,
                shadowOf(screen).getNextStartedActivity()).setup().get();
        ((SwitchCompat) locations.findViewById(R.id.sw_deviceLocation)).setChecked(false);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(0, pager.getAdapter().getCount());
    }
}
