/* Stand-in for ExoPlayer 2.9's PlaybackParameters (named by the listener; the stand-in plays at speed 1). */
package com.google.android.exoplayer2;

public final class PlaybackParameters {
}
