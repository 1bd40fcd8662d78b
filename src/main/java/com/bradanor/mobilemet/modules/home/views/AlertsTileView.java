/*
 * Alerts tile: each time it resumes it asks the forecast singleton for alerts and writes a summary
 * into the tile's text view. Tapping the tile asks the tab controller for the inbox tab.
 */
package com.bradanor.mobilemet.modules.home.views;

import android.view.View;
import android.widget.TextView;

import com.bradanor.mobilemet.R;
import com.bradanor.mobilemet.modules.application.SybeMexApplication;
import com.bradanor.mobilemet.modules.application.controllers.TabController;
import com.sybemex.forecastsdk.controllers.BaronForecast;
import com.sybemex.forecastsdk.interfaces.PostCompletionHandler;

import org.json.JSONArray;
import org.json.JSONObject;

/** Alerts tile: the number of alert notices and the newest one's headline; opens the inbox. */
public class AlertsTileView extends BaseTileView {

    @Override
    protected int getLayoutId() {
        return R.layout.tablet_alerts_tile;
    }

    @Override
    public void onResume() {
        super.onResume();
        // Captured as final so the asynchronous callbacks can write into this tile's view.
        final View view = getView();
        BaronForecast.getInstance().retrieveAlerts(new PostCompletionHandler() {
            @Override
            public void onSuccess(JSONObject response) {
                JSONArray notices = response.optJSONArray("notices");
                // A response without a notices array counts as zero alerts.
                int count = notices == null ? 0 : notices.length();
                // Three notices give "3 alerts" and one gives "1 alert". When there is at least
                // one, the first notice's headline goes on a second line, or its type when it has
                // no headline.
                String text = count == 0 ? "No alerts." : count + (count == 1 ? " alert" : " alerts");
                if (count > 0) {
                    JSONObject notice = notices.optJSONObject(0);
                    text += "\n" + notice.optString("headline", notice.optString("type"));
                }
                ((TextView) view.findViewById(R.id.alerts_text)).setText(text);
            }

            @Override
            public void onFailure(Throwable exception) {
                ((TextView) view.findViewById(R.id.alerts_text)).setText("Alerts could not be loaded.");
            }
        });
    }

    @Override
    protected void tileWasTapped() {
        SybeMexApplication.getInstance().tabController.requestTab(TabController.TabType.INBOX);
    }

    @Override
    protected boolean allowsTap() {
        // Returning true makes BaseTileView attach the click listener that calls tileWasTapped.
        return true;
    }
}
