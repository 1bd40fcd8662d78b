/*
 * Refreshes stored RSS items. onHandleIntent walks the configured feeds on the IntentService
 * worker thread and calls fetch for each one. fetch reads the feed's stored validators, sends a
 * conditional request, parses a 200 body with parse, and writes the rows through the content
 * resolver. parse turns each item into ContentValues, using column to map element names and date
 * to normalise dates.
 */
package com.bradanor.mobilemet.services;

import android.app.IntentService;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.util.Xml;

import com.bradanor.mobilemet.models.FeedProvider;
import com.bradanor.mobilemet.modules.application.SybeMexApplication;
import com.bradanor.mobilemet.modules.config.models.FeedModel;
import com.bradanor.mobilemet.utils.config.SybeMexConfig;
import com.sybemex.forecastsdk.utils.Logger;
import com.sybemex.forecastsdk.utils.Util;

import org.xmlpull.v1.XmlPullParser;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

/**
 * Fetches every configured RSS feed into FeedProvider. Runs in the ":bg" process (see the
 * manifest), where the application holds no config, so it reads its own. Each fetch is a
 * conditional GET with the ETag / Last-Modified kept in the feeds table; a 304 or a failed fetch
 * leaves the stored items as they are.
 */
public class FeedService extends IntentService {
    /**
     * Log tag passed to every Logger call in this service.
     */
    private static final String TAG = "BaronWx:FeedService";

    public FeedService() {
        // Names the IntentService worker thread.
        super("FeedService");
    }

    public static void refresh(Context context) {
        // Each call queues one intent. IntentService handles queued intents one at a time, so
        // overlapping refreshes run one after another.
        context.startService(new Intent(context, FeedService.class));
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        SybeMexConfig config = SybeMexApplication.getInstance().config;
        if (config == null) {
            // Falls back to a newly constructed config when the application holds none.
            config = new SybeMexConfig();
        }
        for (FeedModel feed : config.feeds) {
            // Each feed has its own try, so a failure on one feed is logged and the remaining
            // feeds are still fetched.
            try {
                fetch(feed);
            } catch (Exception e) {
                Logger.eLog(TAG, "Feed " + feed.url + " not fetched: " + e, this);
            }
        }
    }

    private void fetch(FeedModel feed) throws Exception {
        ContentResolver resolver = getContentResolver();
        String etag = null;
        String modified = null;
        // Looks up this feed's row by id to get the ETag and Last-Modified saved by the last
        // successful fetch.
        Cursor cursor = resolver.query(FeedProvider.Feeds.CONTENT_URI,
                new String[] { FeedProvider.Feeds.ETAG, FeedProvider.Feeds.MODIFIED },
                FeedProvider.Feeds._ID + " = ?", new String[] { String.valueOf(feed._id) }, null);
        boolean known = cursor.moveToFirst();
        if (known) {
            etag = cursor.getString(0);
            modified = cursor.getString(1);
        }
        cursor.close();
        // A feed seen for the first time gets its row now, without validators, so the update after
        // a successful fetch has a row to write to.
        if (!known) {
            ContentValues values = new ContentValues();
            values.put(FeedProvider.Feeds._ID, feed._id);
            values.put(FeedProvider.Feeds.URL, feed.url);
            resolver.insert(FeedProvider.Feeds.CONTENT_URI, values);
        }

        HttpURLConnection connection = (HttpURLConnection) new URL(Util.serverUrl(feed.url)).openConnection();
        try {
            // Validators are sent only when stored, so a first fetch is an ordinary GET.
            if (etag != null) {
                connection.setRequestProperty("If-None-Match", etag);
            }
            if (modified != null) {
                connection.setRequestProperty("If-Modified-Since", modified);
            }
            int status = connection.getResponseCode();
            // Any status other than 200, including 304 Not Modified, returns here and leaves
            // stored items and validators untouched.
            if (status != HttpURLConnection.HTTP_OK) {
                Logger.dLog(TAG, "Feed " + feed.url + ": " + status, this);
                return;
            }
            List<ContentValues> items;
            // The whole body is parsed before anything is written, so a parse error leaves the
            // items table unchanged.
            try (InputStream in = connection.getInputStream()) {
                items = parse(in, feed._id);
            }
            resolver.bulkInsert(FeedProvider.Items.CONTENT_URI, items.toArray(new ContentValues[0]));

            // Validators are saved only after the items are inserted. If parsing or inserting
            // throws, the old values stay and the next run fetches the full feed again. A missing
            // header is stored as null, which clears the old value.
            ContentValues values = new ContentValues();
            values.put(FeedProvider.Feeds.ETAG, connection.getHeaderField("ETag"));
            values.put(FeedProvider.Feeds.MODIFIED, connection.getHeaderField("Last-Modified"));
            resolver.update(FeedProvider.Feeds.CONTENT_URI, values, FeedProvider.Feeds._ID + " = ?",
                    new String[] { String.valueOf(feed._id) });
        } finally {
            // Runs on every path, including the early return and exceptions.
            connection.disconnect();
        }
    }

    /** The items of an RSS 2.0 document, as rows of the items table of the given feed. */
    static List<ContentValues> parse(InputStream in, long feedId) throws Exception {
        XmlPullParser parser = Xml.newPullParser();
        // With namespaces processed, getNamespace returns the element's namespace URI, or an empty
        // string for plain RSS elements, which column relies on.
        parser.setFeature(XmlPullParser.FEATURE_PROCESS_NAMESPACES, true);
        parser.setInput(in, null);
        List<ContentValues> items = new ArrayList<>();
        ContentValues item = null;
        for (int event = parser.getEventType(); event != XmlPullParser.END_DOCUMENT; event = parser.next()) {
            // At an item's end tag, a missing guid is replaced by the item's link, and an item
            // with neither is dropped. An item with only a title is discarded. One with a link but
            // no guid is kept, with the link as its guid.
            if (event == XmlPullParser.END_TAG && parser.getName().equals("item") && item != null) {
                if (!item.containsKey(FeedProvider.Items.GUID)) {
                    item.put(FeedProvider.Items.GUID, item.getAsString(FeedProvider.Items.URL));
                }
                if (item.getAsString(FeedProvider.Items.GUID) != null) {
                    items.add(item);
                }
                item = null;
            }
            if (event != XmlPullParser.START_TAG) {
                continue;
            }
            String name = parser.getName();
            if (name.equals("item")) {
                item = new ContentValues();
                item.put(FeedProvider.Items.FEED, feedId);
                continue;
            }
            // Elements outside an item, such as the channel's own title, are ignored.
            if (item == null) {
                continue;
            }
            String ns = parser.getNamespace();
            // Because && binds tighter than ||, this matches an enclosure in any namespace, or a
            // thumbnail only in the Media RSS namespace. The first untyped or image-typed match
            // becomes the icon, and an enclosure also records its MIME type.
            if (name.equals("enclosure") || name.equals("thumbnail") && ns.equals("http://search.yahoo.com/mrss/")) {
                String type = parser.getAttributeValue(null, "type");
                if (name.equals("enclosure")) {
                    item.put(FeedProvider.Items.URL_MIMETYPE, type);
                }
                if (!item.containsKey(FeedProvider.Items.ICON) && (type == null || type.startsWith("image/"))) {
                    item.put(FeedProvider.Items.ICON, parser.getAttributeValue(null, "url"));
                }
                continue;
            }
            String column = column(name, ns);
            // The first element to fill a column wins: when author comes before dc:creator, the
            // author text is kept.
            if (column == null || item.containsKey(column)) {
                continue;
            }
            // nextText returns the element's text and leaves the parser on its end tag, which the
            // loop then steps past.
            String text = parser.nextText().trim();
            if (column.equals(FeedProvider.Items.DATE)) {
                text = date(text);
                // An unparseable date is not stored, so a later date element of the same item can
                // still fill the column.
                if (text == null) {
                    continue;
                }
            }
            item.put(column, text);
        }
        return items;
    }

    /**
     * Maps an element to an items column, or returns null to skip it. Plain RSS names count only
     * with no namespace. content:encoded and the dc creator and date are matched by their
     * namespace URIs.
     */
    private static String column(String name, String ns) {
        if (ns.isEmpty()) {
            switch (name) {
                case "guid": return FeedProvider.Items.GUID;
                case "pubDate": return FeedProvider.Items.DATE;
                case "link": return FeedProvider.Items.URL;
                case "title": return FeedProvider.Items.TITLE;
                case "author": return FeedProvider.Items.AUTHOR;
                case "description": return FeedProvider.Items.DESCRIPTION;
                case "category": return FeedProvider.Items.CATEGORY;
            }
        } else if (ns.equals("http://purl.org/rss/1.0/modules/content/") && name.equals("encoded")) {
            return FeedProvider.Items.CONTENT;
        } else if (ns.equals("http://purl.org/dc/elements/1.1/")) {
            if (name.equals("creator")) {
                return FeedProvider.Items.AUTHOR;
            }
            if (name.equals("date")) {
                return FeedProvider.Items.DATE;
            }
        }
        return null;
    }

    /** An RSS (RFC 822) or dc (ISO 8601) date as the table's "yyyy-MM-dd HH:mm:ss" UTC text, or null. */
    private static String date(String text) {
        SimpleDateFormat stored = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US);
        // Every stored date is written in UTC in this fixed form, so stored values sort as text in
        // time order.
        stored.setTimeZone(TimeZone.getTimeZone("UTC"));
        // Patterns are tried in order: RFC 822 with a weekday, then without one, then ISO 8601
        // with an offset such as +02:00 or Z. A time of 11:05:30 +0200 is stored as 09:05:30.
        for (String pattern : new String[] { "EEE, d MMM yyyy HH:mm:ss Z", "d MMM yyyy HH:mm:ss Z", "yyyy-MM-dd'T'HH:mm:ssXXX" }) {
            try {
                Date date = new SimpleDateFormat(pattern, Locale.US).parse(text);
                return stored.format(date);
            } catch (ParseException e) {
                // next pattern
            }
        }
        // No pattern matched, so the caller skips the element.
        return null;
    }
}
