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

import com.bradanor.mobilemet.R;
import com.bradanor.mobilemet.modules.home.activities.MobileMetActivity;
import com.bradanor.mobilemet.modules.home.fragments.TiledHomeFragment;
import com.bradanor.mobilemet.views.NoInternetActivity;

import com.sybemex.forecastsdk.controllers.SdkTestSupport;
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
