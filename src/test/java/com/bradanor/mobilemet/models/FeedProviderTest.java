/*
 * Exercises the feed content provider through a ContentResolver. A feed row is inserted first, and
 * its id links three items whose dates are out of order. The test checks that a duplicate item is
 * dropped and that observers of the provider's observer URI are notified. It then checks that a
 * query sorted by date returns the newest item, and that an unknown path yields a null cursor.
 */
package com.bradanor.mobilemet.models;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.ContentObserver;
import android.database.Cursor;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;


import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
public class FeedProviderTest {

    @Test
    public void storesFeedsAndItemsAndReturnsTheNewestItem() {
        ContentResolver resolver = RuntimeEnvironment.getApplication().getContentResolver();
        // A one-element array lets the anonymous observer record the call, since a local boolean
        // could not be assigned from inside it.
        final boolean[] notified = new boolean[1];
        resolver.registerContentObserver(FeedProvider.CONTENT_OBSERVER_URI, true,
                new ContentObserver(new Handler(Looper.getMainLooper())) {
                    @Override
                    public void onChange(boolean selfChange) {
                        notified[0] = true;
                    }
                });

        ContentValues feed = new ContentValues();
        feed.put(FeedProvider.Feeds.URL, "http://127.0.0.1/news.rss");
        // insert returns the new row's URI; parseId takes its trailing id, which each item then
        // references as its feed.
        long feedId = ContentUris.parseId(resolver.insert(FeedProvider.Feeds.CONTENT_URI, feed));

        ContentValues[] items = new ContentValues[3];
        // Index 1 holds the latest date (12-03), so "title 1" is the expected newest item; these
        // strings sort in time order when compared as text.
        String[] dates = {"2026-12-01 08:00:00", "2026-12-03 08:00:00", "2026-12-02 08:00:00"};
        for (int i = 0; i < items.length; i++) {
            items[i] = new ContentValues();
            items[i].put(FeedProvider.Items.FEED, feedId);
            items[i].put(FeedProvider.Items.GUID, "guid-" + i);
            items[i].put(FeedProvider.Items.DATE, dates[i]);
            items[i].put(FeedProvider.Items.TITLE, "title " + i);
        }
        // bulkInsert reports the number of rows actually stored: 3 for three distinct guids.
        assertEquals(3, resolver.bulkInsert(FeedProvider.Items.CONTENT_URI, items));
        // A duplicate (guid, feed) pair is dropped.
        assertEquals(0, resolver.bulkInsert(FeedProvider.Items.CONTENT_URI,
                new ContentValues[] {items[0]}));
        // Notifications are posted to the observer's handler, so the main looper must run before
        // the flag can be checked.
        ShadowLooper.idleMainLooper();
        assertTrue(notified[0]);

        Cursor cursor = resolver.query(FeedProvider.Items.CONTENT_URI,
                new String[] {FeedProvider.Items.TITLE}, "feed = ?",
                new String[] {String.valueOf(feedId)}, "date DESC LIMIT 1");
        assertEquals(1, cursor.getCount());
        cursor.moveToFirst();
        assertEquals("title 1", cursor.getString(0));
        cursor.close();

        Cursor none = resolver.query(Uri.parse("content://com.newssynergy.wmbbweather.feedprovider/other"),
                null, null, null, null);
        // The provider answers a URI it does not match with null rather than an empty cursor.
        assertEquals(null, none);
    }
}
