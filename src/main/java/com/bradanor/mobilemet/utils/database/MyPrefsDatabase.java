/*
 * Three tables hold the data: places keyed by the unique placeID, options as name and value text,
 * and auth keyed by host and keystore key together. Options are also cached in a Bundle the first
 * time they are read, and setOption keeps table and cache in step under the instance lock. Key
 * pairs are written only by generateNewAuthKeys and read back by getAuth and getAlertCredentials.
 */
package com.bradanor.mobilemet.utils.database;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.os.Bundle;
import android.util.Pair;

import com.bradanor.mobilemet.modules.application.SybeMexApplication;
import com.bradanor.webapi.BaronWebConnector;
import com.sybemex.forecastsdk.utils.Logger;

import java.io.IOException;

/**
 * The app's own saved data (prefs.db): saved places, options and the access key pair per host and
 * keystore key.
 */
public class MyPrefsDatabase extends SQLiteOpenHelper {

    /**
     * Cache of the options table, null until the first getOptions; every caller receives this same
     * Bundle, not a copy.
     */
    private Bundle options;

    public MyPrefsDatabase(Context context) {
        super(context, "prefs.db", null, 1);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        db.execSQL("CREATE TABLE places (_id INTEGER PRIMARY KEY AUTOINCREMENT, placeID TEXT UNIQUE, name TEXT, lat REAL, lon REAL, country TEXT)");
        db.execSQL("CREATE TABLE options (name TEXT PRIMARY KEY, value TEXT)");
        db.execSQL("CREATE TABLE auth (host TEXT, keystoreKey TEXT, accessKey TEXT, secret TEXT, PRIMARY KEY (host, keystoreKey))");
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    }

    /** Saved places; columns 0 placeID, 1 name, 2 lat, 3 lon, 4 country, then _id. */
    public Cursor getPlaces() {
        // Rows come ordered by name, and the caller owns the cursor and must close it.
        return getReadableDatabase().rawQuery("SELECT placeID, name, lat, lon, country, _id FROM places ORDER BY name", null);
    }

    public void savePlace(String placeID, String name, double lat, double lon, String country) {
        ContentValues values = new ContentValues();
        values.put("placeID", placeID);
        values.put("name", name);
        values.put("lat", lat);
        values.put("lon", lon);
        values.put("country", country);
        // placeID is UNIQUE, so saving a place already stored replaces its row. SQLite's REPLACE
        // deletes the old row and inserts a new one, which gets a new _id.
        getWritableDatabase().insertWithOnConflict("places", null, values, SQLiteDatabase.CONFLICT_REPLACE);
    }

    public void deletePlace(String placeID) {
        getWritableDatabase().delete("places", "placeID = ?", new String[] { placeID });
    }

    /** All saved options, read once and then kept. */
    public synchronized Bundle getOptions() {
        if (options == null) {
            options = new Bundle();
            try (Cursor c = getReadableDatabase().rawQuery("SELECT name, value FROM options", null)) {
                while (c.moveToNext()) {
                    // Values are stored as TEXT, so every option comes back as a String.
                    options.putString(c.getString(0), c.getString(1));
                }
            }
        }
        return options;
    }

    public synchronized void setOption(String name, String value) {
        ContentValues values = new ContentValues();
        values.put("name", name);
        values.put("value", value);
        // The row is written first. getOptions then loads the cache from the table if it is still
        // empty, so the new value is in the Bundle either way.
        getWritableDatabase().insertWithOnConflict("options", null, values, SQLiteDatabase.CONFLICT_REPLACE);
        getOptions().putString(name, value);
    }

    /** The stored access key and secret for host and keystore key, or null. */
    public Pair<String, String> getAuth(String host, String keystoreKey) {
        // Both parts of the primary key are matched, so at most one row is found.
        try (Cursor c = getReadableDatabase().rawQuery("SELECT accessKey, secret FROM auth WHERE host = ? AND keystoreKey = ?",
                new String[] { host, keystoreKey })) {
            if (c.moveToFirst()) {
                return new Pair<>(c.getString(0), c.getString(1));
            }
        }
        return null;
    }

    /** The credentials that alerts use: the same access key pair. */
    public Pair<String, String> getAlertCredentials(String host, String keystoreKey) {
        return getAuth(host, keystoreKey);
    }

    /** Gets a new key pair for host from the keystore host and stores it; the old pair stays on failure. */
    public void generateNewAuthKeys(String keystoreKey, String host) {
        // The parameters come as keystoreKey then host, the reverse order of getAuth.
        SybeMexApplication app = SybeMexApplication.getInstance();
        try {
            BaronWebConnector.Auth auth = app.getBaronWebConnector().requestNewAuth(keystoreKey, host);
            ContentValues values = new ContentValues();
            values.put("host", host);
            values.put("keystoreKey", keystoreKey);
            values.put("accessKey", auth.key);
            values.put("secret", auth.secret);
            // REPLACE on the (host, keystoreKey) key overwrites any earlier pair for that host and
            // key.
            getWritableDatabase().insertWithOnConflict("auth", null, values, SQLiteDatabase.CONFLICT_REPLACE);
        } catch (IOException e) {
            Logger.eLog("BaronWx:Prefs", "generateNewAuthKeys failed: " + e, app.getApplicationContext());
        }
    }
}
