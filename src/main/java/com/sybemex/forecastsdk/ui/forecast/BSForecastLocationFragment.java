/*
 * Builds one forecast page for a location passed in through setLocation. The uuid and device flag
 * are kept in the fragment arguments, so getLocationID and isDeviceLocation answer even before a
 * location is set. onCreateView wires the views, registers the weather listener on the location,
 * draws whatever data the location already holds and asks it to refresh. After that, each listener
 * callback redraws only its own part. onDestroyView unregisters the listener and clears the view
 * fields, and the show methods test those fields, so late callbacks do nothing. setLocation must
 * run before onCreateView, or the page never subscribes.
 */
package com.sybemex.forecastsdk.ui.forecast;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import androidx.fragment.app.Fragment;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;
import com.sybemex.forecastsdk.R;
import com.sybemex.forecastsdk.controllers.BSFavLocManager;
import com.sybemex.forecastsdk.interfaces.BSLocationDelegate;
import com.sybemex.forecastsdk.models.BSAdInfo;
import com.sybemex.forecastsdk.models.BSLocationModel;
import com.sybemex.forecastsdk.models.BSWeatherLocationModelListener;

import java.util.ArrayList;
import java.util.List;
import java.util.TimeZone;

/**
 * One page of the forecast screen: the location header, the current conditions with the alert
 * banner, the radar button, the daily forecast and the page's ads. The page redraws whenever its
 * location's weather updates.
 */
public class BSForecastLocationFragment extends Fragment {

    private static final String ARG_UUID = "location_uuid";
    private static final String ARG_DEVICE = "is_device";

    private BSLocationModel location;
    private BSLocationDelegate delegate;
    private List<BSAdInfo> adUnits = new ArrayList<>();

    private CurrentLocationView locationView;
    private CurrentDataView currentDataView;
    private ForecastView forecastView;
    private LinearLayout adTop;
    private LinearLayout adBottom;

    /**
     * Each callback redraws only the part whose data changed. Callbacks can arrive while the page
     * has no view, which is why the show methods test the view fields first.
     */
    private final BSWeatherLocationModelListener weatherListener = new BSWeatherLocationModelListener() {
        @Override
        public void didUpdateCurrentConditions() {
            showCurrent();
        }

        @Override
        public void didUpdateSunEvents() {
            showSun();
        }

        @Override
        public void didUpdateAlerts() {
            showAlerts();
        }

        @Override
        public void didUpdateDailyForecast() {
            showForecast();
        }
    };

    /**
     * The id and device flag go into the arguments Bundle, which the fragment manager keeps when
     * it re-creates the fragment; the location and delegate fields are not kept that way.
     */
    public static BSForecastLocationFragment newInstance(String uuid, boolean isDevice) {
        BSForecastLocationFragment fragment = new BSForecastLocationFragment();
        Bundle args = new Bundle();
        args.putString(ARG_UUID, uuid);
        args.putBoolean(ARG_DEVICE, isDevice);
        fragment.setArguments(args);
        return fragment;
    }

    /** The id its location has now (an install on the alerts server gives it a new one). */
    public String getLocationID() {
        // Falls back to the argument id while no location is set, so an id is available before
        // setLocation.
        return location != null ? location.getUuid() : getArguments().getString(ARG_UUID);
    }

    public boolean isDeviceLocation() {
        return getArguments().getBoolean(ARG_DEVICE);
    }

    public void setLocation(BSLocationModel location) {
        this.location = location;
    }

    public void setDelegate(BSLocationDelegate delegate) {
        this.delegate = delegate;
    }

    /** The page's ad units; a null list shows no ads. */
    public void setAdUnits(ArrayList<BSAdInfo> adUnits) {
        // A null list becomes an empty one so showAds can loop without a null check. Ads are
        // redrawn here only when the view exists; otherwise onCreateView shows them.
        this.adUnits = adUnits == null ? new ArrayList<BSAdInfo>() : adUnits;
        if (adTop != null) {
            showAds();
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_bsforecastlocation, container, false);
        locationView = view.findViewById(R.id.view_currentlocation);
        currentDataView = view.findViewById(R.id.view_currentdata);
        forecastView = view.findViewById(R.id.view_forecastdata);
        adTop = view.findViewById(R.id.ll_adTop);
        adBottom = view.findViewById(R.id.ll_adBottom);

        // Tapping the alert banner selects this page's location, passing true as the second
        // argument; the locations screen passes false.
        currentDataView.setOnAlertClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                BSFavLocManager.getInstance().selectLocation(location, true);
            }
        });
        view.findViewById(R.id.btn_radar).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (delegate != null) {
                    delegate.radarViewMapButtonPressed();
                }
            }
        });

        locationView.updateData(location);
        // Draws the data the location already holds, then asks it to refresh with false; the
        // refreshed values come back through weatherListener.
        if (location != null) {
            location.addWeatherListener(weatherListener);
            showCurrent();
            showSun();
            showAlerts();
            showForecast();
            location.refreshWeatherData(false);
        }
        showAds();
        return view;
    }

    @Override
    public void onDestroyView() {
        // Removing the listener stops the location from calling into a page without views. Nulling
        // currentDataView, forecastView and the ad layouts turns later show calls, updateMetrics
        // and setAdUnits into no-ops until the next onCreateView.
        super.onDestroyView();
        if (location != null) {
            location.removeWeatherListener(weatherListener);
        }
        currentDataView = null;
        forecastView = null;
        adTop = null;
        adBottom = null;
    }

    /** Redraws every value in the units BaronForecast is set to now. */
    public void updateMetrics() {
        // While the page has no view, a unit change is skipped here; the next onCreateView draws
        // the values in the new units.
        if (currentDataView != null) {
            currentDataView.updateMetrics();
            showForecast();
        }
    }

    private void showCurrent() {
        // showCurrent, showSun and showAlerts are called only from weatherListener and from the
        // location branch of onCreateView, so location is set whenever they run.
        if (currentDataView != null) {
            locationView.updateData(location);
            currentDataView.updateCurrentData(location.getCondition());
        }
    }

    private void showSun() {
        if (currentDataView != null) {
            // Sunrise and sunset are formatted in the device's default time zone.
            currentDataView.updateSunEventsData(location.getSunEvents(), TimeZone.getDefault());
        }
    }

    private void showAlerts() {
        if (currentDataView != null) {
            currentDataView.updateAlertsData(location.getAlerts());
        }
    }

    private void showForecast() {
        // updateMetrics reaches this method without checking location, hence the null tests here;
        // nothing is drawn until daily forecasts exist.
        if (forecastView != null && location != null && location.getDailyForecasts() != null) {
            forecastView.updateData(location.getDailyForecasts(), TimeZone.getDefault());
        }
    }

    /** The first ad unit above the forecast, the others below it. */
    private void showAds() {
        // Clearing both rows first makes a second call from setAdUnits replace the ads rather than
        // add to them.
        adTop.removeAllViews();
        adBottom.removeAllViews();
        for (int i = 0; i < adUnits.size(); i++) {
            BSAdInfo info = adUnits.get(i);
            AdView adView = new AdView(getContext());
            // Any type other than "banner" gets the medium rectangle size.
            adView.setAdSize("banner".equals(info.getType()) ? AdSize.BANNER : AdSize.MEDIUM_RECTANGLE);
            adView.setAdUnitId(info.getAdNetworkKey());
            (i == 0 ? adTop : adBottom).addView(adView);
            adView.loadAd(new AdRequest.Builder().build());
        }
    }
}
