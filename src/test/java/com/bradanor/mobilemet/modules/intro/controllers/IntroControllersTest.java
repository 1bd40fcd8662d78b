/*
 * Runs the three intro controllers one after another against a stub server and checks that each
 * reports to its delegate. The paused main looper's clock drives the splash: 1399 ms leaves it
 * waiting, and one more millisecond fires it. The download controller is then resumed and given
 * 1400 ms before the test waits on its flag and checks the downloaded first page title. Startup
 * runs last, and the test waits for its completion callback.
 */
package com.bradanor.mobilemet.modules.intro.controllers;

import static com.sybemex.forecastsdk.controllers.SdkTestSupport.await;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.widget.ImageView;

import com.bradanor.mobilemet.modules.application.SybeMexApplication;

import com.sybemex.forecastsdk.controllers.SdkTestSupport;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.time.Duration;

import stubserver.StubServer;

@RunWith(RobolectricTestRunner.class)
public class IntroControllersTest {
    private StubServer server;

    @After
    public void stopServer() {
        SdkTestSupport.stop(server);
    }

    @Test
    public void splashThenDownloadsThenStartupReachTheirDelegates() throws Exception {
        server = SdkTestSupport.serve();
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        // Indices 0, 1 and 2 are the splash, download and startup flags. An array lets the lambdas
        // set them, since captured locals must be effectively final.
        final boolean[] done = new boolean[3];

        SplashScreenController splash = new SplashScreenController(null, activity, new ImageView(activity));
        splash.delegate = () -> done[0] = true;
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1399));
        assertFalse(done[0]);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1));
        assertTrue(done[0]);

        LandingPageDownloadController downloads = new LandingPageDownloadController();
        downloads.delegate = () -> done[1] = true;
        downloads.onResume();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1400));
        await(() -> done[1]);
        assertTrue(downloads.isDownloadsComplete());
        // "Today" is the first page title the test expects from the served configuration.
        assertEquals("Today", SybeMexApplication.getInstance().config.pages.get(0).title);

        StartupController startup = new StartupController(activity);
        startup.delegate = new StartupControllerListener() {
            @Override
            public void noInternetFoundOnStartup() {
            }

            @Override
            public void startupCompleted() {
                done[2] = true;
            }
        };
        startup.beginStartup();
        await(() -> done[2]);
        assertTrue(startup.isStartupComplete());
    }
}
