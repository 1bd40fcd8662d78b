package com.sybemex.forecastsdk.ui.forecast;

import static com.sybemex.forecastsdk.controllers.UiTestSupport.await;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.location.Location;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.viewpager.widget.ViewPager;

import com.google.android.gms.ads.AdView;
import com.google.android.gms.maps.model.LatLng;
import com.sybemex.forecastsdk.R;
import com.sybemex.forecastsdk.controllers.BSFavLocManager;
import com.sybemex.forecastsdk.controllers.BaronForecast;
import com.sybemex.forecastsdk.controllers.GPSManager;
import com.sybemex.forecastsdk.controllers.UiTestSupport;
import com.sybemex.forecastsdk.models.BSLocationModel;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import stubserver.StubServer;

@RunWith(RobolectricTestRunner.class)
public class ForecastScreenTest {

    private StubServer server;
    private AppCompatActivity activity;
    private BSForecastFragment fragment;
    private BSLocationModel huntsville;
    private BSLocationModel denver;

    @Before
    public void setUp() throws Exception {
        server = UiTestSupport.start();
        huntsville = new BSLocationModel(new LatLng(34.73, -86.59), "Huntsville", "US", "AL", "35801");
        denver = new BSLocationModel(new LatLng(39.74, -104.99), "Denver", "US", "CO", "80202");
    }

    @After
    public void tearDown() {
        UiTestSupport.stop(server);
    }

    private void show(BSForecastFragment f) {
        fragment = f;
        activity = Robolectric.buildActivity(AppCompatActivity.class).setup().get();
        activity.getSupportFragmentManager().beginTransaction().add(android.R.id.content, f).commitNow();
    }

    private ViewPager pager() {
        return fragment.getView().findViewById(R.id.forecast_viewpager);
    }

    private View page(int i) {
        return ((BSForecastFragment.ForecastPagerAdapter) pager().getAdapter()).getCachedFragmentByPosition(i).getView();
    }

    private static String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    /** Job: one page per location (device first) with header, current conditions, forecast, alert, ads. */
    @Test
    public void pagesShowEachLocationsWeather() throws Exception {
        show(BSForecastFragment.newInstance());
        assertEquals(View.VISIBLE, fragment.getView().findViewById(R.id.tv_noLocationsMsg).getVisibility());

        Location fix = new Location("gps");
        fix.setLatitude(51.5);
        fix.setLongitude(-0.12);
        GPSManager.getInstance().onLocationChanged(fix);
        BSFavLocManager.getInstance().addLocation(huntsville);
        BSFavLocManager.getInstance().addLocation(denver);
        fragment.getParentFragmentManager().beginTransaction().detach(fragment).commitNow();
        fragment.getParentFragmentManager().beginTransaction().attach(fragment).commitNow();
        await(() -> page(1) != null && text(page(1), R.id.tv_currentbasicTemp).equals("54\u00ba")
                && ((ViewGroup) page(1).findViewById(R.id.lv_forecast)).getChildCount() == 3
                && page(0) != null && text(page(0), R.id.tv_locActualName).equals("London"));

        assertEquals(3, pager().getAdapter().getCount());
        assertEquals("Current Location", text(page(0), R.id.tv_locNickName));
        View hsv = page(1);
        assertEquals("Huntsville", text(hsv, R.id.tv_locNickName));
        assertEquals("FEELS LIKE: 54\u00ba", text(hsv, R.id.tv_currentbasicFeelsLike));
        assertEquals("Partly Cloudy", text(hsv, R.id.tv_currentbasicCondition));
        assertEquals("WIND: 15mph from 200\u00ba", text(hsv, R.id.tv_advWind));
        assertEquals("CLOUDS: 25%", hsv.findViewById(R.id.view_currentpie).getContentDescription());
        assertEquals("Wind Advisory", text(hsv, R.id.tv_alertName));
        View today = ((ViewGroup) hsv.findViewById(R.id.lv_forecast)).getChildAt(0);
        assertEquals("Today", text(today, R.id.tv_TitleDay));
        assertEquals("61\u00ba", text(today, R.id.tv_forecastHigh));
        assertEquals("Tonight", text(today, R.id.tv_TitleNight));
        assertEquals("0%", text(today, R.id.tv_forecastPrecipNight));
        // The four default ad units: the first above the forecast, the others below.
        AdView ad = (AdView) ((ViewGroup) hsv.findViewById(R.id.ll_adTop)).getChildAt(0);
        assertEquals("ca-app-pub-3940256099942544/6300978111", ad.getAdUnitId());
        assertEquals(3, ((ViewGroup) hsv.findViewById(R.id.ll_adBottom)).getChildCount());

        // Swiping marks the visible location; selecting one elsewhere scrolls to its page.
        pager().setCurrentItem(1);
        assertSame(huntsville, BSFavLocManager.getInstance().getVisibleLocation());
        BSFavLocManager.getInstance().selectLocation(denver, false);
        assertEquals(2, pager().getCurrentItem());
    }
}
