/*
 * Wraps one ExoPlayer instance and its PlayerView, plays progressive or HLS streams, and can run
 * pre-roll ads from Google's IMA SDK. The constructor builds the player and the data source
 * factory that playStream reuses for every stream. For ads, setAdLayout must come before setupAd,
 * and setupAd before playStream: setupAd reads the ad tag URL and creates the ads loader, and
 * playStream then sends an ad request. IMA events pass through onAdEvent, which pauses and resumes
 * content around ads and sets adPlaying. pausePlayer and resumePlayer read adPlaying to choose
 * between the ad and the content. When content ends, the player listener moves through the
 * playlist field if one is set.
 */
package com.bradanor.mobilemet.Controllers;

import android.content.Context;
import android.net.Uri;
import android.text.TextUtils;
import android.util.Log;
import android.view.ViewGroup;

import com.bradanor.mobilemet.R;
import com.bradanor.mobilemet.modules.application.SybeMexApplication;
import com.bradanor.mobilemet.utils.CallBacks;
import com.google.ads.interactivemedia.v3.api.AdDisplayContainer;
import com.google.ads.interactivemedia.v3.api.AdErrorEvent;
import com.google.ads.interactivemedia.v3.api.AdEvent;
import com.google.ads.interactivemedia.v3.api.AdsLoader;
import com.google.ads.interactivemedia.v3.api.AdsManager;
import com.google.ads.interactivemedia.v3.api.AdsManagerLoadedEvent;
import com.google.ads.interactivemedia.v3.api.AdsRequest;
import com.google.ads.interactivemedia.v3.api.ImaSdkFactory;
import com.google.ads.interactivemedia.v3.api.ImaSdkSettings;
import com.google.ads.interactivemedia.v3.api.player.VideoProgressUpdate;
import com.google.android.exoplayer2.ExoPlaybackException;
import com.google.android.exoplayer2.ExoPlayerFactory;
import com.google.android.exoplayer2.PlaybackParameters;
import com.google.android.exoplayer2.Player;
import com.google.android.exoplayer2.SimpleExoPlayer;
import com.google.android.exoplayer2.Timeline;
import com.google.android.exoplayer2.extractor.DefaultExtractorsFactory;
import com.google.android.exoplayer2.extractor.ExtractorsFactory;
import com.google.android.exoplayer2.extractor.ts.DefaultTsPayloadReaderFactory;
import com.google.android.exoplayer2.source.ExtractorMediaSource;
import com.google.android.exoplayer2.source.TrackGroupArray;
import com.google.android.exoplayer2.source.hls.DefaultHlsExtractorFactory;
import com.google.android.exoplayer2.source.hls.HlsMediaSource;
import com.google.android.exoplayer2.trackselection.AdaptiveTrackSelection;
import com.google.android.exoplayer2.trackselection.DefaultTrackSelector;
import com.google.android.exoplayer2.trackselection.TrackSelectionArray;
import com.google.android.exoplayer2.ui.PlayerView;
import com.google.android.exoplayer2.upstream.DefaultBandwidthMeter;
import com.google.android.exoplayer2.upstream.DefaultDataSourceFactory;

import java.util.ArrayList;

public class PlayerManager implements AdEvent.AdEventListener, AdErrorEvent.AdErrorListener {

    private static String logTag = "PlayerManager";

    /**
     * Holds the URL most recently passed to playStream; it starts empty.
     */
    String streamUrl = "";
    /**
     * When set, finished items move to the next playlist entry; playlistIndex is the position of
     * the item now playing.
     */
    ArrayList<String> playlist = null;
    Integer playlistIndex = 0;

    public PlayerView getPlayerView() {
        return playerView;
    }

    private SimpleExoPlayer player;
    private static final DefaultBandwidthMeter BANDWIDTH_METER = new DefaultBandwidthMeter();
    DefaultDataSourceFactory dataSourceFactory;
    // Google's IMA SDK is used to show Ad
    private ImaSdkFactory sdkFactory;
    private AdsLoader adsLoader;
    private AdsManager adsManager;
    private ViewGroup adLayout;
    /**
     * True between CONTENT_PAUSE_REQUESTED and CONTENT_RESUME_REQUESTED; pause and resume then act
     * on the ad, and the progress provider reports content time as not ready.
     */
    private boolean adPlaying;
    private String adUrl;
    PlayerView playerView;

    CallBacks.playerCallBack playerListener;
    /**
     * Set only by setupAd, and true only when an ad tag URL was found; when it is false,
     * playStream sends no ad request and adsLoader may be null.
     */
    private boolean adsEnabled = false;
    /**
     * On an ad error the content starts playing anyway, so an ad that fails does not block
     * playback; an error arriving after stopPlayer finds no player and is dropped.
     */
    @Override
    public void onAdError(AdErrorEvent adErrorEvent) {
        Log.i(logTag, "Event: "+ adErrorEvent.getError());
        if (player != null)
            player.setPlayWhenReady(true);
    }

    @Override
    public void onAdEvent(AdEvent adEvent) {

        Log.i(logTag, "Event: " + adEvent.getType());
        // Flow: the loaded listener in setupAd calls init, IMA fires LOADED and the ads are
        // started. Pause and resume requests then hand playback between ad and content, and
        // ALL_ADS_COMPLETED frees the manager.
        switch (adEvent.getType()) {
            case LOADED:
                // AdEventType.LOADED is fired when ads are ready to play.
                // Call the start() method to play ads.
                adsManager.start();
                break;

            case CONTENT_PAUSE_REQUESTED:
                adPlaying = true;
                if (player != null) {
                    player.setPlayWhenReady(false);
                    player.getPlaybackState();
                }
                // AdEventType.CONTENT_PAUSE_REQUESTED is fired when the ad is about
                // to play. Pause your content here.
                break;

            case CONTENT_RESUME_REQUESTED:
                adPlaying = false;

                if (player != null) {
                    player.setPlayWhenReady(true);
                    player.getPlaybackState();
                }

                break;

            case ALL_ADS_COMPLETED:

                // Clearing the field makes pausePlayer and resumePlayer fall back to the content
                // player.
                if (adsManager != null) {
                    adsManager.destroy();
                    adsManager = null;
                }
                break;



            default:
                break;
        }
    }

    public PlayerManager(Context context) {

        // Adaptive selection uses the shared bandwidth meter to choose video tracks by measured
        // throughput.
        AdaptiveTrackSelection.Factory videoTrackSelectionFactory =
                new AdaptiveTrackSelection.Factory(BANDWIDTH_METER);

        player =
                ExoPlayerFactory.newSimpleInstance(
                        context, new DefaultTrackSelector(videoTrackSelectionFactory));

        playerView = new PlayerView(context);
        playerView.setUseController(true);
        playerView.requestFocus();
        playerView.setPlayer(player);
        Uri videoURI = Uri.parse(streamUrl);
        // playStream reuses this factory for both live and progressive sources, so it must exist
        // before any stream is played.
        dataSourceFactory =
                new DefaultDataSourceFactory(
                        context, com.google.android.exoplayer2.util.Util.getUserAgent(context, "androidwave"), BANDWIDTH_METER);
        ExtractorMediaSource.Factory extractorMediaSourceFactory =
                new ExtractorMediaSource.Factory(dataSourceFactory);
        ExtractorMediaSource videoSource = extractorMediaSourceFactory.createMediaSource(videoURI);
        player.prepare(videoSource);

        player.addListener(new Player.EventListener() {
            @Override
            public void onLoadingChanged(boolean isLoading) {
                Log.i("ExoPlayerManager", "onLoadingChanged: "  );
            }

            @Override
            public void onPlaybackParametersChanged(PlaybackParameters playbackParameters) {
                Log.i("ExoPlayerManager", "onPlaybackParametersChanged: "  );
            }

            @Override
            public void onPlayerError(ExoPlaybackException error) {
                Log.i("ExoPlayerManager", "onPlayerError: "  );
            }

            @Override
            public void onPlayerStateChanged(boolean playWhenReady, int playbackState) {
                Log.i("ExoPlayerManager", "onPlayerStateChanged: "  );
                // Example with a playlist of 3 items: when item 0 ends, 0+1 < 3, so the index
                // becomes 1, the listener is told and playlist[1] is played as non-live. When item
                // 2 ends, 2+1 == 3 and playback stops. With a playlist set, playerListener must be
                // non-null here.
                if(playbackState == Player.STATE_ENDED ){
                    // When content ends the ads loader is told content is complete, so post-roll
                    // ads can be scheduled.
                    if (adsLoader != null) {
                        adsLoader.contentComplete();
                    }
                    if (playlist != null && playlistIndex + 1 < playlist.size()) {
                        Log.e("ExoPlayerManager", "Song Changed...");
                        playlistIndex++;
                        playerListener.onItemClickOnItem(playlistIndex);
                        playStream(playlist.get(playlistIndex),false);
                    }else if(playlist != null && playlistIndex+1 == playlist.size()) {
                        player.setPlayWhenReady(false);
                    }
                }

                // This runs on every end of content, with or without a playlist, after any
                // playlist step above.
                if(playbackState == Player.STATE_ENDED ){
                    if(playerListener!=null)
                        playerListener.onPlayingEnd();
                }

            }

            @Override
            public void onPositionDiscontinuity(int reason) {
                Log.i("ExoPlayerManager", "onPositionDiscontinuity: "  );
            }

            @Override
            public void onRepeatModeChanged(int repeatMode) {
                Log.i("ExoPlayerManager", "onRepeatModeChanged: "  );
            }

            @Override
            public void onSeekProcessed() {
                Log.i("ExoPlayerManager", "onSeekProcessed: "  );
            }

            @Override
            public void onShuffleModeEnabledChanged(boolean shuffleModeEnabled) {
                Log.i("ExoPlayerManager", "onShuffleModeEnabledChanged: "  );
            }

            @Override
            public void onTimelineChanged(Timeline timeline, Object manifest, int reason) {
                Log.i("ExoPlayerManager", "onTimelineChanged: "  );
            }

            @Override
            public void onTracksChanged(TrackGroupArray trackGroups, TrackSelectionArray trackSelections) {
                Log.i("ExoPlayerManager", "onTracksChanged: "  );
            }
        });
    }

    /**
     * After this the player is released and null, and this instance can no longer play; the play,
     * pause and ad methods check for null.
     */
    public void stopPlayer(){
        // The ads manager is destroyed before the player is released, so that no ad event resumes
        // a player that is being torn down.
        if (adsManager != null) {
            adsManager.destroy();
            adsManager = null;
        }
        if(player!=null){
            player.stop();
            player.release();
            player = null;
        }
    }

    public void pausePlayer(){
        // While an ad is on screen, pausing acts on the ad so the content stays paused under it.
        if(adsManager!=null && adPlaying) {
            adsManager.pause();
        }else if(player!=null){
            player.setPlayWhenReady(false);
            player.getPlaybackState();
        }
    }

    /**
     * Each call replaces the current source by calling prepare again; live streams are read as HLS
     * and all others by the default progressive extractors.
     */
    public void playStream(String stream, boolean islive){
        streamUrl = stream;


        Uri videoUri = Uri.parse(streamUrl);
        com.google.android.exoplayer2.source.MediaSource mediaSource = null;
        if(islive) {

            // Allowing non-IDR keyframes lets TS segments that carry no IDR frames still start
            // decoding, and chunkless preparation builds tracks from the playlist without first
            // loading segments.
            DefaultHlsExtractorFactory defaultHlsExtractorFactory = new DefaultHlsExtractorFactory(DefaultTsPayloadReaderFactory.FLAG_ALLOW_NON_IDR_KEYFRAMES);
            mediaSource = new HlsMediaSource.Factory(dataSourceFactory)
                    .setExtractorFactory(defaultHlsExtractorFactory)
                    .setAllowChunklessPreparation(true)
                    .createMediaSource(videoUri);
        }else{
            // Produces Extractor instances to parse progressive media streams.
            ExtractorsFactory extractorsFactory = new DefaultExtractorsFactory();

            // This is the MediaSource representing the media to be played.
            mediaSource = new ExtractorMediaSource.Factory(dataSourceFactory)
                    .setExtractorsFactory(extractorsFactory)
                    .createMediaSource(Uri.parse(stream));
        }
        //Prepare the player with the media source.
        if(player!=null && mediaSource!=null)
            player.prepare(mediaSource);

        // A new ad request is sent for each stream played, placed in the adLayout given before
        // this call.
        if(adsEnabled) {
            AdDisplayContainer adDisplayContainer = sdkFactory.createAdDisplayContainer();
            adDisplayContainer.setAdContainer(adLayout);


            // Create an AdsRequest object to request ads.
            AdsRequest request = sdkFactory.createAdsRequest();
            request.setAdTagUrl(adUrl);
            request.setContentProgressProvider(() -> {
                // IMA polls this to time ad breaks; while an ad plays, the player is released or
                // its duration is unknown (zero or less), it gets VIDEO_TIME_NOT_READY.
                if (adPlaying || player == null || player.getDuration() <= 0) {
                    return VideoProgressUpdate.VIDEO_TIME_NOT_READY;
                }
                return new VideoProgressUpdate(player.getCurrentPosition(),
                        player.getDuration());
            });

            // Request ads from the adsLoader.
            adsLoader.requestAds(request);
        }
        // Content is started right away; if an ad loads, CONTENT_PAUSE_REQUESTED pauses it again.
        if(player!=null)
            player.setPlayWhenReady(true);
    }

    public void resumePlayer(){
        // Mirrors pausePlayer: resume the ad if one is playing, otherwise resume content.
        if(adsManager!=null && adPlaying) {
            adsManager.resume();
        }else if(player!=null){
            player.setPlayWhenReady(true);
            player.getPlaybackState();
        }
    }

    public void setAdLayout(ViewGroup adLayout) {
        this.adLayout = adLayout;
    }

    public void setPlayerListener(CallBacks.playerCallBack playerListener) {
        this.playerListener = playerListener;
    }

    /**
     * Needs playerView (set in the constructor) for the context. adLayout should already be set,
     * because the ad display container is bound to it here.
     */
    public void setupAd(){
        // The configured URL wins, and the string resource is the fallback; if both are empty, ads
        // stay off and no IMA objects are created.
        adUrl = SybeMexApplication.getInstance().config.preRollAdsUrl;
        if(TextUtils.isEmpty(adUrl))
            adUrl = playerView.getContext().getString(R.string.preRollAdsUrl);
        adsEnabled = !TextUtils.isEmpty(adUrl);
        if(!adsEnabled)
            return;

        sdkFactory = ImaSdkFactory.getInstance();
        ImaSdkSettings imaSdkSettings = sdkFactory.createImaSdkSettings();

        AdDisplayContainer adDisplayContainer = sdkFactory.createAdDisplayContainer();
        adDisplayContainer.setAdContainer(adLayout);

        adsLoader = sdkFactory.createAdsLoader(playerView.getContext(), imaSdkSettings, adDisplayContainer);
        adsLoader.addAdErrorListener(this);
        // The manager arrives asynchronously; init then leads to the LOADED event handled in
        // onAdEvent, which starts the ads.
        adsLoader.addAdsLoadedListener(new AdsLoader.AdsLoadedListener() {
            @Override
            public void onAdsManagerLoaded(AdsManagerLoadedEvent adsManagerLoadedEvent) {
                adsManager = adsManagerLoadedEvent.getAdsManager();
                adsManager.addAdErrorListener(PlayerManager.this);
                adsManager.addAdEventListener(PlayerManager.this);
                adsManager.init();
            }
        });
    }
}
