/*
 * Tests the article pager used on tablets and the phone view built on it. Opened at one feed item,
 * it pages through the feed's items newest first, starting at the requested item, and fills each
 * page's title, author, date, text and image. setUp sets the default zone to UTC so dates format
 * the same on every machine. It then fills the provider by starting the feed service and polling
 * until five items exist. tearDown stops the server and restores the zone.
 */
package com.bradanor.mobilemet.views.tiles;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.bradanor.mobilemet.R;
import com.bradanor.mobilemet.services.FeedService;
import com.bradanor.mobilemet.views.RSSArticleView;

import com.sybemex.forecastsdk.controllers.SdkTestSupport;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import java.util.TimeZone;

import stubserver.StubServer;

@RunWith(RobolectricTestRunner.class)
public class TabletArticlesViewPagerTest {
    /**
     * The default TimeZone is JVM-wide, so it is saved before setUp changes it and restored
     * afterwards.
     */
    private final TimeZone zone = TimeZone.getDefault();
    private StubServer server;

    @Before
    public void setUp() throws Exception {
        TimeZone.setDefault(TimeZone.getTimeZone("UTC"));
        server = SdkTestSupport.serve();
        Application app = RuntimeEnvironment.getApplication();
        FeedService.refresh(app);
        Intent intent = shadowOf(app).getNextStartedService();
        Robolectric.buildService(FeedService.class, intent).create().startCommand(0, 1);
        // Polls every 20 ms for up to ten seconds; the sleep in the update clause runs only after
        // a check that did not break out.
        for (long end = System.currentTimeMillis() + 10000; System.currentTimeMillis() < end; Thread.sleep(20)) {
            android.database.Cursor c = app.getContentResolver().query(
                    com.bradanor.mobilemet.models.FeedProvider.Items.CONTENT_URI, null, null, null, null);
            int n = c.getCount();
            c.close();
            // Five is the full set from every feed. If it is never reached, setUp ends anyway and
            // the assertions below fail.
            if (n == 5) {
                break;
            }
        }
    }

    @After
    public void tearDown() {
        SdkTestSupport.stop(server);
        TimeZone.setDefault(zone);
    }

    /** The pager's page (the current one and its neighbours exist) with that title. */
    private static View page(TabletArticlesViewPager fragment, String title) {
        // Only pages the pager has created as child views are searched, so the title must be on
        // the current page or a neighbour, or an AssertionError naming it is thrown.
        for (int i = 0; i < fragment.pager.getChildCount(); i++) {
            if (text(fragment.pager.getChildAt(i), R.id.article_title).equals(title)) {
                return fragment.pager.getChildAt(i);
            }
        }
        throw new AssertionError(title);
    }

    private static String text(View page, int id) {
        return ((TextView) page.findViewById(id)).getText().toString();
    }

    @Test
    public void showsTheFeedNewestFirstFromTheArticleAskedForOnPhonesAndTablets() {
        // The same checks run for both classes; the array type requires RSSArticleView to be a
        // TabletArticlesViewPager.
        for (TabletArticlesViewPager fragment : new TabletArticlesViewPager[] {new TabletArticlesViewPager(), new RSSArticleView()}) {
            AppCompatActivity activity = Robolectric.buildActivity(AppCompatActivity.class).setup().get();
            Bundle args = new Bundle();
            args.putInt("page_id", 3);
            args.putLong("feed", 1);
            // Item 2 of feed 1, which holds three items.
            args.putLong("item", 2);
            fragment.setArguments(args);
            activity.getSupportFragmentManager().beginTransaction().add(android.R.id.content, fragment).commitNow();
            ShadowLooper.idleMainLooper();

            assertEquals(3, fragment.pager.getAdapter().getCount());
            // In newest-first order item 2 is the middle of the three, so the pager opens at index
            // 1.
            assertEquals(1, fragment.pager.getCurrentItem());
            View page = page(fragment, "City lights the tree downtown");
            assertEquals("Sam Reyes", text(page, R.id.article_author));
            // \W allows any non-word character before "PM", so either a plain or a non-breaking
            // space passes; the zone is UTC from setUp.
            assertTrue(text(page, R.id.article_date), text(page, R.id.article_date).matches("Dec 10, 2026 8:00\\WPM"));
            assertEquals("Hundreds gathered for the lighting.", text(page, R.id.article_text).trim());
            // This item has no image, so the image view is hidden; the flood-warning item below
            // has a PNG thumbnail and shows it.
            assertEquals(View.GONE, page.findViewById(R.id.imageView).getVisibility());

            page = page(fragment, "River flood warning extended");
            assertEquals("The flood warning for the river now runs through Sunday.", text(page, R.id.article_text).trim());
            assertEquals(View.VISIBLE, page.findViewById(R.id.imageView).getVisibility());
        }
    }
}
