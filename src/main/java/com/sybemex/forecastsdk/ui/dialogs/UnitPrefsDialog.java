package com.sybemex.forecastsdk.ui.dialogs;

import androidx.fragment.app.DialogFragment;

/**
 * The units dialog.
 * Written by the app core only as far as the build of BSForecastFragment (which Util needs) requires; the forecast page's issue completes it.
 */
public class UnitPrefsDialog extends DialogFragment {
}
