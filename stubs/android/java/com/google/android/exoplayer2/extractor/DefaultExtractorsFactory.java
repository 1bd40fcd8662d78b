/* Stand-in for ExoPlayer 2.9's DefaultExtractorsFactory (the stand-in player parses no media). */
package com.google.android.exoplayer2.extractor;

public final class DefaultExtractorsFactory implements ExtractorsFactory {
}
