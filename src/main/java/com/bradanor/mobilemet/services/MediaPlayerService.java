/*
 * Callers start, stop and adjust the service only through the static play, stop and volume
 * methods. These become startService and stopService intents, or a direct call on the live
 * instance. Each start command replaces any current PlayerManager with a new one, so one service
 * plays one stream at a time. The live instance sits in the static running field from onCreate to
 * onDestroy. The static volume outlives it, so a volume set while nothing plays is applied to the
 * next stream.
 */
package com.bradanor.mobilemet.services;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.IBinder;
import android.widget.FrameLayout;

import androidx.core.app.NotificationCompat;

import com.bradanor.mobilemet.Controllers.PlayerManager;
import com.bradanor.mobilemet.R;
import com.bradanor.mobilemet.utils.CallBacks;
import com.google.android.exoplayer2.SimpleExoPlayer;
import com.sybemex.forecastsdk.utils.Util;

/**
 * Plays a media page's stream in the background through PlayerManager (a live .m3u8 stream as HLS,
 * with the configured pre-roll ad first) while a notification shows the page's title and
 * subtitle. Stopping, or the end of the stream, ends the playback and its notification.
 */
public class MediaPlayerService extends Service {
    private static final String TAG = "MediaPlayerService";
    private static final String CHANNEL = "media";
    private static final int NOTIFICATION_ID = 1200;

    /** The volume (0..1) every playback starts at and the running one follows. */
    private static float volume = 1f;
    /**
     * The instance between onCreate and onDestroy, or null; volume() reaches the player only
     * through it.
     */
    private static MediaPlayerService running;

    PlayerManager playerManager;

    /**
     * The stream travels as the intent's data, and the notification text as the "title" and
     * "subtitle" extras that onStartCommand reads.
     */
    public static void play(Context context, Uri uri, String title, String subtitle) {
        Intent intent = new Intent(context, MediaPlayerService.class);
        intent.setData(uri);
        intent.putExtra("title", title);
        intent.putExtra("subtitle", subtitle);
        context.startService(intent);
    }

    public static void stop(Context context) {
        context.stopService(new Intent(context, MediaPlayerService.class));
    }

    public static void volume(Context context, float volume) {
        MediaPlayerService.volume = volume;
        if (running != null) {
            running.applyVolume();
        }
    }

    @Override
    public void onCreate() {
        super.onCreate();
        running = this;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // restarted without a stream (after the system stopped it): nothing to play.
        if (intent == null || intent.getData() == null) {
            stopSelf();
            return START_NOT_STICKY;
        }
        // A second play reaches the same instance, so the earlier stream is stopped before its
        // manager is replaced.
        if (playerManager != null) {
            playerManager.stopPlayer();
        }
        Uri uri = intent.getData();
        playerManager = new PlayerManager(this);
        playerManager.setAdLayout(new FrameLayout(this));
        // When the stream ends, the service stops itself, and onDestroy then releases the player
        // and removes the notification.
        playerManager.setPlayerListener(new CallBacks.playerCallBack() {
            public void onItemClickOnItem(int position) {
            }

            public void onPlayingEnd() {
                stopSelf();
            }
        });
        // The ad is set up and the stored volume applied before the stream starts playing.
        playerManager.setupAd();
        applyVolume();
        // Only the URI's path decides the HLS flag, so a path ending in .m3u8 plays as HLS even
        // with a query string after it.
        String path = uri.getPath();
        playerManager.playStream(Util.serverUrl(uri.toString()), path != null && path.endsWith(".m3u8"));

        startForeground(NOTIFICATION_ID, notification(intent.getStringExtra("title"), intent.getStringExtra("subtitle")));
        return START_NOT_STICKY;
    }

    /**
     * Does nothing until onStartCommand has made playerManager, and the player view must hold a
     * SimpleExoPlayer for the cast to succeed.
     */
    private void applyVolume() {
        if (playerManager != null) {
            ((SimpleExoPlayer) playerManager.getPlayerView().getPlayer()).setVolume(volume);
        }
    }

    private android.app.Notification notification(String title, String subtitle) {
        // Notification channels exist from Android O on, and creating the same channel id again on
        // each start does not add a second channel.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationManager manager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
            manager.createNotificationChannel(new NotificationChannel(CHANNEL, getString(R.string.mediaChannel), NotificationManager.IMPORTANCE_LOW));
        }
        return new NotificationCompat.Builder(this, CHANNEL)
                .setSmallIcon(android.R.drawable.ic_media_play)
                .setContentTitle(title)
                .setContentText(subtitle)
                .setOngoing(true)
                .build();
    }

    @Override
    public void onDestroy() {
        if (playerManager != null) {
            playerManager.stopPlayer();
            playerManager = null;
        }
        // Passing true removes the ongoing notification together with the foreground state.
        stopForeground(true);
        // From here on, volume() only stores the value for a later start.
        running = null;
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
