/* Stand-in for ExoPlayer 2.9's MediaSource: media the stand-in player loads. */
package com.google.android.exoplayer2.source;

import java.io.IOException;

public interface MediaSource {
    /** Length of a live stream, or of media whose end is not known. */
    long TIME_UNSET = Long.MIN_VALUE + 1;

    /**
     * Stand-in member, run on a loading thread: loads the media, running started once its first data
     * is in; returns its length in ms (TIME_UNSET for a live stream).
     */
    long load(Runnable started) throws IOException;
}
