package com.bradanor.mobilemet.modules.intro.controllers;

import android.os.Handler;

import com.bradanor.mobilemet.Controllers.ActivityController;
import com.bradanor.mobilemet.listeners.ProductDownloadListener;
import com.bradanor.mobilemet.listeners.UIDownloadListener;
import com.bradanor.mobilemet.modules.application.SybeMexApplication;
import com.bradanor.mobilemet.utils.weather.WeatherImageLookupTable;
import com.sybemex.forecastsdk.controllers.ApplicationContextManager;
import com.sybemex.forecastsdk.utils.Logger;

/**
 * Runs startup downloads in a fixed order, UI config first and then product config, and tells the
 * delegate once both are done. It advances only through polling and the download callbacks.
 */
public class LandingPageDownloadController implements ActivityController, UIDownloadListener, com.bradanor.mobilemet.listeners.ProductDownloadListener {

    //region Private Members
    private final Handler handler;
    private final Runnable pollTask;
    private boolean uiDownloaded = false;
    private boolean productsDownloaded = false;
    private boolean cancelled = false;
    private boolean downloadsStarted = false;
    //endregion

    //region Public Members

    public LandingDownloadControllerListener delegate;
    //endregion

    //region Constructor
    public LandingPageDownloadController() {
        // One runnable instance is kept so removeCallbacks can find and drop every pending post of
        // it.
        pollTask = new PollRunnable();
        this.handler = new Handler();
    }
    //endregion

    //region Public Methods
    public void cancelDownloads() {
        this.handler.removeCallbacks(pollTask);
        cancelled = true;
        // A download still in flight then no longer calls back into this controller.
        SybeMexApplication.getInstance().config.removeUIDownloadListener(this);
        SybeMexApplication.getInstance().config.removeProductDownloadListener(this);
    }

    public boolean isDownloadsComplete(){
        // A cancelled controller counts as complete, so callers waiting on this stop waiting.
        return (uiDownloaded && productsDownloaded) || cancelled;
    }
    //endregion

    //region Private Methods
    private void advanceDownloads() {
        SybeMexApplication app = SybeMexApplication.getInstance();
        // Each call starts at most one stage. The listener callback sets its flag and calls back
        // in here, which moves on to the next stage.
        if (!uiDownloaded) {
            // download ui information
            Logger.iLog("Startup:Download", "------ Downloading UI ------", app.getApplicationContext());
            // The listener is registered before init and refresh so a callback fired during those
            // calls still reaches this controller.
            app.config.addUIDownloadListener(this);
            app.config.init(app.getApplicationContext());
            app.config.refreshDynamicUI(app.getApplicationContext()); // get the latest and greatest
        } else if (!productsDownloaded) {
            // download product information
            Logger.iLog("Startup:Download", "------ Downloading Products ------", app.getApplicationContext());
            app.config.addProductDownloadListener(this);
            app.config.refreshProductConfig(app.getApplicationContext()); // get the latest and greatest
        } else {
            // finish up since we are done!
            app.config.removeUIDownloadListener(this);
            app.config.removeProductDownloadListener(this);
            if(this.delegate != null) {
                delegate.downloadsComplete();
            }
        }
    }
    //endregion

    //region Override Methods
    @Override
    public void onPause() {
        // Polling stops while paused. onResume posts it again unless the downloads are started,
        // finished or cancelled.
        this.handler.removeCallbacks(pollTask);
    }

    @Override
    public void onResume() {
        // The test of isDownloadsComplete, and no download started yet: polling restarts after
        // 1400 ms only while work remains and no callback will carry it on.
        if(!((uiDownloaded && productsDownloaded) || cancelled || downloadsStarted))
            this.handler.postDelayed(pollTask, 1400L);
    }

    @Override
    public void onStop() {
        this.handler.removeCallbacks(pollTask);
    }
    //endregion

    //region Private Classes
    /**
     * Poll Runnable
     */
    private class PollRunnable implements Runnable {
        PollRunnable() {

        }

        @Override
        public void run() {
            Logger.iLog("Startup:Download", "------ MainActivityLaunchTask run ------", ApplicationContextManager.getInstance().getAppContext());
            // Downloads wait until WeatherImageLookupTable is loaded. Until then this retries
            // every 200 ms and never gives up.
            if(WeatherImageLookupTable.isLoaded()){
                downloadsStarted = true;
                advanceDownloads();
            } else {
                LandingPageDownloadController.this.handler.postDelayed(this, 200L);
            }
        }
    }
    //endregion

    //region Listeners
    @Override
    public void productsDownloaded() {
        productsDownloaded = true;
        advanceDownloads();
    }

    @Override
    public void uiDownloaded() {
        uiDownloaded = true;
        advanceDownloads();
    }
    //endregion
}
