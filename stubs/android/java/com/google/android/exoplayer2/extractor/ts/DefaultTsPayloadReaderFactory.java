/* Stand-in for ExoPlayer 2.9's DefaultTsPayloadReaderFactory: its flag constant. */
package com.google.android.exoplayer2.extractor.ts;

public final class DefaultTsPayloadReaderFactory {
    public static final int FLAG_ALLOW_NON_IDR_KEYFRAMES = 1;
}
