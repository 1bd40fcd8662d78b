/*
 * Tests that a feed refresh fetches each configured feed from a local stub server and writes its
 * items into the feed content provider. Each test starts a stub server and clears the shared list
 * of HTTP statuses it recorded, so a test sees only its own requests; tearDown stops the server.
 * The refresh helper asks the service to refresh, checks the started intent, and runs the
 * service's work on the test thread, so the provider already holds the results when it returns.
 * The row and count helpers read the stored items back through the content resolver.
 */
package com.bradanor.mobilemet.services;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ContentResolver;
import android.content.Intent;
import android.database.ContentObserver;
import android.database.Cursor;
import android.os.Handler;
import android.os.Looper;

import com.bradanor.mobilemet.models.FeedProvider;
import com.bradanor.mobilemet.modules.application.SybeMexApplication;
import com.bradanor.mobilemet.utils.config.SybeMexConfig;

import com.sybemex.forecastsdk.controllers.SdkTestSupport;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import java.util.Arrays;

import stubserver.FeedsApi;
import stubserver.StubServer;

@RunWith(RobolectricTestRunner.class)
public class FeedServiceTest {
    /**
     * Column order for row(): each index of the array it returns matches this order, so the
     * expected lists in the tests follow it too.
     */
    private static final String[] COLUMNS = {"guid", "date", "url", "icon", "title", "author", "content",
            "description", "category", "url_mimetype"};

    private StubServer server;
    private final Application app = RuntimeEnvironment.getApplication();

    @Before
    public void setUp() throws Exception {
        server = SdkTestSupport.serve();
        // statuses is static and outlives a test, so clearing it here keeps the status lists
        // asserted below to this test's own requests.
        FeedsApi.statuses.clear();
    }

    @After
    public void tearDown() {
        SdkTestSupport.stop(server);
    }

    /** What the display modes start: FeedService.refresh, then the started service's work. */
    private void refresh() {
        FeedService.refresh(app);
        // Robolectric records startService calls instead of running them. If refresh started
        // nothing, this returns null and the next line throws.
        Intent intent = shadowOf(app).getNextStartedService();
        assertEquals(FeedService.class.getName(), intent.getComponent().getClassName());
        // Calling onHandleIntent directly runs the work synchronously on this thread rather than
        // on the service's worker, so everything is stored before refresh() returns.
        Robolectric.buildService(FeedService.class, intent).create().get().onHandleIntent(intent);
    }

    private String[] row(String guid) {
        // The guid is bound as a selection argument. If no row matches, the assertTrue below fails
        // with the guid as its message.
        Cursor c = app.getContentResolver().query(FeedProvider.Items.CONTENT_URI, COLUMNS, "guid = ?",
                new String[] {guid}, null);
        assertTrue(guid, c.moveToFirst());
        String[] row = new String[COLUMNS.length];
        for (int i = 0; i < row.length; i++) {
            // getString is used for every column, so a column stored as null comes back as null,
            // which the expected lists rely on for missing fields.
            row[i] = c.getString(i);
        }
        c.close();
        return row;
    }

    private int count() {
        Cursor c = app.getContentResolver().query(FeedProvider.Items.CONTENT_URI, null, null, null, null);
        int n = c.getCount();
        c.close();
        return n;
    }

    @Test
    public void fetchesEveryConfiguredFeedAndStoresItsItems() {
        ContentResolver resolver = app.getContentResolver();
        // One-element array so the anonymous observer can set a flag while the captured reference
        // stays effectively final.
        final boolean[] notified = new boolean[1];
        // notifyForDescendants is true, so a change to any URI under the observer URI sets the
        // flag.
        resolver.registerContentObserver(FeedProvider.CONTENT_OBSERVER_URI, true,
                new ContentObserver(new Handler(Looper.getMainLooper())) {
                    @Override
                    public void onChange(boolean selfChange) {
                        notified[0] = true;
                    }
                });
        refresh();
        ShadowLooper.idleMainLooper();
        assertTrue(notified[0]);
        // Five items in total across every configured feed.
        assertEquals(5, count());
        assertEquals(Arrays.asList("news-1003", "2026-12-11 18:30:00", server.url() + "/news/flood-warning",
                server.url() + "/feeds/story.png", "River flood warning extended", "Dana Fields",
                "<p>The flood warning for the river now runs <b>through Sunday</b>.</p>",
                "The warning now runs through Sunday.", "Weather", "image/png"), Arrays.asList(row("news-1003")));
        // no guid: the link stands in; dc:date, media:thumbnail
        String link = server.url() + "/weather/first-snow";
        // An item with no guid uses its link for both guid and url; its missing content, category
        // and mimetype are stored as null.
        assertEquals(Arrays.asList(link, "2026-12-09 15:00:00", link, server.url() + "/feeds/story.png",
                "Why the first snow melted so fast", "Weather team", null,
                "Warm ground takes the snow away from below.", null, null), Arrays.asList(row(link)));
        // news-1001 is checked for its stored date and for an author string kept with the address
        // and name together.
        assertEquals("2026-12-10 11:15:00", row("news-1001")[1]);
        assertEquals("news@mobilemet.example (Sam Reyes)", row("news-1001")[5]);

        // "LIMIT 1" rides on the sort clause to keep only the first row. The fixed-width,
        // year-first date strings sort in time order, so DESC gives feed 2's newest item.
        Cursor newest = resolver.query(FeedProvider.Items.CONTENT_URI, new String[] {"title"}, "feed = ?",
                new String[] {"2"}, "date DESC LIMIT 1");
        newest.moveToFirst();
        assertEquals("Why the first snow melted so fast", newest.getString(0));
        newest.close();
    }

    @Test
    public void unchangedOrFailedFetchKeepsTheItemsAndTheBackgroundProcessReadsItsOwnConfig() {
        // The first round fetches both feeds fresh, and each answers 200.
        refresh();
        assertEquals(Arrays.asList(200, 200), FeedsApi.statuses);
        // One stored item is removed so the later rounds can show whether an unchanged answer
        // restores it: the count stays at 4.
        app.getContentResolver().delete(FeedProvider.Items.CONTENT_URI, "guid = ?", new String[] {"news-1001"});

        // the ":bg" process has no config of the application's
        SybeMexConfig config = SybeMexApplication.getInstance().config;
        // The finally block restores the shared application config even if refresh throws, so
        // later tests still see it.
        SybeMexApplication.getInstance().config = null;
        try {
            refresh();
        } finally {
            SybeMexApplication.getInstance().config = config;
        }
        // The second round got 304 for both feeds. The service therefore found its feeds and what
        // it had stored without the application's config, and it kept the items it already had.
        assertEquals(Arrays.asList(200, 200, 304, 304), FeedsApi.statuses);
        assertEquals(4, count());

        // With the server stopped the fetches fail, and the four stored items stay.
        server.stop();
        refresh();
        assertEquals(4, count());
    }
}
