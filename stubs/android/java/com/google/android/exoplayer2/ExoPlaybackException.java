/* Stand-in for ExoPlayer 2.9's ExoPlaybackException: a failure to load or play, with its cause. */
package com.google.android.exoplayer2;

public final class ExoPlaybackException extends Exception {
    public ExoPlaybackException(Throwable cause) {
        super(cause);
    }
}
