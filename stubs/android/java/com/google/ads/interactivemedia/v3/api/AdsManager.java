/*
 * Stand-in for the IMA SDK's AdsManager: plays the one loaded ad. init sends LOADED; start sends
 * CONTENT_PAUSE_REQUESTED and runs the ad's clock; pause and resume stop and restart it; at the ad's
 * end it sends CONTENT_RESUME_REQUESTED and ALL_ADS_COMPLETED. It shows nothing in the container.
 */
package com.google.ads.interactivemedia.v3.api;

import android.os.Handler;
import android.os.SystemClock;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class AdsManager {
    private final Handler handler;
    private final List<AdEvent.AdEventListener> eventListeners = new CopyOnWriteArrayList<>();
    private final List<AdErrorEvent.AdErrorListener> errorListeners = new CopyOnWriteArrayList<>();
    private final Runnable end = new Runnable() {
        @Override
        public void run() {
            playingSince = -1;
            remaining = 0;
            send(AdEvent.AdEventType.CONTENT_RESUME_REQUESTED);
            send(AdEvent.AdEventType.ALL_ADS_COMPLETED);
        }
    };
    private long remaining;
    /** Clock time the ad last started playing at, or -1 while it does not play. */
    private long playingSince = -1;
    private boolean started;
    private boolean destroyed;

    AdsManager(Handler handler, long duration) {
        this.handler = handler;
        this.remaining = duration;
    }

    public void addAdEventListener(AdEvent.AdEventListener listener) {
        eventListeners.add(listener);
    }

    /**
     * Kept but never told, since no playback error arises here, unlike in the SDK.
     */
    public void addAdErrorListener(AdErrorEvent.AdErrorListener listener) {
        errorListeners.add(listener);
    }

    public void init() {
        handler.post(new Runnable() {
            @Override
            public void run() {
                send(AdEvent.AdEventType.LOADED);
            }
        });
    }

    public void start() {
        if (started || destroyed) {
            return;
        }
        started = true;
        // The ad's end is only timed, with no STARTED or COMPLETED events as in the SDK.
        send(AdEvent.AdEventType.CONTENT_PAUSE_REQUESTED);
        resume();
    }

    public void pause() {
        if (playingSince >= 0) {
            remaining -= SystemClock.elapsedRealtime() - playingSince;
            playingSince = -1;
            handler.removeCallbacks(end);
        }
    }

    public void resume() {
        if (started && !destroyed && playingSince < 0 && remaining > 0) {
            playingSince = SystemClock.elapsedRealtime();
            handler.postDelayed(end, remaining);
        }
    }

    public void destroy() {
        destroyed = true;
        playingSince = -1;
        handler.removeCallbacks(end);
    }

    private void send(AdEvent.AdEventType type) {
        if (destroyed) {
            return;
        }
        AdEvent event = new AdEvent(type);
        for (AdEvent.AdEventListener listener : eventListeners) {
            listener.onAdEvent(event);
        }
    }
}
