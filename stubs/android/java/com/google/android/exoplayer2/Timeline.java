/* Stand-in for ExoPlayer 2.9's Timeline (named by the listener; the stand-in reports none). */
package com.google.android.exoplayer2;

public abstract class Timeline {
}
