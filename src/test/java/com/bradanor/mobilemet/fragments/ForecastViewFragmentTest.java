/*
 * Hosts the forecast SDK's fragments in a bare AppCompatActivity and checks what they render from
 * the StubServer that startUi starts. setUp adds Huntsville as a favourite location before any
 * fragment is shown. The FORECAST pager then shows a page for Huntsville with its temperature, ad
 * and radar button. The INBOX fragment lists Huntsville's notices once a subscription exists.
 */
package com.bradanor.mobilemet.fragments;

import static com.sybemex.forecastsdk.controllers.SdkTestSupport.await;
import static org.junit.Assert.assertEquals;

import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;
import androidx.viewpager.widget.ViewPager;

import com.bradanor.mobilemet.modules.application.SybeMexApplication;
import com.bradanor.mobilemet.modules.application.controllers.TabController;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.maps.model.LatLng;
import com.sybemex.forecastsdk.R;
import com.sybemex.forecastsdk.controllers.BSFavLocManager;
import com.sybemex.forecastsdk.controllers.BaronForecast;
import com.sybemex.forecastsdk.controllers.SdkTestSupport;
import com.sybemex.forecastsdk.models.BSLocationModel;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

import stubserver.StubServer;

@RunWith(RobolectricTestRunner.class)
public class ForecastViewFragmentTest {

    private StubServer server;
    private AppCompatActivity activity;

    @Before
    public void setUp() throws Exception {
        server = SdkTestSupport.startUi();
        // The pager shows one page for this location, and the inbox test subscribes location 0,
        // this one.
        BSFavLocManager.getInstance().addLocation(new BSLocationModel(new LatLng(34.73, -86.59), "Huntsville", "US", "AL", "35801"));
        activity = Robolectric.buildActivity(AppCompatActivity.class).setup().get();
    }

    @After
    public void tearDown() {
        SdkTestSupport.stop(server);
    }

    private Fragment show(Fragment fragment) {
        Bundle args = new Bundle();
        // page_id 1 picks the page whose ad layout is checked: a BANNER at the top and nothing at
        // the bottom.
        args.putInt("page_id", 1);
        fragment.setArguments(args);
        activity.getSupportFragmentManager().beginTransaction().add(android.R.id.content, fragment).commitNow();
        return fragment;
    }

    private static String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    /** The FORECAST tab shows the pages with the page's ad; radar opens the map; units redraw. */
    @Test
    public void forecastTabShowsPagesAdsAndOpensMap() throws Exception {
        Fragment forecast = show(new ForecastViewFragment());
        ViewPager pager = forecast.getView().findViewById(R.id.forecast_viewpager);
        // The page is drawn only after the forecast arrives, so the wait covers both the page
        // count and the temperature, 54º in the units in force before the switch below.
        await(() -> pager.getChildCount() == 1 && text(pager.getChildAt(0), R.id.tv_currentbasicTemp).equals("54\u00ba"));
        View page = pager.getChildAt(0);
        AdView ad = (AdView) ((ViewGroup) page.findViewById(R.id.ll_adTop)).getChildAt(0);
        assertEquals(AdSize.BANNER, ad.getAdSize());
        assertEquals(0, ((ViewGroup) page.findViewById(R.id.ll_adBottom)).getChildCount());

        List<TabController.TabType> tabs = new ArrayList<>();
        // Tab requests are captured so the test can check that the radar button asks for the DATA
        // tab.
        SybeMexApplication.getInstance().tabController.setOnTabRequestHandler(new TabController.OnTabRequestHandler() {
            @Override public void onTabRequested(TabController.TabType type) { tabs.add(type); }
            @Override public void onPopupMessageRequested(int message) { }
        });
        page.findViewById(R.id.btn_radar).performClick();
        assertEquals("[DATA]", tabs.toString());

        // Changing units redraws the page already shown: 54 °F is (54 − 32) × 5/9 ≈ 12.2 °C, shown
        // as 12º.
        BaronForecast.getInstance().setUnits(BaronForecast.BSForecastUnits.Metric);
        await(() -> text(page, R.id.tv_currentbasicTemp).equals("12\u00ba"));
    }

    /** The INBOX tab lists the alert notices of the server. */
    @Test
    public void inboxTabListsNotices() throws Exception {
        // Subscribes location 0, Huntsville, to WIN after keys(true), so the inbox has one notice
        // to list.
        SdkTestSupport.keys(true);
        SdkTestSupport.subscribe(BSFavLocManager.getInstance().getLocations().get(0), "WIN");
        Fragment inbox = show(new AlertInboxFragment());
        await(() -> text(inbox.getView(), R.id.tv_noticesStatus).equals("1 alert"));
        ViewGroup notices = inbox.getView().findViewById(R.id.ll_notices);
        // Each notice row shows the headline and the location name on two lines.
        assertEquals("Wind Advisory for Huntsville\nHuntsville", ((TextView) notices.getChildAt(0)).getText().toString());
    }
}
