package com.sybemex.forecastsdk.ui.locations;

import androidx.appcompat.app.AppCompatActivity;

/**
 * The saved locations screen.
 * Written by the app core only as far as the build of BSForecastFragment (which Util needs) requires; the forecast page's issue completes it.
 */
public class BSLocationsActivity extends AppCompatActivity {
}
