/*
 * Stand-in for ExoPlayer 2.9's SimpleExoPlayer (the served versions lack ExoPlayerFactory and
 * ExtractorMediaSource, which the app calls). A plain player: prepare loads the media source on a
 * loading thread and goes BUFFERING, then READY once data is in; while it plays (READY and play
 * when ready) its position follows the clock, and it goes ENDED at the media's length (a live
 * stream plays on). It keeps position, volume and play-when-ready, and tells its listeners on the
 * thread that made it, until it is released. It decodes and plays no sound or picture.
 */
package com.google.android.exoplayer2;

import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;

import com.google.android.exoplayer2.source.MediaSource;

import java.io.IOException;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class SimpleExoPlayer implements Player {
    private final Handler handler = new Handler(Looper.myLooper() != null ? Looper.myLooper() : Looper.getMainLooper());
    private final List<EventListener> listeners = new CopyOnWriteArrayList<>();
    private final Runnable end = new Runnable() {
        @Override
        public void run() {
            hold();
            position = duration;
            setState(STATE_ENDED);
        }
    };
    private int state = STATE_IDLE;
    private boolean playWhenReady;
    private float volume = 1f;
    private long duration = MediaSource.TIME_UNSET;
    private long position;
    /** Clock time playing last started at, or -1 while not playing. */
    private long playingSince = -1;
    /** Counts prepare and stop calls, so a load that was replaced reports nothing. */
    private int loads;

    SimpleExoPlayer() {
    }

    public void addListener(EventListener listener) {
        listeners.add(listener);
    }

    public void prepare(final MediaSource mediaSource) {
        hold();
        final int load = ++loads;
        position = 0;
        duration = MediaSource.TIME_UNSET;
        setState(STATE_BUFFERING);
        for (EventListener listener : listeners) {
            listener.onLoadingChanged(true);
        }
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    final long length = mediaSource.load(new Runnable() {
                        @Override
                        public void run() {
                            post(load, new Runnable() {
                                @Override
                                public void run() {
                                    setState(STATE_READY);
                                }
                            });
                        }
                    });
                    post(load, new Runnable() {
                        @Override
                        public void run() {
                            // The length is known only once the whole source has loaded, and no
                            // timeline change is ever reported, unlike ExoPlayer.
                            duration = length;
                            for (EventListener listener : listeners) {
                                listener.onLoadingChanged(false);
                            }
                            play();
                        }
                    });
                } catch (final IOException e) {
                    post(load, new Runnable() {
                        @Override
                        public void run() {
                            hold();
                            for (EventListener listener : listeners) {
                                listener.onLoadingChanged(false);
                            }
                            setState(STATE_IDLE);
                            for (EventListener listener : listeners) {
                                listener.onPlayerError(new ExoPlaybackException(e));
                            }
                        }
                    });
                }
            }
        }, "SimpleExoPlayer load").start();
    }

    private void post(final int load, final Runnable action) {
        handler.post(new Runnable() {
            @Override
            public void run() {
                if (load == loads) {
                    action.run();
                }
            }
        });
    }

    public void setPlayWhenReady(boolean playWhenReady) {
        if (this.playWhenReady == playWhenReady) {
            return;
        }
        hold();
        this.playWhenReady = playWhenReady;
        for (EventListener listener : listeners) {
            listener.onPlayerStateChanged(playWhenReady, state);
        }
        play();
    }

    public boolean getPlayWhenReady() {
        return playWhenReady;
    }

    public int getPlaybackState() {
        return state;
    }

    public void stop() {
        hold();
        loads++;
        setState(STATE_IDLE);
    }

    /** Stops the player and lets go of its listeners; a released player is not used again. */
    public void release() {
        stop();
        listeners.clear();
    }

    public long getDuration() {
        return duration;
    }

    public long getCurrentPosition() {
        // Position follows the elapsed-realtime clock and stops at the length when one is known,
        // whereas ExoPlayer reports how far decoding has reached.
        long now = playingSince < 0 ? position : position + SystemClock.elapsedRealtime() - playingSince;
        return duration >= 0 ? Math.min(now, duration) : now;
    }

    public void setVolume(float volume) {
        this.volume = volume;
    }

    public float getVolume() {
        return volume;
    }

    private void setState(int state) {
        this.state = state;
        for (EventListener listener : listeners) {
            listener.onPlayerStateChanged(playWhenReady, state);
        }
        play();
    }

    /** Starts the clock (and the end, when the length is known) if the player now plays. */
    private void play() {
        if (playWhenReady && state == STATE_READY && playingSince < 0) {
            playingSince = SystemClock.elapsedRealtime();
        }
        handler.removeCallbacks(end);
        if (playingSince >= 0 && duration >= 0) {
            handler.postDelayed(end, Math.max(0, duration - getCurrentPosition()));
        }
    }

    /** Stops the clock, keeping the position reached. */
    private void hold() {
        position = getCurrentPosition();
        playingSince = -1;
        handler.removeCallbacks(end);
    }
}
