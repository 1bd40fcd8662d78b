package com.bradanor.mobilemet.models;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteQueryBuilder;
import android.net.Uri;
import android.util.Log;

public class FeedProvider extends ContentProvider {

    /**
     * Column names of the items table, matching the schema in FeedDatabaseHelper.onCreate;
     * CONTENT_URI is the URI the provider methods match to that table.
     */
    public static class Items {
        public static final String _ID = "_id";
        public static final String FEED = "feed";
        public static final String GUID = "guid";
        public static final String DATE = "date";
        public static final String URL = "url";
        public static final String ICON = "icon";
        public static final String TITLE = "title";
        public static final String AUTHOR = "author";
        public static final String CONTENT = "content";
        public static final String DESCRIPTION = "description";
        public static final String CATEGORY = "category";
        public static final String URL_MIMETYPE = "url_mimetype";
        /**
         * authority is not final, so reading it here first initializes FeedProvider, which assigns
         * it before this URI is built.
         */
        public static final Uri CONTENT_URI = Uri.parse(
                new StringBuilder("content://").append(authority).append("/items").toString());
    }

    /**
     * Column names of the feeds table; CONTENT_URI is the URI matched to it.
     */
    public static class Feeds {
        public static final String _ID = "_id";
        public static final String URL = "url";
        public static final String ETAG = "etag";
        public static final String MODIFIED = "modified";
        public static final Uri CONTENT_URI = Uri.parse(
                new StringBuilder("content://").append(authority).append("/feeds").toString());
    }

    /**
     * Maps the two table paths under authority to FEEDS_TABLE and ITEMS_TABLE; match returns
     * NO_MATCH (-1) for any other URI.
     */
    private static final UriMatcher uriMatcher;
    private static final int FEEDS_TABLE = 1;
    private static final int ITEMS_TABLE = 2;

    /**
     * Must stay declared above CONTENT_OBSERVER_URI and the static block, because static
     * initializers run in textual order and those would otherwise read null.
     */
    private static String authority = "com.newssynergy.wmbbweather.feedprovider";

    /**
     * Every notifyChange and every cursor's notification URI in this class uses this root URI,
     * never the per-table URIs.
     */
    public static final Uri CONTENT_OBSERVER_URI = Uri.parse("content://" + authority);

    static {
        // A URI under any other path matches nothing and falls through every switch below.
        uriMatcher = new UriMatcher(UriMatcher.NO_MATCH);
        uriMatcher.addURI(authority, "feeds", FEEDS_TABLE);
        uriMatcher.addURI(authority, "items", ITEMS_TABLE);
    }

    /**
     * Assigned in onCreate; the helper opens or creates feeds.db only when a readable or writable
     * database is first requested.
     */
    private FeedDatabaseHelper databaseHelper;

    @Override
    public boolean onCreate() {
        databaseHelper = new FeedDatabaseHelper(getContext());
        return true;
    }

    @Override
    public String getType(Uri uri) {
        return null;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        // Stays null, and is returned as null, when the URI matches neither table.
        Uri withAppendedId = null;
        switch (uriMatcher.match(uri)) {
            case FEEDS_TABLE:
                long rowId = databaseHelper.getWritableDatabase().insert("feeds", null, values);
                // The appended id is whatever insert returned, and observers are notified only
                // when that row id is above 0.
                withAppendedId = ContentUris.withAppendedId(Feeds.CONTENT_URI, rowId);
                if (rowId > 0) {
                    getContext().getContentResolver().notifyChange(CONTENT_OBSERVER_URI, null);
                    break;
                }
                break;
            case ITEMS_TABLE:
                long rowId2 = databaseHelper.getWritableDatabase().insert("items", null, values);
                withAppendedId = ContentUris.withAppendedId(Items.CONTENT_URI, rowId2);
                if (rowId2 > 0) {
                    getContext().getContentResolver().notifyChange(CONTENT_OBSERVER_URI, null);
                    break;
                }
                break;
        }
        return withAppendedId;
    }

    @Override
    public int bulkInsert(Uri uri, ContentValues[] valuesArray) {
        // Counts only rows that insert reports as written; an unmatched URI returns 0 before any
        // database is opened.
        int count = 0;
        String table;
        switch (uriMatcher.match(uri)) {
            case FEEDS_TABLE:
                table = "feeds";
                break;
            case ITEMS_TABLE:
                table = "items";
                break;
            default:
                return count;
        }

        SQLiteDatabase db = databaseHelper.getWritableDatabase();

        // All rows share one transaction, so they commit together at endTransaction; insert
        // returns -1 for a row it could not write, and that row is left out of count.
        try {
            db.beginTransaction();
            for (ContentValues values: valuesArray) {
                if (db.insert(table, null, values) != -1) {
                    count++;
                }
            }
            // Without this mark, endTransaction rolls back every insert made in the loop.
            db.setTransactionSuccessful();
        } catch (SQLException e) {
        } finally {
            db.endTransaction();
        }

        // For example, five values with two rejected rows log "bulkInsert 3 / 5 records".
        Log.d("FeedProvider", String.format("bulkInsert %d / %d records", count, valuesArray.length));

        // Sends one notification for the whole batch, and none when no row was written.
        if (count > 0) {
            getContext().getContentResolver().notifyChange(CONTENT_OBSERVER_URI, null);
        }

        return count;
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        int match = uriMatcher.match(uri);
        int rowsDeleted = 0;
        switch (match) {
            case FEEDS_TABLE:
                rowsDeleted = databaseHelper.getWritableDatabase().delete("feeds", selection,
                        selectionArgs);
                break;
            case ITEMS_TABLE:
                rowsDeleted = databaseHelper.getWritableDatabase().delete("items", selection,
                        selectionArgs);
                break;
        }
        // Observers are notified on every call, whatever the URI matched and however many rows
        // were deleted.
        getContext().getContentResolver().notifyChange(CONTENT_OBSERVER_URI, null);

        return rowsDeleted;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        int match = uriMatcher.match(uri);
        int updateCount = 0;
        switch (match) {
            case FEEDS_TABLE:
                updateCount = this.databaseHelper.getWritableDatabase().update("feeds", values,
                        selection, selectionArgs);
                break;
            case ITEMS_TABLE:
                updateCount = this.databaseHelper.getWritableDatabase().update("items", values,
                        selection, selectionArgs);
                break;
        }
        // As in delete, the notification is sent even when nothing was updated.
        getContext().getContentResolver().notifyChange(CONTENT_OBSERVER_URI, null);
        return updateCount;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection,
                        String[] selectionArgs, String sortOrder) {
        SQLiteQueryBuilder queryBuilder = new SQLiteQueryBuilder();
        switch (uriMatcher.match(uri)) {
            // An unmatched URI returns a null cursor.
            case FEEDS_TABLE:
                queryBuilder.setTables("feeds");
                break;
            case ITEMS_TABLE:
                queryBuilder.setTables("items");
                break;
            default:
                return null;
        }

        // groupBy and having are null; projection, selection, arguments and sort order reach
        // SQLite as the caller gave them.
        Cursor cursor = queryBuilder.query(databaseHelper.getReadableDatabase(), projection,
                selection, selectionArgs, null, null, sortOrder);
        // Because the cursor watches the root URI, a write to either table notifies it.
        cursor.setNotificationUri(getContext().getContentResolver(), CONTENT_OBSERVER_URI);
        return cursor;
    }

    /**
     * Drops and rebuilds both tables through the helper; unlike the provider's write methods, it
     * sends no change notification.
     */
    public void clearDatabase() {
        this.databaseHelper.resetTables(this.databaseHelper.getWritableDatabase());
    }
}
