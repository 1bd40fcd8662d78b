/* Stand-in for the IMA SDK's ContentProgressProvider: where the content is (the stand-in plays pre-rolls only). */
package com.google.ads.interactivemedia.v3.api.player;

public interface ContentProgressProvider {
    VideoProgressUpdate getContentProgress();
}
