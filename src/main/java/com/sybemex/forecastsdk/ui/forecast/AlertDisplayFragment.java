/*
 * Lists the alerts of BSFavLocManager's visible location, one row per alert type, with a Close
 * button that pops the back stack.
 */
package com.sybemex.forecastsdk.ui.forecast;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.bradanor.velocityweather.Core.Models.NWS.Alert;
import com.sybemex.forecastsdk.R;
import com.sybemex.forecastsdk.controllers.BSFavLocManager;
import com.sybemex.forecastsdk.models.BSLocationModel;

import java.util.List;

/**
 * The alerts in force at the visible location (the page whose alert banner was tapped), over the
 * forecast pages; Close goes back to them.
 */
public class AlertDisplayFragment extends Fragment {

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_alertdisplay, container, false);
        TextView title = view.findViewById(R.id.tv_alertDisplayTitle);
        LinearLayout list = view.findViewById(R.id.ll_alertDisplayList);

        // The location is read once, when the view is created; the list does not follow later
        // changes.
        BSLocationModel location = BSFavLocManager.getInstance().getVisibleLocation();
        // A null location, or a null or empty alert list, gives the empty message.
        List<Alert> alerts = location == null ? null : location.getAlerts();
        // Without a visible location the title reads "---".
        title.setText("Alerts for " + (location == null ? "---" : location.getNickName()));
        if (alerts == null || alerts.isEmpty()) {
            TextView none = new TextView(getContext());
            none.setText("No alerts in force.");
            list.addView(none);
        } else {
            for (Alert alert : alerts) {
                TextView row = (TextView) inflater.inflate(R.layout.rowview_alert, list, false);
                // Only the alert's type is shown.
                row.setText(alert.type);
                list.addView(row);
            }
        }
        view.findViewById(R.id.btn_alertDisplayClose).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Close pops the latest entry of the parent fragment manager's back stack.
                getParentFragmentManager().popBackStack();
            }
        });
        return view;
    }
}
