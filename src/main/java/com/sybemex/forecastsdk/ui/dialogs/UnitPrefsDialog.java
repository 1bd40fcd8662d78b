/*
 * Dialog that offers imperial or metric units and applies the choice to BaronForecast the moment
 * one is tapped.
 */
package com.sybemex.forecastsdk.ui.dialogs;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;

import com.sybemex.forecastsdk.controllers.BaronForecast;

/** Lets the user pick imperial or metric units; the choice goes to BaronForecast at once. */
public class UnitPrefsDialog extends DialogFragment {

    /**
     * Kept in the same order as the dialog's labels, because the tapped index picks the unit here.
     */
    private static final BaronForecast.BSForecastUnits[] UNITS = {
            BaronForecast.BSForecastUnits.Imperial, BaronForecast.BSForecastUnits.Metric};

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // Metric preselects the second item; any other unit preselects Imperial.
        int checked = BaronForecast.getInstance().getUnits() == BaronForecast.BSForecastUnits.Metric ? 1 : 0;
        return new AlertDialog.Builder(requireContext())
                .setTitle("Units")
                .setSingleChoiceItems(new String[]{"Imperial (\u00baF, mph, in)", "Metric (\u00baC, km/h, hPa)"}, checked,
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // A tap applies the unit and closes the dialog with no confirm
                                // step, while Cancel changes nothing.
                                BaronForecast.getInstance().setUnits(UNITS[which]);
                                dismiss();
                            }
                        })
                .setNegativeButton("Cancel", null)
                .create();
    }
}
