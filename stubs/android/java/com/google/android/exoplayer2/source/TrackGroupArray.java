/* Stand-in for ExoPlayer 2.9's TrackGroupArray (named by the listener; the stand-in reports no tracks). */
package com.google.android.exoplayer2.source;

public final class TrackGroupArray {
}
