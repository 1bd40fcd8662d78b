/* Stand-in for the IMA SDK's VideoProgressUpdate: a content position and length in ms. */
package com.google.ads.interactivemedia.v3.api.player;

public class VideoProgressUpdate {
    public static final VideoProgressUpdate VIDEO_TIME_NOT_READY = new VideoProgressUpdate(-1, -1);

    /** The stand-in plays pre-rolls only and reads no progress, so none is kept. */
    public VideoProgressUpdate(long currentTimeMs, long durationMs) {
    }
}
