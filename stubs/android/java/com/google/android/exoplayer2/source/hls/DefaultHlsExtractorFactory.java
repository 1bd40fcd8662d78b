/* Stand-in for ExoPlayer 2.9's DefaultHlsExtractorFactory (the stand-in player parses no segments). */
package com.google.android.exoplayer2.source.hls;

public final class DefaultHlsExtractorFactory {
    public DefaultHlsExtractorFactory(int payloadReaderFactoryFlags) {
    }
}
