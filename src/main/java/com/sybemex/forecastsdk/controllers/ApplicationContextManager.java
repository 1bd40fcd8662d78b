/*
 * A single process-wide holder of the application context, which the SDK's preference-backed
 * singletons read.
 */
package com.sybemex.forecastsdk.controllers;

import android.content.Context;

/** Holds the application context for the SDK's singletons. */
public class ApplicationContextManager {

    private static final ApplicationContextManager instance = new ApplicationContextManager();
    private Context appContext;

    public static ApplicationContextManager getInstance() {
        return instance;
    }

    public void setContext(Context context) {
        // Keeping the application context instead of the given one means an activity is not held
        // after it ends. Passing null clears it.
        this.appContext = context == null ? null : context.getApplicationContext();
    }

    public Context getAppContext() {
        return appContext;
    }
}
