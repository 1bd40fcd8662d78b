/*
 * Drives MobileMetActivity under Robolectric against the stub server. The tests click every row of
 * the navigation menu in phone and tablet layouts. They also cover tab requests coming from a push
 * through the landing page, page requests from tiles and back navigation, and the options menu. A
 * shadow of FlurryAgent records logged events, so the test can see that analytics stop after an
 * opt-out and resume after an opt-in.
 */
package com.bradanor.mobilemet.modules.home.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Looper;
import android.view.SubMenu;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.view.menu.MenuBuilder;
import androidx.fragment.app.Fragment;

import com.bradanor.mobilemet.R;
import com.bradanor.mobilemet.Util;
import com.bradanor.mobilemet.modules.application.SybeMexApplication;
import com.bradanor.mobilemet.modules.application.controllers.TabController;
import com.bradanor.mobilemet.modules.home.fragments.NavigationSidebar;
import com.bradanor.mobilemet.modules.intro.activities.LandingPageActivity;
import com.flurry.android.FlurryAgent;
import com.flurry.android.FlurryEventRecordStatus;

import com.sybemex.forecastsdk.controllers.SdkTestSupport;
import com.sybemex.forecastsdk.utils.Logger;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.List;

import stubserver.StubServer;

@RunWith(RobolectricTestRunner.class)
public class MobileMetActivityTest {
    private StubServer server;

    @Before
    public void startServer() throws Exception {
        server = SdkTestSupport.serve();
    }

    @After
    public void stopServer() {
        SdkTestSupport.stop(server);
    }

    private static Intent intent() {
        return new Intent(RuntimeEnvironment.getApplication(), MobileMetActivity.class);
    }

    private static String page(MobileMetActivity screen) {
        // Fragment transactions and posted work run only when the main looper is idled, so
        // page_container is read afterwards.
        shadowOf(Looper.getMainLooper()).idle();
        Fragment page = screen.getSupportFragmentManager().findFragmentById(R.id.page_container);
        return page.getClass().getSimpleName();
    }

    /** What each row of the page menu shows when chosen: its page, or the screen it starts. */
    private static String chooseEachPage(MobileMetActivity screen) {
        // The sidebar's ListView lets rows be clicked the way a user would choose them.
        ListView list = ((NavigationSidebar) screen.getSupportFragmentManager().findFragmentById(R.id.navigation_sidebar)).getListView();
        StringBuilder shown = new StringBuilder();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            // getView with no recycled view builds the row afresh; its label is written before the
            // "=".
            shown.append(((TextView) list.getAdapter().getView(i, null, list)).getText()).append('=');
            shadowOf(list).performItemClick(i);
            // A row that starts an activity leaves that intent here, and the page shown is then
            // not changed.
            Intent started = shadowOf(screen).getNextStartedActivity();
            if (started == null) {
                shown.append(page(screen));
            } else {
                // Intents with a component give its short class name, and others, such as a plain
                // VIEW of a link, give their data string.
                shown.append(started.getComponent() != null ? started.getComponent().getShortClassName() : started.getDataString());
            }
            // Each entry except the last is followed by ", ", so the result compares against a
            // single string.
            shown.append(i + 1 < list.getAdapter().getCount() ? ", " : "");
        }
        return shown.toString();
    }

    private static String dialogText() {
        // Util's message box, or an AlertDialog.
        Dialog dialog = ShadowDialog.getLatestDialog();
        TextView message = dialog.findViewById(R.id.message);
        // If neither message id is in the dialog, getText fails with a NullPointerException.
        return (message != null ? message : (TextView) dialog.findViewById(android.R.id.message)).getText().toString();
    }

    /** The page menu lists the configured pages and each one opens (phone mode). */
    @Test
    public void everyPageOpensFromTheMenuOnPhones() {
        MobileMetActivity screen = Robolectric.buildActivity(MobileMetActivity.class, intent()).setup().get();
        // Without a "tab" extra the screen opens on the tiled home page titled "Home".
        assertEquals("TiledHomeFragment", page(screen));
        assertEquals("Home", screen.getTitle().toString());
        assertEquals("Home=TiledHomeFragment, Forecast=ForecastViewFragment, Map=MapViewFragment, News=TabletCategories, "
                + "Web=WebPageView, Twitter=TabletTwitterView, Radio=MediaView, Alerts=AlertInboxFragment, "
                + "Send a photo=.dialogs.SubmitContentPopup, Weather map=https://radar.weather.gov/", chooseEachPage(screen));
        // The title follows the last page chosen, and Alerts is the last row that shows a page in
        // the screen.
        assertEquals("Alerts", screen.getTitle().toString());
    }

    /** Tablets use their own pages; the radio has none there. */
    @Test
    @Config(qualifiers = "sw600dp")
    public void everyPageOpensFromTheMenuOnTablets() {
        MobileMetActivity screen = Robolectric.buildActivity(MobileMetActivity.class, intent()).setup().get();
        assertEquals("Home=TiledHomeFragment, Forecast=ForecastViewFragment, Map=MapViewFragment_Tablet, News=TabletCategories, "
                + "Web=WebPageView, Twitter=TabletTwitterView, Radio=TabletTwitterView, Alerts=BSForecastFragment, "
                + "Send a photo=.dialogs.SubmitContentPopup, Weather map=https://radar.weather.gov/", chooseEachPage(screen));
    }

    /** A push's tab (through the landing page) opens once per cookie, its link as a web page; requests reach the screen. */
    @Test
    public void tabRequestsAndLaunchIntentsOpenTheirPages() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        TabController tabs = SybeMexApplication.getInstance().tabController;
        // This popup is requested while no screen is running, so it is held until the activity
        // registers as tab host.
        tabs.requestPopupMessage(R.string.alertDataFailed);
        // The landing page receives a push's extras: tab STD_MAP, cookie 3 and a deep-link
        // dataURL.
        Robolectric.buildActivity(LandingPageActivity.class, new Intent(app, LandingPageActivity.class)
                .putExtra("tab", "STD_MAP").putExtra("tabSwitchCookie", 3).putExtra("openedFromPush", true)
                .putExtra("deepLink", true).putExtra("dataURL", "https://www.weather.gov/alert")).setup();
        // This is the intent the landing page passed on, as SdkTestSupport reports it; it is then
        // used to start the main screen.
        Intent push = SdkTestSupport.nextScreen();
        ActivityController<MobileMetActivity> controller = Robolectric.buildActivity(MobileMetActivity.class, push).setup();
        MobileMetActivity screen = controller.get();
        assertEquals("MapViewFragment", page(screen));
        // Cookie 3 is saved as the last used, which is what makes the same push a no-op later.
        assertEquals(3, screen.getSharedPreferences("AlertConfiguration", Context.MODE_PRIVATE).getInt("lastTabSwitchCookie", 0));
        // The push's dataURL is opened as a separate web screen carrying a "url" extra.
        Intent web = shadowOf(screen).getNextStartedActivity();
        assertEquals("https://www.weather.gov/alert", web.getStringExtra("url"));
        // The popup requested earlier is shown once the screen takes over as tab host.
        assertEquals(screen.getString(R.string.alertDataFailed), dialogText());

        assertTrue(tabs.isTabHostRunning());
        assertTrue(tabs.requestTab(TabController.TabType.STD_FORECAST));
        assertEquals("ForecastViewFragment", page(screen));
        // The same push with cookie 3 arrives again and leaves the Forecast page in place.
        controller.newIntent(push);
        assertEquals("ForecastViewFragment", page(screen));
        // A new cookie, 4, lets the INBOX tab switch through.
        controller.newIntent(intent().putExtra("tab", "INBOX").putExtra("tabSwitchCookie", 4));
        assertEquals("AlertInboxFragment", page(screen));

        // With the host running, a popup request is shown at once.
        tabs.requestPopupMessage(R.string.uploadFailed);
        assertEquals(screen.getString(R.string.uploadFailed), dialogText());
        // Destroying the screen unregisters it, so later requests would be held again.
        controller.pause().stop().destroy();
        assertFalse(tabs.isTabHostRunning());
    }

    /** The pages that tiles and news pages ask for open, and back returns from them. */
    @Test
    public void pageRequestsOpenTheirPages() {
        MobileMetActivity screen = Robolectric.buildActivity(MobileMetActivity.class, intent()).setup().get();
        Bundle categories = new Bundle();
        categories.putLong("feed", 1);
        categories.putInt("page_id", 3);
        screen.showCategoriesPage(categories, "News");
        assertEquals("TabletCategories", page(screen));
        assertEquals("News", screen.getTitle().toString());
        Bundle article = new Bundle();
        article.putLong("feed", 1);
        article.putLong("item", 1);
        screen.showArticlePage(article, "Story");
        // This assumes feed 1 and item 1 exist, so the article pager opens.
        assertEquals("TabletArticlesViewPager", page(screen));
        Bundle twitter = new Bundle();
        twitter.putString("twitter", "main");
        screen.showTwitterPage(twitter, "Twitter");
        assertEquals("TabletTwitterView", page(screen));
        Bundle pdf = new Bundle();
        pdf.putString("url", "https://www.weather.gov/guide.pdf");
        screen.showPDFPage(pdf, "Guide");
        assertEquals("PdfViewFragment", page(screen));
        // The PDF page went on the back stack, so back returns to the Twitter page shown before
        // it.
        screen.onBackPressed();
        assertEquals("TabletTwitterView", page(screen));

        Bundle web = new Bundle();
        web.putString("url", "https://www.weather.gov/");
        screen.showWebPage(web, "Weather");
        // Web pages open in their own activity, with the link in the "url" extra.
        assertEquals("https://www.weather.gov/", shadowOf(screen).getNextStartedActivity().getStringExtra("url"));
    }

    /** Keeps the events that the app hands to Flurry (the Flurry SDK stays otherwise real). */
    @Implements(FlurryAgent.class)
    public static class FlurryEvents {
        /**
         * Holds every event string handed to logEvent while the shadow is active.
         */
        static final List<String> logged = new ArrayList<>();

        @Implementation
        protected static FlurryEventRecordStatus logEvent(String event) {
            logged.add(event);
            // Reports the event as recorded without contacting the analytics service.
            return FlurryEventRecordStatus.kFlurryEventRecorded;
        }
    }

    /** The options menu shares the app, e-mails support (with the app's version) and shows the about entries, analytics on and off. */
    @Test
    @Config(shadows = FlurryEvents.class, instrumentedPackages = "com.flurry.android")
    public void optionsMenuSharesEmailsAndShowsAbout() {
        MobileMetActivity screen = Robolectric.buildActivity(MobileMetActivity.class, intent()).setup().get();
        MenuBuilder menu = new MenuBuilder(screen);
        // The activity fills a MenuBuilder directly, so its items can be chosen without a toolbar.
        screen.onCreateOptionsMenu(menu);

        screen.onOptionsItemSelected(menu.findItem(R.id.menu_share_app));
        // Sharing starts a chooser, and the real send intent is taken from its EXTRA_INTENT.
        Intent share = shadowOf(screen).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SENDTO, share.getAction());
        assertTrue(share.getStringExtra(Intent.EXTRA_TEXT).endsWith(screen.getString(R.string.playStoreURL)));
        screen.onOptionsItemSelected(menu.findItem(R.id.menu_email_support));
        Intent email = shadowOf(screen).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertTrue(email.getDataString().startsWith("mailto:support%40mobilemet.example?subject="));
        // The support mail's body carries the app and SDK version string.
        assertTrue(email.getData().getSchemeSpecificPart().contains("App version: 5.0.1088 (6.4.1.1)"));
        // A line logged through the SDK Logger must turn up in the support mail sent next.
        Logger.iLog("GET /forecast?lat=1&lon=2 #3 100%", screen);
        // emailSupport is called with true here, and the body then contains the logged request
        // line.
        Util.emailSupport(screen, true, null);
        email = shadowOf(screen).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertTrue(email.getData().getSchemeSpecificPart().contains("lat=1&lon=2 #3 100%"));

        SubMenu about = menu.findItem(R.id.menu_about).getSubMenu();
        assertEquals("Version", about.getItem(0).getTitle());
        // The first about entry opens a dialog with the app name and versions.
        menu.performItemAction(about.getItem(0), 0);
        assertEquals("MobileMet 5.0.1088 (6.4.1.1)", dialogText());
        menu.performItemAction(about.getItem(1), 0);
        assertEquals("https://www.mobilemet.example/terms", shadowOf(screen).getNextStartedActivity().getStringExtra("url"));

        // Analytics is allowed until its row is chosen; the opt-out holds across a restart of the app.
        assertTrue(about.getItem(2).isChecked());
        menu.performItemAction(about.getItem(2), 0);
        // Logged after the opt-out, this event must not reach Flurry (checked at the end).
        Util.logEvent(screen, "Opted out");
        // Running onCreate again acts as an app restart; the opt-out flag must still be set in the
        // settings preferences.
        SybeMexApplication.getInstance().onCreate();
        assertTrue(screen.getSharedPreferences(SybeMexApplication.SETTINGS_SP, Context.MODE_PRIVATE).getBoolean(SybeMexApplication.SETTINGS_GAD_RDP_FLAG, false));
        menu = new MenuBuilder(screen);
        screen.onCreateOptionsMenu(menu);
        about = menu.findItem(R.id.menu_about).getSubMenu();
        // A freshly built menu shows analytics as off, read back from the stored flag.
        assertFalse(about.getItem(2).isChecked());
        // Choosing the row again opts back in, so the next event reaches Flurry.
        menu.performItemAction(about.getItem(2), 0);
        assertTrue(about.getItem(2).isChecked());
        Util.logEvent(screen, "Opted in");
        assertTrue(FlurryEvents.logged.contains("Opted in"));
        assertFalse(FlurryEvents.logged.contains("Opted out"));
    }
}
