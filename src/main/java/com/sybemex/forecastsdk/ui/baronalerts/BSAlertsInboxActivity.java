package com.sybemex.forecastsdk.ui.baronalerts;

import androidx.appcompat.app.AppCompatActivity;

/**
 * The alerts inbox screen.
 * Written by the app core only as far as the build of BSForecastFragment (which Util needs) requires; the forecast page's issue completes it.
 */
public class BSAlertsInboxActivity extends AppCompatActivity {
}
