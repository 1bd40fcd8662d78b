/*
 * Hosts BSForecastFragment in an AppCompatActivity with saved places and device loaded against the
 * stub server. It reads each pager page through the adapter's cached fragments. It checks the
 * text, alerts and ad views of the pages, the units dialog, sharing and the radar button. It also
 * checks a forecast row's time zone and missing night, changes made from the locations screen, and
 * the alerts inbox. Weather arrives asynchronously, so each test awaits the page texts it reads.
 */
package com.sybemex.forecastsdk.ui.forecast;

import static com.sybemex.forecastsdk.controllers.SdkTestSupport.await;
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

import com.bradanor.velocityweather.Core.DataValue;
import com.bradanor.velocityweather.Core.Models.Forecasts.DailyForecast;
import com.bradanor.velocityweather.Core.Units;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.maps.model.LatLng;
import com.sybemex.forecastsdk.R;
import com.sybemex.forecastsdk.controllers.BSFavLocManager;
import com.sybemex.forecastsdk.controllers.BaronForecast;
import com.sybemex.forecastsdk.controllers.GPSManager;
import com.sybemex.forecastsdk.controllers.SdkTestSupport;
import com.sybemex.forecastsdk.models.BSAdInfo;
import com.sybemex.forecastsdk.models.BSLocationModel;

import android.widget.EditText;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.view.menu.MenuBuilder;
import androidx.appcompat.widget.SwitchCompat;

import com.sybemex.forecastsdk.ui.baronalerts.BSAlertsInboxActivity;
import com.sybemex.forecastsdk.ui.locations.BSLocationsActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;


import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.TimeZone;

import stubserver.StubServer;

@RunWith(RobolectricTestRunner.class)
public class ForecastScreenTest {

    private StubServer server;
    private AppCompatActivity activity;
    private BSForecastFragment fragment;
    /**
     * Built fresh in setUp, so each test adds its own instances and can compare by identity.
     */
    private BSLocationModel huntsville;
    private BSLocationModel denver;

    @Before
    public void setUp() throws Exception {
        // Unlike start(), also loads saved places and the device manager, which the fragment
        // needs.
        server = SdkTestSupport.startUi();
        huntsville = new BSLocationModel(new LatLng(34.73, -86.59), "Huntsville", "US", "AL", "35801");
        denver = new BSLocationModel(new LatLng(39.74, -104.99), "Denver", "US", "CO", "80202");
    }

    @After
    public void tearDown() {
        SdkTestSupport.stop(server);
    }

    private void show(BSForecastFragment f) {
        fragment = f;
        activity = Robolectric.buildActivity(AppCompatActivity.class).setup().get();
        // commitNow adds the fragment at once, so its view exists when show returns.
        activity.getSupportFragmentManager().beginTransaction().add(android.R.id.content, f).commitNow();
    }

    private ViewPager pager() {
        return fragment.getView().findViewById(R.id.forecast_viewpager);
    }

    /**
     * The view of the fragment the adapter cached for position i; awaits first check it for null
     * because pages are built asynchronously.
     */
    private View page(int i) {
        return ((BSForecastFragment.ForecastPagerAdapter) pager().getAdapter()).getCachedFragmentByPosition(i).getView();
    }

    private static String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    /** One page per location (device first) with header, current conditions, forecast, alert, ads. */
    @Test
    public void pagesShowEachLocationsWeather() throws Exception {
        show(BSForecastFragment.newInstance());
        // With no places yet, the empty message is shown.
        assertEquals(View.VISIBLE, fragment.getView().findViewById(R.id.tv_noLocationsMsg).getVisibility());

        Location fix = new Location("gps");
        fix.setLatitude(51.5);
        fix.setLongitude(-0.12);
        // A London fix creates the device page that comes first.
        GPSManager.getInstance().onLocationChanged(fix);
        BSFavLocManager.getInstance().addLocation(huntsville);
        BSFavLocManager.getInstance().addLocation(denver);
        // Detaching and reattaching rebuilds the fragment's view, so the pager is made again with
        // the device page and the two saved places.
        fragment.getParentFragmentManager().beginTransaction().detach(fragment).commitNow();
        fragment.getParentFragmentManager().beginTransaction().attach(fragment).commitNow();
        // Waits until Huntsville's weather and three forecast rows are drawn and the device page
        // carries the geocoded name.
        await(() -> page(1) != null && text(page(1), R.id.tv_currentbasicTemp).equals("54\u00ba")
                && ((ViewGroup) page(1).findViewById(R.id.lv_forecast)).getChildCount() == 3
                && page(0) != null && text(page(0), R.id.tv_locActualName).equals("London"));

        assertEquals(3, pager().getAdapter().getCount());
        // The device page's title is the fixed label, not the geocoded name.
        assertEquals("Current Location", text(page(0), R.id.tv_locNickName));
        View hsv = page(1);
        assertEquals("Huntsville", text(hsv, R.id.tv_locNickName));
        // 54º is the rounded Fahrenheit form of 12 °C: 12 × 9/5 + 32 = 53.6.
        assertEquals("FEELS LIKE: 54\u00ba", text(hsv, R.id.tv_currentbasicFeelsLike));
        assertEquals("Partly Cloudy", text(hsv, R.id.tv_currentbasicCondition));
        assertEquals("WIND: 15mph from 200\u00ba", text(hsv, R.id.tv_advWind));
        // Cloud cover is drawn as a pie, so the check reads its content description.
        assertEquals("CLOUDS: 25%", hsv.findViewById(R.id.view_currentpie).getContentDescription());
        assertEquals("Wind Advisory", text(hsv, R.id.tv_alertName));
        View today = ((ViewGroup) hsv.findViewById(R.id.lv_forecast)).getChildAt(0);
        assertEquals("Today", text(today, R.id.tv_TitleDay));
        // 16 °C × 9/5 + 32 = 60.8, shown rounded as 61º.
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
        // Selecting Denver from outside the pager scrolls to its page, index 2 after the device
        // page and Huntsville.
        BSFavLocManager.getInstance().selectLocation(denver, false);
        assertEquals(2, pager().getCurrentItem());
    }

    /**
     * Adds Huntsville before showing, then waits for its page at index: 0 with no device fix, 1
     * when a fix has put the device page first.
     */
    private void showHuntsville(int index) throws Exception {
        BSFavLocManager.getInstance().addLocation(huntsville);
        show(BSForecastFragment.newInstance());
        await(() -> page(index) != null && text(page(index), R.id.tv_currentbasicTemp).equals("54\u00ba")
                && ((ViewGroup) page(index).findViewById(R.id.lv_forecast)).getChildCount() == 3);
    }

    /** The units item opens the dialog; metric redraws every value in metric units. */
    @Test
    public void unitsDialogRedrawsValues() throws Exception {
        showHuntsville(0);
        // Opens the units dialog from the options menu; item 1 in its list selects Metric.
        shadowOf(activity).clickMenuItem(R.id.action_units);
        await(() -> ShadowDialog.getLatestDialog() != null);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getListView().performItemClick(null, 1, 1);
        await(() -> text(page(0), R.id.tv_currentbasicTemp).equals("12\u00ba"));
        assertEquals(BaronForecast.BSForecastUnits.Metric, BaronForecast.getInstance().getUnits());
        assertEquals("FEELS LIKE: 12\u00ba", text(page(0), R.id.tv_currentbasicFeelsLike));
        // 15 mph × 1.609 ≈ 24.1, shown as 24km/h.
        assertEquals("WIND: 24km/h from 200\u00ba", text(page(0), R.id.tv_advWind));
        View today = ((ViewGroup) page(0).findViewById(R.id.lv_forecast)).getChildAt(0);
        assertEquals("16\u00ba", text(today, R.id.tv_forecastHigh));
        // The low is 3 °C, the same value shared below as 37 °F (3 × 9/5 + 32 = 37.4).
        assertEquals("3\u00ba", text(today, R.id.tv_forecastLow));
    }

    /** Share sends the visible location's forecast; the radar button reaches the delegate. */
    @Test
    public void shareAndRadarButton() throws Exception {
        final int[] radar = {0};
        BSForecastFragment f = BSForecastFragment.newInstance();
        // The radar button calls this delegate, which here only counts taps.
        f.setDelegate(() -> radar[0]++);
        // Units set before the fragment's view is made replace the default ad units, so the first
        // ad shows the host's unit.
        f.setAdUnits(new ArrayList<>(Collections.singletonList(new BSAdInfo("host-unit", "square"))));
        BSFavLocManager.getInstance().addLocation(huntsville);
        show(f);
        await(() -> page(0) != null && text(page(0), R.id.tv_currentbasicCondition).equals("Partly Cloudy")
                && ((ViewGroup) page(0).findViewById(R.id.lv_forecast)).getChildCount() == 3);
        assertEquals("the host's ad units, set before the view", "host-unit",
                ((AdView) ((ViewGroup) page(0).findViewById(R.id.ll_adTop)).getChildAt(0)).getAdUnitId());
        page(0).findViewById(R.id.btn_radar).performClick();
        assertEquals(1, radar[0]);

        shadowOf(activity).clickMenuItem(R.id.action_share);
        // Share starts a chooser that wraps the ACTION_SEND intent, which holds the text.
        Intent chooser = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        // The text takes the visible location's name, now, today and tonight lines in Fahrenheit
        // under the default Imperial setting.
        assertEquals("Weather for Huntsville\nNow: 54\u00b0F, Partly Cloudy\nToday: 61\u00b0F, Partly Cloudy"
                + "\nTonight: 37\u00b0F, Clear", send.getStringExtra(Intent.EXTRA_TEXT));
    }

    /** A row's header is in the zone it is given, here the device's after it changed; a day may lack its night. */
    @Test
    public void forecastRowFollowsZoneAndMissingNight() {
        // Saved and restored in finally, so a failure still leaves the device zone for later
        // tests.
        TimeZone device = TimeZone.getDefault();
        try {
            TimeZone.setDefault(TimeZone.getTimeZone("UTC"));
            // The view is built while UTC is the default; the row must still follow the zone
            // passed to getView, here the Chicago default set next.
            ForecastView view = new ForecastView(Robolectric.buildActivity(AppCompatActivity.class).setup().get(), null);
            TimeZone.setDefault(TimeZone.getTimeZone("America/Chicago"));
            DailyForecast day = new DailyForecast();
            day.daytimeForecast = new DailyForecast.Forecast();
            // 02:00 UTC falls at 20:00 of the previous day in Chicago standard time (UTC−6), so
            // the header shows the earlier day and date; a header taken in UTC would show the
            // next.
            day.daytimeForecast.validBegin = new Date(1704160800000L); // 2024-01-02 02:00 UTC
            // Only the daytime part is filled and nighttimeForecast stays null, so the details
            // line has just the day part.
            day.daytimeForecast.weatherCodeValue = "clear";
            day.daytimeForecast.weatherCodeText = "Clear";
            day.daytimeForecast.temperature = new DataValue(50, Units.Fahrenheit);
            View row = view.getView(day, TimeZone.getDefault());
            assertEquals("Monday", text(row, R.id.tv_ForecastTitle));
            assertEquals("01/01/2024", text(row, R.id.tv_ForecastDate));
            assertEquals("Day:  Clear", text(row, R.id.tv_forecastDetails));
        } finally {
            TimeZone.setDefault(device);
        }
    }

    /** The locations screen adds a place found by name, deletes it (alerts on), switches the device off. */
    @Test
    public void locationsScreenChangesThePages() throws Exception {
        // Turns alerts on first, so delete runs with alerts active.
        SdkTestSupport.keys(true);
        Location fix = new Location("gps");
        fix.setLatitude(51.5);
        fix.setLongitude(-0.12);
        // A device fix puts the device page first, so Huntsville is at index 1 and the pager has
        // two pages.
        GPSManager.getInstance().onLocationChanged(fix);
        showHuntsville(1);
        assertEquals(2, pager().getAdapter().getCount());
        shadowOf(activity).clickMenuItem(R.id.action_locations);
        Intent intent = shadowOf(activity).getNextStartedActivity();
        // Builds the locations screen from the intent the menu item started.
        BSLocationsActivity screen = Robolectric.buildActivity(BSLocationsActivity.class, intent).setup().get();
        SwitchCompat device = screen.findViewById(R.id.sw_deviceLocation);
        // The switch starts on because the device location is enabled and has a fix.
        assertTrue(device.isChecked());

        ((EditText) screen.findViewById(R.id.et_locationSearch)).setText("denv");
        screen.findViewById(R.id.btn_locationSearch).performClick();
        ViewGroup results = screen.findViewById(R.id.ll_searchResults);
        await(() -> results.getChildCount() == 1);
        assertEquals("Denver, CO US", ((TextView) results.getChildAt(0)).getText().toString());
        // Tapping the result adds Denver as the second saved place; it is read back at once,
        // before its weather or uuid arrive.
        results.getChildAt(0).performClick();
        BSLocationModel added = BSFavLocManager.getInstance().getLocations().get(1);
        // Waits for the third page with Denver's weather and for the added place's uuid to take
        // the "loc" prefix.
        await(() -> pager().getAdapter().getCount() == 3 && page(2) != null
                && text(page(2), R.id.tv_currentbasicCondition).equals("Light Snow") && added.getUuid().startsWith("loc"));
        assertEquals("Denver", added.getNickName());

        ViewGroup saved = screen.findViewById(R.id.ll_savedLocations);
        assertEquals(2, saved.getChildCount());
        // Deletes the second saved row, Denver, so the list drops to Huntsville alone.
        saved.getChildAt(1).findViewById(R.id.btn_locationDelete).performClick();
        assertEquals(1, saved.getChildCount());
        device.setChecked(false);
        // Runs the main looper so the pager redraws after the switch before the page count is
        // read.
        shadowOf(android.os.Looper.getMainLooper()).idle();
        assertEquals(1, pager().getAdapter().getCount());
        assertEquals("Huntsville", text(page(0), R.id.tv_locNickName));
        device.setChecked(true);
        // Switching back on restores the device page at index 0.
        await(() -> pager().getAdapter().getCount() == 2 && page(0) != null
                && text(page(0), R.id.tv_locNickName).equals("Current Location"));
    }

    /** The inbox (alerts on) lists the server's notices; an alert tap shows it over the pages. */
    @Test
    public void inboxListsNoticesAndAlertTapShowsAlert() throws Exception {
        // Registers with alerts on; the inbox item and the server's notices depend on it.
        SdkTestSupport.keys(true);
        showHuntsville(0);
        await(() -> text(page(0), R.id.tv_alertName).equals("Wind Advisory"));
        MenuBuilder menu = new MenuBuilder(activity);
        fragment.onPrepareOptionsMenu(menu);
        // Preparing a fresh menu shows the inbox item while alerts are active.
        assertTrue(menu.findItem(R.id.action_inbox).isVisible());

        shadowOf(activity).clickMenuItem(R.id.action_inbox);
        Intent intent = shadowOf(activity).getNextStartedActivity();
        BSAlertsInboxActivity inbox = Robolectric.buildActivity(BSAlertsInboxActivity.class, intent).setup().get();
        // Before any subscription the server returns no notices, so the inbox shows the empty
        // status.
        await(() -> text(inbox.getWindow().getDecorView(), R.id.tv_noticesStatus).equals("No alerts."));

        SdkTestSupport.subscribe(BSFavLocManager.getInstance().getLocations().get(0), "WIN");
        // Reloads the inbox list after subscribing Huntsville to "WIN"; one notice must then
        // appear.
        BSAlertsInboxActivity.loadNotices(inbox.findViewById(R.id.ll_inbox));
        ViewGroup notices = inbox.findViewById(R.id.ll_notices);
        await(() -> notices.getChildCount() == 1);
        assertEquals("Wind Advisory for Huntsville\nHuntsville", ((TextView) notices.getChildAt(0)).getText().toString());

        page(0).findViewById(R.id.ll_alertLayout).performClick();
        // Runs the main looper so the alert display is shown before its views are read.
        shadowOf(android.os.Looper.getMainLooper()).idle();
        View shown = fragment.getView().findViewById(R.id.alertContainer);
        assertEquals("Alerts for Huntsville", text(shown, R.id.tv_alertDisplayTitle));
        assertEquals("Wind Advisory", ((TextView) ((ViewGroup) shown.findViewById(R.id.ll_alertDisplayList)).getChildAt(0)).getText().toString());
    }
}
