/* Stand-in for ExoPlayer 2.9's TrackSelectionArray (named by the listener; the stand-in reports none). */
package com.google.android.exoplayer2.trackselection;

public final class TrackSelectionArray {
}
