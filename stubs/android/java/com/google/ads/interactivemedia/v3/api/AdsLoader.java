/*
 * Stand-in for the IMA SDK's AdsLoader (an ad service, so plain): requestAds fetches the VAST
 * document at the ad tag URL on a worker thread. A document with an <Ad> gives an AdsManager that
 * plays one linear ad of its <Duration> (HH:MM:SS[.mmm]); an empty tag, an unreachable tag or a
 * document with no ad gives an AdErrorEvent. Listeners are told on the thread that made the loader.
 * Only pre-rolls: contentComplete has nothing left to play.
 */
package com.google.ads.interactivemedia.v3.api;

import android.os.Handler;
import android.os.Looper;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class AdsLoader {
    private static final Pattern DURATION = Pattern.compile("<Duration>\\s*(\\d+):(\\d+):(\\d+(?:\\.\\d+)?)\\s*</Duration>");

    private final Handler handler = new Handler(Looper.myLooper() != null ? Looper.myLooper() : Looper.getMainLooper());
    private final List<AdErrorEvent.AdErrorListener> errorListeners = new CopyOnWriteArrayList<>();
    private final List<AdsLoadedListener> loadedListeners = new CopyOnWriteArrayList<>();

    AdsLoader() {
    }

    public interface AdsLoadedListener {
        void onAdsManagerLoaded(AdsManagerLoadedEvent adsManagerLoadedEvent);
    }

    public void addAdErrorListener(AdErrorEvent.AdErrorListener listener) {
        errorListeners.add(listener);
    }

    public void addAdsLoadedListener(AdsLoadedListener listener) {
        loadedListeners.add(listener);
    }

    public void contentComplete() {
    }

    public void requestAds(final AdsRequest request) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    final long duration = adDuration(request.adTagUrl);
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            // One manager per request playing a single ad, while the SDK's can
                            // play a pod of several.
                            AdsManagerLoadedEvent event = new AdsManagerLoadedEvent(new AdsManager(handler, duration));
                            for (AdsLoadedListener listener : loadedListeners) {
                                listener.onAdsManagerLoaded(event);
                            }
                        }
                    });
                } catch (final IOException e) {
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            AdErrorEvent event = new AdErrorEvent(new AdError(e.getMessage()));
                            for (AdErrorEvent.AdErrorListener listener : errorListeners) {
                                listener.onAdError(event);
                            }
                        }
                    });
                }
            }
        }, "AdsLoader request").start();
    }

    /** The length in ms of the ad the VAST document at the tag offers. */
    private static long adDuration(String adTagUrl) throws IOException {
        if (adTagUrl == null || adTagUrl.isEmpty()) {
            throw new IOException("Empty ad tag");
        }
        HttpURLConnection connection = (HttpURLConnection) new URL(adTagUrl).openConnection();
        String vast;
        try {
            if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                throw new IOException("Ad tag: HTTP " + connection.getResponseCode());
            }
            ByteArrayOutputStream data = new ByteArrayOutputStream();
            try (InputStream in = connection.getInputStream()) {
                byte[] buffer = new byte[4096];
                for (int n; (n = in.read(buffer)) > 0; ) {
                    data.write(buffer, 0, n);
                }
            }
            vast = new String(data.toByteArray(), StandardCharsets.UTF_8);
        } finally {
            connection.disconnect();
        }
        Matcher duration = DURATION.matcher(vast);
        // Only the first <Duration> found counts, and wrapper tags are not followed the way the
        // SDK follows them.
        if (!vast.contains("<Ad ") && !vast.contains("<Ad>") || !duration.find()) {
            throw new IOException("VAST document has no ad");
        }
        return (Long.parseLong(duration.group(1)) * 3600 + Long.parseLong(duration.group(2)) * 60) * 1000
                + Math.round(Double.parseDouble(duration.group(3)) * 1000);
    }
}
