/*
 * Stand-in for ExoPlayer 2.9's ExtractorMediaSource (not in the served versions): progressive media
 * (a file such as an MP3). It reads the whole file and takes it as lasting its length at
 * 128 kbit/s; it decodes nothing.
 */
package com.google.android.exoplayer2.source;

import android.net.Uri;

import com.google.android.exoplayer2.extractor.ExtractorsFactory;
import com.google.android.exoplayer2.upstream.DefaultDataSourceFactory;

import java.io.IOException;
import java.io.InputStream;

public final class ExtractorMediaSource implements MediaSource {
    static final int BYTES_PER_SECOND = 128000 / 8;

    private final DefaultDataSourceFactory dataSourceFactory;
    private final Uri uri;

    private ExtractorMediaSource(DefaultDataSourceFactory dataSourceFactory, Uri uri) {
        this.dataSourceFactory = dataSourceFactory;
        this.uri = uri;
    }

    @Override
    public long load(Runnable started) throws IOException {
        long length = 0;
        try (InputStream in = dataSourceFactory.open(uri)) {
            byte[] buffer = new byte[8192];
            for (int n; (n = in.read(buffer)) > 0; ) {
                if (length == 0) {
                    started.run();
                }
                length += n;
            }
        }
        if (length == 0) {
            throw new IOException("No media at " + uri);
        }
        // Length in ms at 16000 bytes a second: 1,600,000 bytes give 100,000 ms. ExoPlayer reads
        // the length from the media.
        return length * 1000 / BYTES_PER_SECOND;
    }

    public static final class Factory {
        private final DefaultDataSourceFactory dataSourceFactory;

        public Factory(DefaultDataSourceFactory dataSourceFactory) {
            this.dataSourceFactory = dataSourceFactory;
        }

        public Factory setExtractorsFactory(ExtractorsFactory extractorsFactory) {
            return this;
        }

        public ExtractorMediaSource createMediaSource(Uri uri) {
            return new ExtractorMediaSource(dataSourceFactory, uri);
        }
    }
}
