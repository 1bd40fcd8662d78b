package com.sybemex.forecastsdk.ui.forecast;

import android.os.Bundle;

import androidx.fragment.app.Fragment;

import com.sybemex.forecastsdk.interfaces.BSLocationDelegate;
import com.sybemex.forecastsdk.models.BSAdInfo;
import com.sybemex.forecastsdk.models.BSLocationModel;

import java.util.ArrayList;

/**
 * The forecast page of one location.
 * Written by the app core only as far as the build of BSForecastFragment (which Util needs) requires; the forecast page's issue completes it.
 */
public class BSForecastLocationFragment extends Fragment {

    private ArrayList<BSAdInfo> adUnits;
    private BSLocationDelegate delegate;
    private BSLocationModel location;

    public static BSForecastLocationFragment newInstance(String locationID, boolean isDeviceLocation) {
        BSForecastLocationFragment fragment = new BSForecastLocationFragment();
        Bundle args = new Bundle();
        args.putString("locationID", locationID);
        args.putBoolean("isDeviceLocation", isDeviceLocation);
        fragment.setArguments(args);
        return fragment;
    }

    public String getLocationID() {
        return getArguments().getString("locationID");
    }

    public boolean isDeviceLocation() {
        return getArguments().getBoolean("isDeviceLocation");
    }

    public void setAdUnits(ArrayList<BSAdInfo> adUnits) {
        this.adUnits = adUnits;
    }

    public void setDelegate(BSLocationDelegate delegate) {
        this.delegate = delegate;
    }

    public void setLocation(BSLocationModel location) {
        this.location = location;
    }

    public void updateMetrics() {
    }
}
