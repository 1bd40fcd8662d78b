/*
 * Keeps one shared analytics object that sends events to Firebase (Bundle form) or Flurry (Map
 * form), and turns class names into page-view event names. Both routes send nothing while the
 * opt-out flag is set. A context must be given through setContext before setupAnalytics, which
 * loads the stored choice and the Firebase instance. toggleAnalyticAllowance also needs
 * setupAnalytics to have run first, because it writes the new choice through the preferences
 * object that setupAnalytics loads. That choice is applied to Firebase, Flurry and App Center
 * Analytics and stored for the next launch.
 */
package com.bradanor.mobilemet.Controllers;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.util.Log;

import com.bradanor.mobilemet.R;
import com.bradanor.mobilemet.Util;
import com.flurry.android.FlurryAgent;
import com.flurry.android.FlurryPerformance;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.microsoft.appcenter.analytics.Analytics;

import java.util.HashMap;
import java.util.Map;

public class AnalyticsManager {

	/**
	 * Starts true, so every event and page view is dropped until setupAnalytics reads the stored
	 * choice; a missing preference reads as false, which turns logging on.
	 */
	private boolean optedOut = true;

	/**
	 * Key in the "settings" preferences file; the stored value is true when the user has opted
	 * out, matching optedOut.
	 */
	public static final String OptOutOfAnalytics = "SybeMexOptOutOfAnalytics";
	private SharedPreferences preferences;

	private Context context;
	private FirebaseAnalytics firebaseAnalytics;

	private AnalyticsManager (){
	}

	public static AnalyticsManager getInstance(){
		return SingletonHolder.instance;
	}

	/**
	 * Bundle events go to Firebase, while the Map overloads below go to Flurry; the only state the
	 * two routes share is the opt-out flag.
	 */
	public void logEvent(final String eventName, Bundle params) {
		if (!optedOut) {
			firebaseAnalytics.logEvent(eventName, params);
		}
	}

	public void logEvent(String event){
		// The cast selects the Map overload, because a bare null would match both the Bundle and
		// the Map versions and not compile.
		logEvent(event, (Map<String,String>)null);
	}

	public void logPageView(Object obj){
		logPageView(obj, new HashMap<String,String>());
	}

	public void logPageView(Object obj, String url){
		Map<String,String> params = null;

		// With no url the event goes out with an empty map, which logEvent sends to Flurry without
		// parameters.
		if (url == null){
			logPageView(obj);
		}else{
			params = new HashMap<String,String> ();
			params.put("url", url);

			logPageView(obj, params);
		}
	}

	public void logEvent(String event, Map<String,String> params){

		if (optedOut){
			return;
		}

		// Both null and empty maps take the plain call, so Flurry never gets an empty parameter
		// map.
		if (params != null && params.size() > 0){
			FlurryAgent.logEvent(event,params);
		} else {
			FlurryAgent.logEvent(event);
		}
	}

	public void logPageView(Object obj, Map<String,String> params) {

		if (optedOut){
			return;
		}

		// The page name is the simple class name: "com.bradanor.mobilemet.CurrentConditionsV2"
		// splits on dots to "CurrentConditionsV2", maps to "Current Conditions" and is logged as
		// "Current Conditions: Page View".
		String className = obj.getClass().getName();
		String[] nameSegs = className.split("\\.");
		String pageName = nameSegs[nameSegs.length-1];

		if (pageName.equals("CurrentConditionsV2")) {
			pageName = "Current Conditions";
		}
		else if (pageName.equals("TiledProductsActivityBase") ||
				 pageName.equals("TiledProductsActivityV2")) {
			pageName = "Weather Map";
		}
		else if (pageName.equals("TabletWebView") ||
				 pageName.equals("TabletArticleWebView")) {
			pageName = "Web";
		}
		else if (pageName.equals("TiledHomeFragment")) {
			pageName = "Home";
		}
		else if (pageName.equals("AlertLocationPrefsFragment")) {
			pageName = "Alert Locations";
		}
		else if (pageName.equals("AlertPreferencesActivity")) {
			pageName = "Alert Preferences";
		}
		else if (pageName.equals("LocationPicker")) {
			pageName = "Alert Location Picker";
		}
		else if (pageName.equals("NoticesInboxActivity")) {
			pageName = "Alerts Inbox";
		}
		else if (pageName.equals("PlacesChooserActivity")) {
			pageName = "Places Chooser";
		}
		else if (pageName.equals("AlertSettingsOtherFragment")) {
			pageName = "Other Alert Settings";
		}
		else if (pageName.equals("SubmitContentPopup")) {
			pageName = "Submit UGC Content";
		}
		else if (pageName.equals("TermsConditionsActivity")) {
			pageName = "Terms of Conditions";
		}
		else if (pageName.equals("UserContentSubmissionActivity")) {
			pageName = "UGC Submission Form";
		}
		else {
			// Classes not listed above get a readable name derived by Util from their camel-case
			// name.
			pageName = Util.fromCamelCaseToHumanReadable(pageName);
		}

		logEvent(pageName + ": Page View", params);
	}

	/**
	 * The instance is created once, when this holder class is first loaded, which happens on the
	 * first getInstance call.
	 */
	public static class SingletonHolder{
		static final AnalyticsManager instance = new AnalyticsManager();
	}

	public void setContext(Context ctx){
		this.context = ctx;
	}

	public void setupAnalytics(){
		// Needs setContext first, since context is used here with no null check.
		preferences = context.getSharedPreferences("settings", Context.MODE_PRIVATE);
		firebaseAnalytics = FirebaseAnalytics.getInstance(context);
		optedOut = preferences.getBoolean(OptOutOfAnalytics, false);
	}

	public void toggleAnalyticAllowance(boolean allowed){

		// The flag changes before the SDK calls so that each SDK is given the new choice.
		optedOut = !allowed;

		FirebaseAnalytics.getInstance(context).setAnalyticsCollectionEnabled(!optedOut);

        // Flurry is built again on every toggle, with the data-sale opt-out set to the new choice.
        FlurryAgent.Builder builder = new FlurryAgent.Builder()
                .withDataSaleOptOut(optedOut) // Limit the use of consumer data
                .withCaptureUncaughtExceptions(true) // Crashes Will Be Logged!
                .withIncludeBackgroundSessionsInMetrics(true)
                .withLogLevel(Log.VERBOSE) // Show Logs in the LogCat
                .withPerformanceMetrics(FlurryPerformance.ALL);
        builder.build(context, context.getString(R.string.flurryApiKey));

		Analytics.setEnabled(!optedOut);

		SharedPreferences.Editor editor = preferences.edit();
		// Stores the opt-out value (the inverse of allowed), so the next setupAnalytics call
		// restores this choice.
		editor.putBoolean(OptOutOfAnalytics,!allowed).apply();
	}
}
