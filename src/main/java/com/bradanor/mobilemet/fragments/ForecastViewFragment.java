package com.bradanor.mobilemet.fragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.bradanor.mobilemet.Controllers.AnalyticsManager;
import com.bradanor.mobilemet.Util;
import com.bradanor.mobilemet.modules.application.SybeMexApplication;
import com.bradanor.mobilemet.modules.application.controllers.TabController;
import com.sybemex.forecastsdk.controllers.BaronForecast;
import com.sybemex.forecastsdk.controllers.BaronForecastListener;
import com.sybemex.forecastsdk.ui.forecast.BSForecastFragment;

/**
 * Forecast screen that sets up ads, logs loads, and tracks forecast updates while its view exists.
 */
public class ForecastViewFragment extends BSForecastFragment {

	private BaronForecastListener updateListener;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		// set ad units
		adUnits = Util.setupAdsForForecast(this);

		// set forecast view delegate to this
		setDelegate(this);
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = super.onCreateView(inflater, container, savedInstanceState);

		// log that current and forecast just loaded
		AnalyticsManager.getInstance().logEvent("Currents_And_Forecast_Loaded", (Bundle) null);
		
		// configure baron forecast
		BaronForecast baron = BaronForecast.getInstance();
		
		// only make one listener
		if (this.updateListener == null) {
			// One listener instance is kept, so the same object is added and later removed.
			this.updateListener = new ForecastUpdateListener(this);
		}
		
		// listen for modifications to baron forecast
		baron.addUpdateListener(this.updateListener);

		return view;
	}
	
	@Override
	public void onDestroyView() {
		super.onDestroyView();
		
		// configure baron forecast
		BaronForecast baron = BaronForecast.getInstance();
		
		// only make one listener
		if (this.updateListener == null) {
			// Guards the removal call against a null listener if the view was torn down before one
			// existed.
			this.updateListener = new ForecastUpdateListener(this);
		}
		
		// stop listening for modifications to baron forecast
		baron.removeUpdateListener(this.updateListener);
	}

	@Override
    public void radarViewMapButtonPressed() {
        TabController tabController = SybeMexApplication.getInstance().tabController;
        tabController.requestTab(TabController.TabType.STD_MAP);
	}

}
