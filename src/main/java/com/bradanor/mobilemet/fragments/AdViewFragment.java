/*
 * Shows one AdMob banner inside an inflated frame, using the ad unit id and banner flag that
 * newInstance stores in the fragment arguments. onCreate reads those arguments, so the fragment
 * must be built through newInstance. onCreateView builds and loads the ad only the first time,
 * then reuses the same AdView whenever the view is created again. onDestroyView detaches the
 * container and ad from their parents so the ad can be re-added later. onDestroy destroys the ad,
 * and onPause and onResume forward the lifecycle to it.
 */
package com.bradanor.mobilemet.fragments;

import android.app.Activity;
import android.content.res.Resources;
import android.location.Location;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.RelativeLayout;

import androidx.fragment.app.Fragment;

import com.bradanor.mobilemet.R;
import com.bradanor.mobilemet.Util;
import com.bradanor.velocityweather.Utilities.LocationManager;
import com.google.ads.mediation.admob.AdMobAdapter;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.mediation.admob.AdMobExtras;
import com.google.android.gms.maps.model.LatLng;
import com.stepleaderdigital.reveal.Reveal;

import java.util.List;

public class AdViewFragment extends Fragment {

	private FrameLayout container = null;
	private String adUnit = null;
    private boolean forceBannerSize = false;
	private AdView adView = null;

	/**
	 * The keys "unit" and "forceBannerSize" must match the ones onCreate reads back.
	 */
	public static AdViewFragment newInstance(String adUnit, boolean forceBannerSize) {
		
		// make new fragment, pass it the ad unit id
		AdViewFragment fragment = new AdViewFragment();
		Bundle args = new Bundle();
		args.putString("unit", adUnit);
        args.putBoolean("forceBannerSize", forceBannerSize);
		fragment.setArguments(args);
		return fragment;
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		// get ad unit id
		Bundle args = getArguments();
		this.adUnit = args.getString("unit");
        this.forceBannerSize = args.getBoolean("forceBannerSize");
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup parent, Bundle bundle) {

		// only do this once
		if (this.container == null) {

			// make a frame layout, inflate some stuff
			this.container = (FrameLayout)inflater.inflate(R.layout.view_frame, parent, false);
			// These params replace the inflated ones: full width, with height wrapping the ad.
			this.container.setLayoutParams(new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT));
		}

		// only do this once per creation
		if (this.adView == null) {
			
			// get context
			Activity activity = getActivity();

			// get an ad size
			AdSize adSize;
            // Size is chosen in order: the force flag wins, then the tablet resource, then the
            // leaderboard resource. For example, tablet_mode true with adsize_leaderboard false
            // gives FULL_BANNER, and a phone always gets BANNER.
            if (forceBannerSize) {
                adSize = AdSize.BANNER;
            } else {
                Resources r = getResources();
                if (r.getBoolean(R.bool.tablet_mode)) {
                    if (r.getBoolean(R.bool.adsize_leaderboard)) {
                        adSize = AdSize.LEADERBOARD;
                    } else {
                        adSize = AdSize.FULL_BANNER;
                    }
                } else {
                    adSize = AdSize.BANNER;
                }
            }

			// make and setup the ad view
			AdView ad = new AdView(activity);
			ad.setAdSize(adSize);
			ad.setAdUnitId(adUnit);
			// Width fills the frame, but height is fixed to the chosen size's pixel height for
			// this activity's screen density.
			ad.setLayoutParams(new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, adSize.getHeightInPixels(activity)));

            Bundle extras = new Bundle();
            // The extra "rdp"=1 is attached to every request through the AdMob adapter, whatever
            // the Reveal setup is.
            extras.putInt("rdp", 1);

            AdRequest.Builder builder = new AdRequest.Builder()
                    .addNetworkExtrasBundle(AdMobAdapter.class, extras);

            String revealApiKey = activity.getString(R.string.revealApiKey);
            // Audience and location extras are added only when the revealApiKey string resource is
            // non-empty. Personas are sent comma-joined, so ["a","b"] becomes "a,b".
            if (revealApiKey != null && revealApiKey.length() > 0) {
                List<String> personas = Reveal.getInstance().getPersonas();
                Bundle audience = new Bundle();
                audience.putString("reveal", TextUtils.join(",", personas));
                builder.addNetworkExtras(new AdMobExtras(audience));

                LatLng lastKnownLocation = LocationManager.getInstance().getLastKnownLocation(activity);
                if (lastKnownLocation != null) {
                    double latitude = lastKnownLocation.latitude;
                    double longitude = lastKnownLocation.longitude;

                    // The last known position is sent only as a coarse location, with its accuracy
                    // set to 1000 metres.
                    Location location = new Location("");
                    location.setLatitude(latitude);
                    location.setLongitude(longitude);
                    location.setAccuracy(1000.0f);

                    builder.setLocation(location);
                }
            }

			// Requests from the emulator and the listed device ids are marked as test requests.
			AdRequest request = builder
					.addTestDevice("TEST_EMULATOR")
					.addTestDevice("5D7BE534B4C117E1D0F292BD81420B75")
					.addTestDevice("1003CD5BCAA149A8B454DEADCB8EADAB")
					.addTestDevice("DF01745A841758BAF8D404CF7543F062")
					.build();
			ad.loadAd(request);
			
			//make a note of the final ad view
			this.adView = ad;
		}

		// put the ad in a frame provided by the container
		this.container.addView(this.adView);
		return this.container;
	}
	
	@Override
	public void onDestroy() {
		super.onDestroy();

		// destroy the ad view
		if (this.adView != null) {
			// The ad is released here, not in onDestroyView, because it has to survive view
			// recreation.
			this.adView.destroy();
		}

		// get rid of ad view, container
		this.adView = null;
		this.container = null;
	}
	
	@Override
	public void onDestroyView() {
		super.onDestroyView();
		
		// remove child views
		Util.yankFromParent(this.container);
		// Both views are detached so that the next onCreateView can add the kept AdView to a
		// freshly inflated container.
		Util.yankFromParent(this.adView);
		
		// get rid of container
		this.container = null;
	}
	
	@Override
	public void onPause() {
		super.onPause();

		// pause ad view
		if (this.adView != null) {
			this.adView.pause();
		}
	}
	
	@Override
	public void onResume() {
		super.onResume();

		// resume ad view
		if (this.adView != null) {
			this.adView.resume();
		}
	}
}
