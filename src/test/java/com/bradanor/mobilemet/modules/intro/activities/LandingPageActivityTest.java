package com.bradanor.mobilemet.modules.intro.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import com.bradanor.mobilemet.R;
import com.bradanor.mobilemet.modules.home.activities.MobileMetActivity;
import com.bradanor.mobilemet.modules.home.fragments.TiledHomeFragment;
import com.bradanor.mobilemet.views.NoInternetActivity;

import com.google.android.gms.maps.model.LatLng;
import com.sybemex.forecastsdk.controllers.BSFavLocManager;
import com.sybemex.forecastsdk.controllers.SdkTestSupport;
import com.sybemex.forecastsdk.models.BSLocationModel;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;


import stubserver.StubServer;

@RunWith(RobolectricTestRunner.class)
public class LandingPageActivityTest {
    private StubServer server;
    private final Application app = RuntimeEnvironment.getApplication();

    @Before
    public void startServer() throws Exception {
        server = SdkTestSupport.serve();
    }

    @After
    public void stopServer() {
        SdkTestSupport.stop(server);
    }

    private static ActivityController<LandingPageActivity> launch(Application app) {
        Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setClassName(app, LandingPageActivity.class.getName());
        return Robolectric.buildActivity(LandingPageActivity.class, launcher).setup();
    }

    /** Job: the launcher's start shows the splash, downloads the configuration, starts up, and opens the main screen once. */
    @Test
    public void launchOpensTheMainScreenOnItsFirstPageOnce() throws Exception {
        LandingPageActivity landing = launch(app).get();
        assertTrue(landing.findViewById(R.id.splashScreenImage).isShown());

        Intent main = SdkTestSupport.nextScreen();
        assertEquals(MobileMetActivity.class.getName(), main.getComponent().getClassName());
        assertTrue(landing.isFinishing());
        assertNull(SdkTestSupport.nextScreen());

        MobileMetActivity screen = Robolectric.buildActivity(MobileMetActivity.class, main).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        // The first page of the downloaded configuration (the shipped one calls it "Home").
        assertEquals("Today", screen.getTitle().toString());
        assertEquals(TiledHomeFragment.class, screen.getSupportFragmentManager().findFragmentById(R.id.page_container).getClass());
    }

    /** Job: a launch with a tab in a new process, past the startup, shows the saved places' forecast and notices. */
    @Test
    public void tabLaunchShowsTheSavedPlacesWithoutTheStartup() throws Exception {
        SdkTestSupport.restart();
        SdkTestSupport.keys(true);
        BSLocationModel huntsville = new BSLocationModel(new LatLng(34.73, -86.59), "Huntsville", "US", "AL", "35801");
        BSFavLocManager.getInstance().addLocation(huntsville);
        BSFavLocManager.getInstance().addLocation(new BSLocationModel(new LatLng(39.74, -104.99), "Denver", "US", "CO", "80202"));
        SdkTestSupport.await(() -> huntsville.getUuid().startsWith("loc"));
        SdkTestSupport.subscribe(huntsville, "WIN");
        SdkTestSupport.restart();

        Intent shortcut = new Intent(app, LandingPageActivity.class).putExtra("tab", "FORECAST");
        Robolectric.buildActivity(LandingPageActivity.class, shortcut).setup();
        ActivityController<MobileMetActivity> controller = Robolectric.buildActivity(MobileMetActivity.class, SdkTestSupport.nextScreen()).setup();
        View page = controller.get().findViewById(R.id.page_container);
        SdkTestSupport.await(() -> text(page, R.id.tv_currentbasicTemp).equals("54\u00ba"));
        assertEquals("Huntsville", text(page, R.id.tv_locNickName));

        controller.newIntent(new Intent(app, MobileMetActivity.class).putExtra("tab", "INBOX").putExtra("tabSwitchCookie", 1));
        SdkTestSupport.await(() -> text(page, R.id.tv_noticesStatus).equals("1 alert"));
    }

    private static String text(View root, int id) {
        View view = root.findViewById(id);
        return view == null ? "" : ((TextView) view).getText().toString();
    }

    /** With no network the no-internet screen shows; trying again with the network back goes on. */
    @Test
    public void noNetworkShowsTheNoInternetScreenUntilTheNetworkIsBack() throws Exception {
        ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo network = cm.getActiveNetworkInfo();
        shadowOf(cm).setActiveNetworkInfo(null);
        ActivityController<LandingPageActivity> landing = launch(app);

        Intent offline = SdkTestSupport.nextScreen();
        assertEquals(NoInternetActivity.class.getName(), offline.getComponent().getClassName());
        assertFalse(landing.get().isFinishing());
        NoInternetActivity noInternet = Robolectric.buildActivity(NoInternetActivity.class, offline).setup().get();
        landing.pause().stop();

        shadowOf(cm).setActiveNetworkInfo(network);
        noInternet.findViewById(R.id.tryAgainButton).performClick();
        assertTrue(noInternet.isFinishing());
        landing.restart().resume();
        assertEquals(MobileMetActivity.class.getName(), SdkTestSupport.nextScreen().getComponent().getClassName());
    }
}
