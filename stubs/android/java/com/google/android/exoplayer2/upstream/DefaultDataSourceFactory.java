/*
 * Stand-in for ExoPlayer 2.9's DefaultDataSourceFactory: opens a media URI (http(s) with the given
 * User-Agent, or file/content through the content resolver) for the stand-in media sources.
 */
package com.google.android.exoplayer2.upstream;

import android.content.Context;
import android.net.Uri;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

public final class DefaultDataSourceFactory {
    private final Context context;
    private final String userAgent;

    public DefaultDataSourceFactory(Context context, String userAgent, DefaultBandwidthMeter listener) {
        this.context = context.getApplicationContext();
        this.userAgent = userAgent;
    }

    /** Stand-in member: the data at the URI; throws when it can't be had. */
    public InputStream open(Uri uri) throws IOException {
        String scheme = uri.getScheme();
        if ("http".equals(scheme) || "https".equals(scheme)) {
            HttpURLConnection connection = (HttpURLConnection) new URL(uri.toString()).openConnection();
            connection.setRequestProperty("User-Agent", userAgent);
            if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                connection.disconnect();
                throw new IOException("HTTP " + connection.getResponseCode() + " for " + uri);
            }
            return connection.getInputStream();
        }
        // A URI with no scheme fails here, while ExoPlayer's DefaultDataSource reads it as a file
        // path.
        if (scheme == null) {
            throw new IOException("No media at \"" + uri + "\"");
        }
        InputStream in = context.getContentResolver().openInputStream(uri);
        if (in == null) {
            throw new IOException("No data at " + uri);
        }
        return in;
    }
}
