package com.sybemex.forecastsdk.controllers;

/** StartupManager's progress: one call per finished phase, in the order they run. */
public interface StartupManagerDelegate {
    /**
     * Callbacks are declared in run order; noInternetFound reports a failed internet check rather
     * than a finished phase.
     */
    void checkInternetComplete();
    void initComplete();
    void loadComplete();
    void gpsQueryComplete();
    void gpsStartComplete();
    void mergeLocationsComplete();
    void fmComplete();
    void registerComplete();
    void enableAlertsComplete();
    void fetchSubscriptionsComplete();
    void updateSubscriptionsComplete();
    void weatherFetchComplete();
    /**
     * Sent after all of the phases above have finished.
     */
    void startupComplete();
    void noInternetFound();
}
