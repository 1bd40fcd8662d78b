/*
 * Runs the app's startup sequence through the forecast SDK and reports the outcome to a listener.
 * beginStartup first configures the BaronForecast singleton from string resources, then installs a
 * delegate on the StartupManager singleton, and only then starts the manager, so no manager
 * callback arrives before the delegate is in place. Most callbacks only log; noInternetFound is
 * forwarded, and startupComplete loads RCValues defaults and fetches cloud values. The completion
 * of that fetch marks the controller complete and notifies the listener. cancelStartup also marks
 * it complete, so isStartupComplete then reports true without any startupCompleted call.
 */
package com.bradanor.mobilemet.modules.intro.controllers;

import android.app.Activity;
import android.os.Handler;

import com.bradanor.mobilemet.Controllers.ActivityController;
import com.bradanor.mobilemet.R;
import com.bradanor.mobilemet.utils.RCValues;
import com.sybemex.forecastsdk.controllers.BaronForecast;
import com.sybemex.forecastsdk.controllers.StartupManager;
import com.sybemex.forecastsdk.controllers.StartupManagerDelegate;
import com.sybemex.forecastsdk.utils.Logger;

public class StartupController implements ActivityController{
    //region Private Properties
    private final Handler handler;
    private final Runnable startupTask;
    private final Activity activity;
    /**
     * Written by the fetchCloudValues completion and by cancelStartup, and read through
     * isStartupComplete; it is never reset to false.
     */
    private boolean complete = false;
    //endregion

    //region Public Properties
    public StartupControllerListener delegate;
    //endregion

    //region Constructor
    public StartupController(Activity activity) {
        this.startupTask = new StartupTask();
        this.handler = new Handler();
        this.activity = activity;
    }
    //endregion

    //region PublicMethods
    public void beginStartup(){
        Logger.iLog("LandingPage", "------ starting startupManager ------", this.activity);
        BaronForecast.getInstance().initialize(this.activity.getApplicationContext());
        // Each setting comes from a string resource, so a build's resources decide colour scheme,
        // bucket, map type and radar product code.
        BaronForecast.getInstance().setColorScheme(this.activity.getString(R.string.ForecastSDKColorScheme));
        BaronForecast.getInstance().setBucketID(this.activity.getString(R.string.ForecastSDKBackgroundBucketID));
        BaronForecast.getInstance().setVelocitySDKUrls();
        BaronForecast.getInstance().setDefaultMapType(this.activity.getString(R.string.defaultMapType));
        BaronForecast.getInstance().setDefaultForecastRadarProductCode(this.activity.getString(R.string.defaultForecastRadarProductCode));
        BaronForecast.getInstance().setGooglePlacesAPIKey(this.activity.getString(R.string.googlePlacesAPIKey));

        // Assigning the delegate field replaces any delegate set earlier on this singleton, so a
        // later beginStartup call, from this or another controller, takes over all further
        // callbacks.
        StartupManager.getInstance().delegate = new StartupManagerDelegate() {
            @Override
            public void checkInternetComplete() {
                Logger.iLog("Startup:Startup", "------ checkInternetComplete Complete ------", activity);
            }

            @Override
            public void enableAlertsComplete() {
                Logger.iLog("Startup:Startup", "------ EnableAlerts Complete ------", activity);
            }

            @Override
            public void fetchSubscriptionsComplete() {
                Logger.iLog("Startup:Startup", "------ fetchSubscriptionsComplete Complete ------", activity);
            }

            @Override
            public void fmComplete() {
                Logger.iLog("Startup:Startup", "------ FM Complete ------", activity);
            }

            @Override
            public void gpsQueryComplete() {
                Logger.iLog("Startup:Startup", "------ GPS Query Complete ------", activity);
            }

            @Override
            public void gpsStartComplete() {
                Logger.iLog("Startup:Startup", "------ GPS Start Complete ------", activity);
            }

            @Override
            public void initComplete() {
                Logger.iLog("Startup:Startup", "------ Init Complete ------", activity);
            }

            @Override
            public void loadComplete() {
                Logger.iLog("Startup:Startup", "------ Load Complete ------", activity);
            }

            @Override
            public void mergeLocationsComplete() {
                Logger.iLog("Startup:Startup", "------ Location Merge Complete ------", activity);
            }

            @Override
            public void noInternetFound() {
                // This is the only manager event passed on besides completion; with no listener
                // set, the missing connection is only dropped here.
                if(delegate != null) {
                    delegate.noInternetFoundOnStartup();
                }
            }

            @Override
            public void registerComplete() {
                Logger.iLog("Startup:Startup", "------ Register Complete ------", activity);
            }

            @Override
            public void startupComplete() {
                RCValues.getInstance().loadDefaults();

                // Startup completion is not reported when the manager finishes; it waits for this
                // fetch's onComplete, so listeners see startupCompleted only once cloud values
                // have been fetched.
                RCValues.getInstance().fetchCloudValues(new RCValues.RCLoadingCompletionHandler() {
                    @Override
                    public void onComplete() {
                        Logger.iLog("Startup:Startup", "------ fetchCloudValues Complete ------", activity);
                        // Set before the listener call, so a listener that checks
                        // isStartupComplete inside startupCompleted already sees true.
                        complete = true;
                        if(delegate != null) {
                            delegate.startupCompleted();
                        }
                    }
                });

                Logger.iLog("Startup:Startup", "------ Startup Complete ------", activity);
            }

            @Override
            public void updateSubscriptionsComplete() {
                Logger.iLog("Startup:Startup", "------ Update Subscriptions Complete ------", activity);
            }

            @Override
            public void weatherFetchComplete() {
                Logger.iLog("Startup:Startup", "------ Weather Fetch Complete ------", activity);
            }

        };
        StartupManager.getInstance().beginStartup(this.activity,false,false);
    }

    public void cancelStartup(){
        // Only a pending startupTask is removed; the StartupManager delegate stays installed, so a
        // startup already begun can still call the listener afterwards.
        this.handler.removeCallbacks(startupTask);
        complete = true;
    }

    public boolean isStartupComplete() {
        return complete;
    }
    //endregion

    //region Override Methods
    @Override
    public void onPause() {

    }

    @Override
    public void onResume() {

    }

    @Override
    public void onStop() {
        this.handler.removeCallbacks(startupTask);
    }
    //endregion

    //region Private Classes
    private class StartupTask implements Runnable {
        StartupTask(){

        }

        @Override
        public void run() {
            // Runs the whole configure-and-start sequence when the task is run by the handler.
            beginStartup();
        }
    }
    //endregion
}
