package com.sybemex.forecastsdk.ui.forecast;

import androidx.fragment.app.Fragment;

/**
 * Shows an alert's details.
 * Written by the app core only as far as the build of BSForecastFragment (which Util needs) requires; the forecast page's issue completes it.
 */
public class AlertDisplayFragment extends Fragment {
}
