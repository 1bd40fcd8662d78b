package com.bradanor.mobilemet.modules.intro.activities;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.widget.ImageView;

import androidx.appcompat.app.AppCompatActivity;

import com.bradanor.mobilemet.R;
import com.bradanor.mobilemet.modules.application.SybeMexApplication;
import com.bradanor.mobilemet.modules.application.controllers.TabController;
import com.bradanor.mobilemet.modules.home.activities.MobileMetActivity;
import com.bradanor.mobilemet.modules.intro.controllers.LandingDownloadControllerListener;
import com.bradanor.mobilemet.modules.intro.controllers.LandingPageDownloadController;
import com.bradanor.mobilemet.modules.intro.controllers.SplashScreenController;
import com.bradanor.mobilemet.modules.intro.controllers.SplashScreenControllerListener;
import com.bradanor.mobilemet.modules.intro.controllers.StartupController;
import com.bradanor.mobilemet.modules.intro.controllers.StartupControllerListener;
import com.bradanor.mobilemet.views.NoInternetActivity;
import com.sybemex.forecastsdk.controllers.BSDeviceManager;
import com.sybemex.forecastsdk.controllers.BaronForecast;
import com.sybemex.forecastsdk.controllers.GPSManager;
import com.sybemex.forecastsdk.models.BSDeviceLocationModel;
import com.sybemex.forecastsdk.utils.Logger;
import com.google.android.gms.maps.model.LatLng;

/**
 * Entry screen that waits for the splash display, downloads and startup before opening the main
 * activity. Launches that name a tab through an intent extra take a shorter path.
 */
public class LandingPageActivity extends AppCompatActivity implements 
	LandingDownloadControllerListener,
	SplashScreenControllerListener,
	StartupControllerListener{
	
	private LandingPageDownloadController downloadController;
	private SplashScreenController splashController;
	private StartupController startupController;
	
	/**
	 * Set while a launch is being processed, so a new intent arriving meanwhile is ignored. It is
	 * cleared when the network check fails, so a later call can try again.
	 */
	private boolean launchHandled = false;
	/**
	 * Ensures the main screen is started only once, even though several callbacks reach
	 * advanceStartup.
	 */
	private boolean startupHandled = false;
	
	/**
	 * The newest intent from onNewIntent. handleLaunchTab reads it in preference to the starting
	 * intent.
	 */
	private Intent pendingIntent = null;
	
	private Intent nextIntent = null;
	
	/**
	 *  Standard Activity Lifecycle Functions.
	 */
	
	/** Creates the core activity controllers. */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.landing_page);
        
        ImageView splashImageView = findViewById(R.id.splashScreenImage);

        downloadController = new LandingPageDownloadController();
        downloadController.delegate = this;
        
        splashController = new SplashScreenController(savedInstanceState, this, splashImageView);
        splashController.delegate = this;
        
        startupController = new StartupController(this);
        startupController.delegate = this;

        // Initialize the activity to launch! 
        // Update this intent with anything else... and we'll launch it later.
        nextIntent = new Intent(this.getApplicationContext(), MobileMetActivity.class);
    }
    
    @Override
    protected void onNewIntent(Intent intent) {
    	super.onNewIntent(intent);
    	// Stored before the launchHandled check, so the resume that follows still sees this
    	// intent.
    	this.pendingIntent = intent;
    	this.setIntent(intent);
    	
    	// Skip if a launch is already being handled.
    	if(this.launchHandled) return;

    	this.launchHandled = true;
 		if(!handleLaunchTab()){
 			
 			// Show any requested popup message.
 			this.showRequestedPopup();
 			
			if (SybeMexApplication.getInstance().tabController.isTabHostRunning()) {
	            finish();
	        } else {
	        	this.advanceStartup();
	        }
 		}
    }
    
    /** Update items if the intent was changed while the activity is being interacted with */
    @Override
    protected void onResume() {
    	super.onResume();

        // Controllers resume before the launch is handled, so advanceStartup reads their current
        // state.
        this.downloadController.onResume();
        this.splashController.onResume();
        this.startupController.onResume();

    	// Mark the launch as handled.
		this.launchHandled = true;
		
		 if(!handleLaunchTab()){
			 
			 // Show any requested popup message.
			 this.showRequestedPopup();
			 
				if (SybeMexApplication.getInstance().tabController.isTabHostRunning()) {
		            finish();
		        } else {
		        	this.advanceStartup();
		        }
		}
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        splashController.saveInstance(outState);
    }

    @Override
    protected void onPause() {
        super.onPause();
        Logger.iLog("Startup:LandingPage", "------ onPause ------", this.getApplicationContext());
        this.downloadController.onPause();
        this.splashController.onPause();
        this.startupController.onPause();
    }

    @Override
    protected void onStop() {
        super.onStop();
        Logger.iLog("Startup:LandingPage", "------ onStop ------", this.getApplicationContext());
        this.downloadController.onStop();
        this.splashController.onStop();
        this.startupController.onStop();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
    	// Passed on so GPSManager can act on the location permission result.
    	GPSManager.getInstance().onRequestPermissionsResult(requestCode, permissions, grantResults);
    }

    /** Core Controller functions that do our work. */

    private void advanceStartup(){
    	boolean splashScreensDisplayed = this.splashController.didShowSplashScreen();
    	boolean downloadsComplete = this.downloadController.isDownloadsComplete();
    	boolean startupComplete = this.startupController.isStartupComplete();
    	
    	// If we have shown our splash screens and downloads are complete then begin the startup.
    	if(splashScreensDisplayed && downloadsComplete && !startupComplete){
    		// Do startup!
    		this.startupController.beginStartup();
    	} else if(this.startupController.isStartupComplete()){
    		// Launch the main screen once startup is complete.
    		this.launchMainScreen();
    	}
    }
    
    /**
     * Returns true when the intent names a valid tab. In every such case this activity finishes
     * itself. An unknown tab name is treated as no tab, so the normal startup runs.
     */
    private boolean handleLaunchTab(){
		// get the selected tab from the intent
    	
    	Intent intent = this.pendingIntent != null ? this.pendingIntent : this.getIntent();
       
        String tabString = intent.getStringExtra("tab");
        TabController.TabType tab = null;
        if(tabString != null){
        	try {
        		tab = TabController.TabType.valueOf(tabString);
        	} catch (IllegalArgumentException e){ }
        }
        // we have no tab
        if (tab == null) {return false;}
        int tabSwitchCookie = intent.getIntExtra("tabSwitchCookie",0);
        String dataId = intent.getStringExtra("dataID");
        String dataURL = intent.getStringExtra("dataURL");
        Boolean deepLink = intent.getBooleanExtra("deepLink", false);
        Boolean launchedFromWidget = intent.getBooleanExtra("launchedFromWidget", false);
        Boolean openedFromPush = intent.getBooleanExtra("openedFromPush", false);
        Logger.eLog("BaronWx:Widget", "Launching........... ", this.getApplicationContext());
        if (openedFromPush) {
            //we launched from a push.
            SybeMexApplication.getInstance().startingFromPush = true;
        }
        // Widget launch skips the splash and the downloads. Alerts use the device location if the
        // widget asked for it and GPS exists, otherwise the widget's coordinates.
        if (launchedFromWidget) {
        	// Cancel the downloads and the splash screen controllers.
        	this.downloadController.cancelDownloads();
        	this.splashController.cancelSplashDisplay();
        	
        	
            //we launched from the android home screen widget.
            SybeMexApplication.getInstance().startingFromWidget = true;
            double lat = intent.getDoubleExtra("widgetLocationLatitude", 0.0);
            double lon = intent.getDoubleExtra("widgetLocationLongitude", 0.0);
            Boolean isDeviceLocation = intent.getBooleanExtra("widgetIsCurrentLocation", false);
            if (isDeviceLocation && GPSManager.getInstance().hasGPS()) {
            	BSDeviceLocationModel deviceModel = BSDeviceManager.getInstance().getValidAndUserEnabledDeviceLocation();
            	if (deviceModel != null) {
            		LatLng coords2[] = new LatLng[1];
            		coords2[0] = deviceModel.getCoordinate();
            		BaronForecast.getInstance().setAlertLocations(coords2);
            		Logger.eLog("BaronWx:Widget", "Launching from widget. "+deviceModel.getLatitude()+","+deviceModel.getLongitude(), this.getApplicationContext());
            	}
            } else  if ((lat!=0.0 && lon!=0.0)) {
            	// Use the location coordinates to get alerts.
            	LatLng coords[] = new LatLng[1];
            	coords[0] = new LatLng(lat, lon);
            	BaronForecast.getInstance().setAlertLocations(coords);
            	Logger.eLog("BaronWx:Widget", "Launching from widget. "+lat+","+lon, this.getApplicationContext());
            } else {
            	Logger.eLog("BaronWx:Widget", "Launching from widget. No location specified.", this.getApplicationContext());
            }
            
            // Initialize the activity to launch! 
            // Update this intent with anything else... and we'll launch it later.
            nextIntent = new Intent(this, MobileMetActivity.class);
            nextIntent.putExtra("tab", tab.toString());
            nextIntent.putExtra("tabSwitchCookie", tabSwitchCookie);
            // The tab travels in nextIntent instead, so the tab controller's pending request is
            // cleared.
            SybeMexApplication.getInstance().tabController.clearRequestedTab();
        	
            // Startup may still be incomplete here, so advanceStartup either begins it or opens
            // the main screen.
            this.advanceStartup();
            finish();
            return true;
        } 
        
        if (deepLink) {
        	
        	// Cancel the downloads and the splash screen controllers.
        	this.downloadController.cancelDownloads();
        	this.splashController.cancelSplashDisplay();
        	
        	// Initialize the activity to launch! 
            // Update this intent with anything else... and we'll launch it later.
            nextIntent = new Intent(this, MobileMetActivity.class);
        	nextIntent.putExtra("tab", tab.toString());
        	nextIntent.putExtra("dataID",dataId);
        	nextIntent.putExtra("dataURL",dataURL);
        	nextIntent.putExtra("deepLink", deepLink);
        	nextIntent.putExtra("tabSwitchCookie", tabSwitchCookie);
        	SybeMexApplication.getInstance().tabController.clearRequestedTab();
        	
	        this.advanceStartup();
	        finish();
            return true;
        } 
        
    	// Request the tab!
    	boolean requested = SybeMexApplication.getInstance().tabController.requestTab(tab);
    	
    	if(!requested){
    		// Cancel the downloads and the splash screen controllers.
        	this.downloadController.cancelDownloads();
        	this.splashController.cancelSplashDisplay();
        	
        	// Initialize the activity to launch! 
            // Update this intent with anything else... and we'll launch it later.
            nextIntent = new Intent(this, MobileMetActivity.class);
	        nextIntent.putExtra("tab", tab.toString());
		    nextIntent.putExtra("deepLink", deepLink);
		    nextIntent.putExtra("tabSwitchCookie", tabSwitchCookie);
	
		    this.launchMainScreen();
    	}

	    finish();
        return true;
	}
    
    private void launchMainScreen(){
		// With no network, the no-internet screen is shown and this activity stays open.
		// launchHandled is reset so the next resume or intent retries.
		if(!this.checkNetwork()){
			Logger.iLog("LandingPage", "------ checkNetwork false ------", this.getApplicationContext());

			// Just stick around... and if they call us again we'll relaunch from here. 
			this.launchHandled = false;
			return;
		}

		if(this.startupHandled)
			return;
		this.startupHandled = true;
		
		Logger.iLog("LandingPage", "------ Startup Complete ------", this.getApplicationContext());
		
		// Proceed with the rest of the application loading process.
		SybeMexApplication.getInstance().continueLoading();
		
		// continueLoading runs before the main activity starts. The zero transition removes the
		// animation between the two screens.
		this.startActivity(this.nextIntent);
		this.finish();
		this.overridePendingTransition(0, 0);
    }
    
    private boolean checkNetwork(){
        // Check Internet
        boolean hasConnection = false;
        ConnectivityManager connectivityManager = (ConnectivityManager) this.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo activeNetworkInfo = connectivityManager.getActiveNetworkInfo();
        // Any active network counts as a connection, whether or not it is actually connected.
        hasConnection = activeNetworkInfo != null;
        
        if(!hasConnection) {
        	Intent noInternetIntent = new Intent(this, NoInternetActivity.class);
        	this.startActivity(noInternetIntent);
        }
        
        return hasConnection;
	}
    
    private void showRequestedPopup(){ 
    	// Reads getIntent, which onNewIntent replaces with the newest intent. An id of 0 means no
    	// popup.
    	int messageIdResource = this.getIntent().getIntExtra("requestedPopupMessage", 0);
        if(messageIdResource != 0){
        	SybeMexApplication.getInstance().tabController.requestPopupMessage(messageIdResource);
        }
    }

    /** 
     *  Controller listener callbacks.
     */
    
    @Override
	public void noInternetFoundOnStartup() {
		// Shows the no-internet screen when there is no connection.
		this.checkNetwork();
	}

	@Override
	public void downloadsComplete() {
		this.advanceStartup();
	}
	
	@Override
	public void splashScreensDisplayed() {
		this.advanceStartup();
	}

	@Override
	public void startupCompleted() {
		this.advanceStartup();
	}
	
	
}
