/*
 * Tests the media playback service under Robolectric. A media page starts it with a foreground
 * notification, ExoPlayer plays the stream, and the page's controls change the volume and stop it.
 * Further tests cover the end of a stream, pre-roll ads with pause and resume, and ad answers that
 * carry no ad. start() builds and starts a service from the intent that play() issued, and
 * player() reaches the content player through the service's player manager. tearDown clears the
 * pre-roll URL on the shared application config, so an ad set by one test does not carry into the
 * next.
 */
package com.bradanor.mobilemet.services;

import static com.sybemex.forecastsdk.controllers.SdkTestSupport.await;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.content.Intent;
import android.os.Bundle;
import android.os.Looper;
import android.widget.SeekBar;

import androidx.appcompat.app.AppCompatActivity;

import com.bradanor.mobilemet.R;
import com.bradanor.mobilemet.fragments.MediaView;
import com.bradanor.mobilemet.modules.application.SybeMexApplication;
import com.google.android.exoplayer2.Player;
import com.google.android.exoplayer2.SimpleExoPlayer;

import com.sybemex.forecastsdk.controllers.SdkTestSupport;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowLog;

import java.time.Duration;

import stubserver.StubServer;

@RunWith(RobolectricTestRunner.class)
public class MediaPlayerServiceTest {
    private StubServer server;
    private final Application app = RuntimeEnvironment.getApplication();

    @Before
    public void setUp() throws Exception {
        server = SdkTestSupport.serve();
    }

    @After
    public void tearDown() {
        // The config object is shared application state; an empty URL means the next test starts
        // with no pre-roll ad.
        SybeMexApplication.getInstance().config.preRollAdsUrl = "";
        SdkTestSupport.stop(server);
    }

    @Test
    public void mediaPagePlaysItsStreamWithANotificationSetsTheVolumeAndStops() throws Exception {
        AppCompatActivity activity = Robolectric.buildActivity(AppCompatActivity.class).setup().get();
        MediaView page = new MediaView();
        Bundle args = new Bundle();
        // page_id 6 is the media page in the shipped config.
        args.putInt("page_id", 6);
        page.setArguments(args);
        activity.getSupportFragmentManager().beginTransaction().add(android.R.id.content, page).commitNow();

        // The click only calls startService, which Robolectric records, so the test builds the
        // service itself from that intent.
        page.getView().findViewById(R.id.play).performClick();
        Intent play = shadowOf(app).getNextStartedService();
        assertEquals("https://mobile.mobilemet.example/media/radio.mp3", play.getData().toString());
        // startCommand(0, 1) runs onStartCommand with flags 0 and start id 1, which starts
        // playback and puts the service in the foreground.
        ServiceController<MediaPlayerService> controller = Robolectric.buildService(MediaPlayerService.class, play).create().startCommand(0, 1);
        MediaPlayerService service = controller.get();
        Notification notification = shadowOf(service).getLastForegroundNotification();
        // The title and text come from the media page's notification settings.
        assertEquals("Weather radio", notification.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
        assertEquals("Live", notification.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        SimpleExoPlayer player = player(service);
        // Loading happens off the test thread, so await polls until the stream is prepared and its
        // length is known.
        await(() -> player.getPlaybackState() == Player.STATE_READY && player.getDuration() > 0);
        assertTrue(player.getPlayWhenReady());

        ((SeekBar) page.getView().findViewById(R.id.volume)).setProgress(40);
        assertEquals(0.4f, player.getVolume(), 1e-6);

        page.getView().findViewById(R.id.stop).performClick();
        // The stop click is recorded as a stopService call; controller.destroy() then runs the
        // service's teardown, which idles the player and drops the foreground state.
        assertEquals(MediaPlayerService.class.getName(), shadowOf(app).getNextStoppedService().getComponent().getClassName());
        controller.destroy();
        assertEquals(Player.STATE_IDLE, player.getPlaybackState());
        assertTrue(shadowOf(service).isForegroundStopped());
    }

    @Test
    public void theEndOfTheStreamEndsTheService() throws Exception {
        MediaPlayerService service = start("https://mobile.mobilemet.example/media/radio.mp3");
        SimpleExoPlayer player = player(service);
        await(() -> player.getDuration() > 0);
        // Advancing the main looper clock by two seconds lets the loaded clip play to its end,
        // after which the service stops itself.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        assertEquals(Player.STATE_ENDED, player.getPlaybackState());
        assertTrue(shadowOf(service).isStoppedBySelf());
    }

    @Test
    public void preRollAdPlaysBeforeTheLiveStreamAndTakesPauseAndResume() throws Exception {
        // The ad request goes to the stub server's ad description.
        SybeMexApplication.getInstance().config.preRollAdsUrl = server.url() + "/media/preroll.xml";
        MediaPlayerService service = start("https://mobile.mobilemet.example/media/live.m3u8");
        SimpleExoPlayer content = player(service);
        // the 5 s ad asks for the content to pause
        await(() -> content.getPlaybackState() == Player.STATE_READY && !content.getPlayWhenReady());
        // A live stream reports a negative duration, which ExoPlayer uses for an unknown length.
        assertTrue("live stream has no end", content.getDuration() < 0);

        // The ad is paused and the clock runs six seconds, past the ad's five. The content still
        // does not play, so a paused ad does not run out.
        service.playerManager.pausePlayer();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(6));
        assertFalse("the ad is paused, not over", content.getPlayWhenReady());
        // Resuming restarts the ad, not the content; the content starts only after five more
        // seconds of clock time.
        service.playerManager.resumePlayer();
        assertFalse(content.getPlayWhenReady());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
        assertTrue("content plays after the ad", content.getPlayWhenReady());

        // Once the ad is over, pause and resume act on the content player directly.
        service.playerManager.pausePlayer();
        assertFalse(content.getPlayWhenReady());
        service.playerManager.resumePlayer();
        assertTrue(content.getPlayWhenReady());
    }

    @Test
    public void anAdThatFailsLetsTheContentPlay() throws Exception {
        // This ad description yields no ad: the player manager logs "has no ad" and the content
        // starts anyway.
        SybeMexApplication.getInstance().config.preRollAdsUrl = server.url() + "/media/noad.xml";
        MediaPlayerService service = start("https://mobile.mobilemet.example/media/radio.mp3");
        SimpleExoPlayer content = player(service);
        await(() -> ShadowLog.getLogsForTag("PlayerManager").stream().anyMatch(l -> l.msg.contains("has no ad")));
        await(() -> content.getPlaybackState() == Player.STATE_READY);
        assertTrue(content.getPlayWhenReady());
    }

    @Test
    public void anAdErrorAfterTheServiceEndsIsDropped() throws Exception {
        SybeMexApplication.getInstance().config.preRollAdsUrl = server.url() + "/media/noad.xml";
        MediaPlayerService.play(app, android.net.Uri.parse("https://mobile.mobilemet.example/media/radio.mp3"), "Weather radio", "Live");
        // The service is built without an intent so the test can call onStartCommand and onDestroy
        // by hand, back to back.
        MediaPlayerService service = Robolectric.buildService(MediaPlayerService.class).create().get();
        // started and ended with no main-loop turn between, so the ad's answer comes after the end
        service.onStartCommand(shadowOf(app).getNextStartedService(), 0, 1);
        service.onDestroy();
        // The test waits for the late, empty ad answer to be logged after onDestroy has already
        // run.
        await(() -> ShadowLog.getLogsForTag("PlayerManager").stream().anyMatch(l -> l.msg.contains("has no ad")));
    }

    private MediaPlayerService start(String url) {
        MediaPlayerService.play(app, android.net.Uri.parse(url), "Weather radio", "Live");
        return Robolectric.buildService(MediaPlayerService.class, shadowOf(app).getNextStartedService()).create().startCommand(0, 1).get();
    }

    private static SimpleExoPlayer player(MediaPlayerService service) {
        // The cast holds only while the player manager's view carries a SimpleExoPlayer; any other
        // player throws ClassCastException.
        return (SimpleExoPlayer) service.playerManager.getPlayerView().getPlayer();
    }
}
