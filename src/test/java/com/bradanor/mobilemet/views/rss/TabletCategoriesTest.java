/*
 * Tests the tablet feed categories list. Before any items exist it shows the page's feed by name
 * with an empty headline. Once the feed service stores items the headline becomes the newest one,
 * and a click asks the host to open that feed and item as an article. Host implements the page
 * request interface, so the fragment's page requests are recorded instead of opening anything.
 */
package com.bradanor.mobilemet.views.rss;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.database.Cursor;
import android.os.Bundle;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.bradanor.mobilemet.R;
import com.bradanor.mobilemet.Util;
import com.bradanor.mobilemet.models.FeedProvider;
import com.bradanor.mobilemet.services.FeedService;

import com.sybemex.forecastsdk.controllers.SdkTestSupport;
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
public class TabletCategoriesTest {

    /** A main screen stand-in that records the pages asked for. */
    public static class Host extends AppCompatActivity implements Util.PageRequestHandler {
        /**
         * Filled only by showArticlePage; null until a row is clicked.
         */
        Bundle article;
        String articleTitle;

        @Override
        public void showArticlePage(Bundle state, String pageTitle) {
            article = state;
            articleTitle = pageTitle;
        }

        @Override
        public void showCategoriesPage(Bundle state, String pageTitle) {
        }

        @Override
        public void showTwitterPage(Bundle state, String pageTitle) {
        }

        @Override
        public void showWebPage(Bundle state, String pageTitle) {
        }

        @Override
        public void showPDFPage(Bundle state, String pageTitle) {
        }
    }

    private StubServer server;

    @Before
    public void setUp() throws Exception {
        server = SdkTestSupport.serve();
    }

    @After
    public void tearDown() {
        SdkTestSupport.stop(server);
    }

    @Test
    public void listsThePageFeedWithItsNewestItemAndOpensItsArticles() throws Exception {
        Host host = Robolectric.buildActivity(Host.class).setup().get();
        TabletCategories fragment = new TabletCategories();
        Bundle args = new Bundle();
        // page_id 3 is the news page with feed 1.
        args.putInt("page_id", 3);
        fragment.setArguments(args);
        host.getSupportFragmentManager().beginTransaction().add(android.R.id.content, fragment).commitNow();
        ListView list = fragment.getView().findViewById(R.id.list);
        // The list's data arrives through the main looper, so it is idled before the rows are
        // counted.
        ShadowLooper.idleMainLooper();
        assertEquals(1, list.getChildCount());
        assertEquals("News", ((TextView) list.getChildAt(0).findViewById(R.id.row_title)).getText().toString());
        // The headline is empty because the provider holds no items yet.
        assertEquals("", ((TextView) list.getChildAt(0).findViewById(R.id.row_headline)).getText().toString());

        // the feeds arrive while the page is shown
        Application app = RuntimeEnvironment.getApplication();
        FeedService.refresh(app);
        // Here the service is started normally, so its work runs off the test thread. The loop
        // below polls the provider every 20 ms, for up to ten seconds, until all five items are
        // stored.
        Robolectric.buildService(FeedService.class, shadowOf(app).getNextStartedService()).create().startCommand(0, 1);
        for (long end = System.currentTimeMillis() + 10000; items(app) < 5 && System.currentTimeMillis() < end; ) {
            Thread.sleep(20);
        }
        // The store's change notification reloads the list on the main looper, so it is idled
        // before the headline is read.
        ShadowLooper.idleMainLooper();
        assertEquals("River flood warning extended",
                ((TextView) list.getChildAt(0).findViewById(R.id.row_headline)).getText().toString());

        // Clicking row 0 sends the article request, with feed 1 and its newest item, item 1.
        shadowOf(list).performItemClick(0);
        assertEquals("News", host.articleTitle);
        assertEquals(1L, host.article.getLong("feed"));
        assertEquals(1L, host.article.getLong("item"));
    }

    private static int items(Application app) {
        Cursor c = app.getContentResolver().query(FeedProvider.Items.CONTENT_URI, null, null, null, null);
        int n = c.getCount();
        c.close();
        return n;
    }
}
