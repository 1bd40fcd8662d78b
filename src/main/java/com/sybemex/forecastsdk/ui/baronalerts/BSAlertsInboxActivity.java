/*
 * Shows the alert notices from BaronForecast.retrieveAlerts as a list of rows, with a status line
 * for the loading, empty and failed states.
 */
package com.sybemex.forecastsdk.ui.baronalerts;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.sybemex.forecastsdk.R;
import com.sybemex.forecastsdk.controllers.BaronForecast;
import com.sybemex.forecastsdk.interfaces.PostCompletionHandler;

import org.json.JSONArray;
import org.json.JSONObject;

/** The alerts inbox: the alert notices the alerts server holds for this device's locations. */
public class BSAlertsInboxActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_bsalertsinbox);
        setTitle("Alerts");
        // loadNotices is static and needs only a root that holds ll_notices and tv_noticesStatus,
        // so any view with that layout can be filled.
        loadNotices(findViewById(R.id.ll_inbox));
    }

    /**
     * Fetches the notices and lists them in the inbox layout (activity_bsalertsinbox) under root;
     * an empty inbox says so.
     */
    public static void loadNotices(final View root) {
        final LinearLayout list = root.findViewById(R.id.ll_notices);
        final TextView status = root.findViewById(R.id.tv_noticesStatus);
        // The status shows loading until the reply arrives; rows already shown stay until then.
        status.setText("Loading alerts...");
        BaronForecast.getInstance().retrieveAlerts(new PostCompletionHandler() {
            @Override
            public void onSuccess(JSONObject response) {
                JSONArray notices = response.optJSONArray("notices");
                // Old rows are removed before each result is shown, so reloading does not
                // duplicate them.
                list.removeAllViews();
                if (notices == null || notices.length() == 0) {
                    status.setText("No alerts.");
                    return;
                }
                // The status counts the notices, e.g. 1 gives "1 alert" and 3 gives "3 alerts".
                status.setText(notices.length() + (notices.length() == 1 ? " alert" : " alerts"));
                LayoutInflater inflater = LayoutInflater.from(root.getContext());
                for (int i = 0; i < notices.length(); i++) {
                    JSONObject notice = notices.optJSONObject(i);
                    TextView row = (TextView) inflater.inflate(R.layout.rowview_alert, list, false);
                    // Each row shows the headline, or the type when there is no headline, then the
                    // label on a second line.
                    row.setText(notice.optString("headline", notice.optString("type")) + "\n" + notice.optString("label"));
                    list.addView(row);
                }
            }

            @Override
            public void onFailure(Throwable exception) {
                // On failure only the status changes; any earlier rows remain.
                status.setText("Alerts could not be loaded.");
            }
        });
    }
}
