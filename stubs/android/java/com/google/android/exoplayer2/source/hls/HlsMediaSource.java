/*
 * Stand-in for ExoPlayer 2.9's HlsMediaSource: a live HLS stream. It reads the playlist (which
 * must start with #EXTM3U) and plays on with no end; it fetches and decodes no segments.
 */
package com.google.android.exoplayer2.source.hls;

import android.net.Uri;

import com.google.android.exoplayer2.source.MediaSource;
import com.google.android.exoplayer2.upstream.DefaultDataSourceFactory;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;

public final class HlsMediaSource implements MediaSource {
    private final DefaultDataSourceFactory dataSourceFactory;
    private final Uri uri;

    private HlsMediaSource(DefaultDataSourceFactory dataSourceFactory, Uri uri) {
        this.dataSourceFactory = dataSourceFactory;
        this.uri = uri;
    }

    @Override
    public long load(Runnable started) throws IOException {
        try (BufferedReader in = new BufferedReader(new InputStreamReader(dataSourceFactory.open(uri), StandardCharsets.UTF_8))) {
            String first = in.readLine();
            if (first == null || !first.trim().equals("#EXTM3U")) {
                throw new IOException("Not an HLS playlist: " + uri);
            }
        }
        started.run();
        // Every playlist is taken as live, with no length, whereas the real source takes a
        // finished playlist's length from its segments.
        return TIME_UNSET;
    }

    public static final class Factory {
        private final DefaultDataSourceFactory dataSourceFactory;

        public Factory(DefaultDataSourceFactory dataSourceFactory) {
            this.dataSourceFactory = dataSourceFactory;
        }

        /**
         * Ignored here, as is the chunkless flag below.
         */
        public Factory setExtractorFactory(DefaultHlsExtractorFactory extractorFactory) {
            return this;
        }

        public Factory setAllowChunklessPreparation(boolean allowChunklessPreparation) {
            return this;
        }

        public HlsMediaSource createMediaSource(Uri uri) {
            return new HlsMediaSource(dataSourceFactory, uri);
        }
    }
}
