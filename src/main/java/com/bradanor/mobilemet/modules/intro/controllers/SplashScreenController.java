/*
 * Times the splash display for an activity and tells a delegate when it is done. The constructor
 * restores the two shown flags from a saved bundle and starts the timer at once. After 1400 ms the
 * timer task does one of two things: it shows a secondary splash image, loaded with Glide on the
 * main thread, and waits 3000 ms more, or it calls the delegate. If a non-empty secondary id has
 * not yet been shown, the delegate is called about 4400 ms after construction; otherwise it is
 * called after about 1400 ms. saveInstance writes the flags under the same keys the constructor
 * reads.
 */
package com.bradanor.mobilemet.modules.intro.controllers;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.widget.ImageView;

import com.bradanor.mobilemet.Controllers.ActivityController;
import com.bradanor.mobilemet.R;
import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.request.RequestOptions;

public class SplashScreenController implements ActivityController {

    //region Private Properties
    private final Handler handler;
    private final Runnable timerTask;
    /**
     * Set true by startTimer when the timer is scheduled, not when it fires, so
     * didShowSplashScreen reports true from construction on.
     */
    private boolean splashShown = false;
    /**
     * Guards the secondary branch of the timer task so the image loads at most once; restored as
     * true from a saved state, it sends the next timer run straight to the delegate.
     */
    private boolean secondarySplashShown = false;
    private boolean cancelled = false;
    private Activity activity;
    private String secondarySplashId;
    private ImageView splashImage;
    //endregion

    //region Public Properties
    public SplashScreenControllerListener delegate;
    //endregion

    //region Statics
    public static boolean isValidContextForGlide(final Context context) {
        // Contexts that are not an Activity, such as the application context, pass; only a missing
        // context or a destroyed or finishing Activity is refused, since Glide rejects loads for
        // those.
        if (context == null) {
            return false;
        }
        if (context instanceof Activity) {
            final Activity activity = (Activity) context;
            if (activity.isDestroyed() || activity.isFinishing()) {
                return false;
            }
        }
        return true;
    }
    //endregion

    //region Constructors
    public SplashScreenController(Bundle savedInstanceState, Activity activity, ImageView splashImage) {
        timerTask = new SplashTimerTask();
        handler = new Handler();
        this.activity = activity;
        this.splashShown = false;
        if(savedInstanceState != null ) {
            this.splashShown = savedInstanceState.getBoolean("showedSplashScreen", false);
            this.secondarySplashShown = savedInstanceState.getBoolean("showedSecondarySplashScreen", false);
        }
        this.secondarySplashId = activity.getString(R.string.secondarysplashid);
        this.splashImage = splashImage;

        // Scheduling here means the first timer run comes 1400 ms after the controller is built,
        // with no separate start call needed.
        startTimer();
    }
    //endregion

    //region Public Methods
    public void cancelSplashDisplay(){
        this.handler.removeCallbacks(timerTask);
        cancelled = true;
    }

    public boolean didShowSplashScreen(){
        return splashShown || cancelled;
    }

    public void saveInstance(Bundle outState) {
        outState.putBoolean("showedSplashScreen", this.splashShown);
        outState.putBoolean("showedSecondarySplashScreen", this.secondarySplashShown);
    }

    public boolean shouldShowSecondarySplashScreen() {
        return secondarySplashId.isEmpty() == false;
    }

    public void startTimer(){
        this.handler.postDelayed(timerTask, 1400L);
        this.splashShown = true;
    }
    //endregion

    //region Overrides
    @Override
    public void onPause() {

    }

    @Override
    public void onResume() {

    }

    @Override
    public void onStop() {
        this.handler.removeCallbacks(timerTask);
    }
    //endregion

    //region Private Classes
    private class SplashTimerTask implements Runnable {
        SplashTimerTask(){

        }

        @Override
        public void run() {
            // On the first run with a secondary id, this marks it shown, loads the image and
            // re-posts this task; the second run then fails this test and reaches the delegate.
            if(shouldShowSecondarySplashScreen() && !secondarySplashShown) {
                secondarySplashShown = true;
                String url = com.sybemex.forecastsdk.utils.Util.serverUrl("https://s3.amazonaws.com/mobile-apps-mobilemet-tiles/Splash_Screens/" + secondarySplashId + "/splash.jpg");
                if (url != null) {
                    // The Glide load is posted to the main looper because it writes into an
                    // ImageView; the validity check runs inside the posted task, so it sees the
                    // activity's state at that later moment.
                    Handler mainHandler = new Handler(Looper.getMainLooper());
                    Runnable myRunnable = new Runnable() {
                        @Override
                        public void run() {
                            if (SplashScreenController.isValidContextForGlide(activity)) {
                                // Memory and disk caches are both skipped, so the image is fetched
                                // from the network on every display.
                                Glide.with(activity)
                                        .load(url)
                                        .skipMemoryCache(true)
                                        .diskCacheStrategy(DiskCacheStrategy.NONE)
                                        .apply(new RequestOptions()
                                                .centerInside())
                                        .into(splashImage);
                            }
                        }
                    };
                    mainHandler.post(myRunnable);
                }
                // Re-posting the same task object keeps onStop's removeCallbacks able to cancel
                // the second run.
                handler.postDelayed(timerTask, 3000L);
            } else {
                if(delegate != null) {
                    delegate.splashScreensDisplayed();
                }
            }
        }
    }
    //endregion
}
