/*
 * Builds the map view from the superclass, attaches an ad to it with Util.setupAd, and logs a
 * Map_Loaded analytics event each time the view is created.
 */
package com.bradanor.mobilemet.fragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.bradanor.mobilemet.Controllers.AnalyticsManager;
import com.bradanor.mobilemet.Util;
import com.sybemex.forecastsdk.ui.maps.BSMapFragment;

public class MapViewFragment extends BSMapFragment {

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = super.onCreateView(inflater, container, savedInstanceState);

        Util.setupAd(this, view);

        // log that the standard map just loaded
        AnalyticsManager.getInstance().logEvent("Map_Loaded", (Bundle) null);

		return view;
	}

}
