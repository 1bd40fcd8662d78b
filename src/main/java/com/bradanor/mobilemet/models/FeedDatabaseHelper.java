/*
 * Creates and rebuilds the SQLite schema behind FeedProvider: a feeds table with a unique URL plus
 * etag and modified text columns, and an items table whose rows carry a feed id, a guid and the
 * entry's text fields.
 */
package com.bradanor.mobilemet.models;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.bradanor.mobilemet.models.FeedProvider.Feeds;
import com.bradanor.mobilemet.models.FeedProvider.Items;

class FeedDatabaseHelper extends SQLiteOpenHelper {
    public FeedDatabaseHelper(Context context) {
        super(context, "feeds.db", null, 1);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {

        // This UNIQUE has no conflict clause, so a second insert with the same url fails with a
        // constraint error instead of being skipped.
        db.execSQL("CREATE TABLE feeds ("
                + Feeds._ID + "       INTEGER PRIMARY KEY,"
                + Feeds.URL + "      TEXT UNIQUE, "
                + Feeds.ETAG + "     TEXT,"
                + Feeds.MODIFIED + " TEXT"
                + ");"
        );

        // A row whose guid and feed pair already exists is dropped without error by ON CONFLICT
        // IGNORE, and date takes SQLite's current UTC time when the caller leaves it out.
        db.execSQL("CREATE TABLE items ("
                + Items._ID + "      INTEGER PRIMARY KEY,"
                + Items.GUID + "     TEXT NOT NULL,"
                + Items.FEED + "     INTEGER, "
                + Items.DATE + "     DATETIME DEFAULT CURRENT_TIMESTAMP,"
                + Items.URL + " TEXT,"
                + Items.ICON + " TEXT,"
                + Items.TITLE + " TEXT,"
                + Items.AUTHOR + " TEXT,"
                + Items.CONTENT + " TEXT,"
                + Items.DESCRIPTION + " TEXT,"
                + Items.CATEGORY + " TEXT,"
                + Items.URL_MIMETYPE + " TEXT,"
                + "UNIQUE (" + Items.GUID + "," + Items.FEED + ") ON CONFLICT IGNORE);"
        );
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // Upgrades keep no data: both tables are dropped and rebuilt from onCreate.
        db.execSQL("DROP TABLE IF EXISTS feeds;");
        db.execSQL("DROP TABLE IF EXISTS items;");
        onCreate(db);
    }

    /**
     * Runs the same drop and rebuild as onUpgrade; FeedProvider.clearDatabase calls it with the
     * writable database.
     */
    public void resetTables(SQLiteDatabase db) {
        db.execSQL("DROP TABLE IF EXISTS feeds;");
        db.execSQL("DROP TABLE IF EXISTS items;");
        onCreate(db);
    }
}
