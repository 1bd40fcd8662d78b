/*
 * Drives the widget setup screen end to end under Robolectric. Each test creates a widget in the
 * shadow AppWidgetManager and starts WidgetConfigActivity for it. The choose button opens
 * PlacesChooserActivity, whose result the test hands back with receiveResult. Pressing add then
 * triggers a broadcast, an activity result and a redraw of the widget views, which the test
 * checks. The widget fills asynchronously from the StubServer that setUp starts, so its views are
 * read only after await sees the temperature. The chosen place is kept as a placeID in the
 * widget's own preferences file, WeatherWidget_<id>.
 */
package com.bradanor.mobilemet.activities;

import static com.bradanor.mobilemet.views.weather.WidgetTestSupport.text;
import static com.sybemex.forecastsdk.controllers.SdkTestSupport.await;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.appwidget.AppWidgetManager;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;

import com.bradanor.mobilemet.R;
import com.bradanor.mobilemet.activities.places.PlacesChooserActivity;
import com.bradanor.mobilemet.modules.application.SybeMexApplication;
import com.bradanor.mobilemet.views.weather.WeatherWidget;
import com.bradanor.mobilemet.views.weather.WidgetTestSupport;
import com.sybemex.forecastsdk.controllers.SdkTestSupport;
import com.sybemex.forecastsdk.controllers.BSDeviceManager;
import com.sybemex.forecastsdk.controllers.BaronForecast;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAppWidgetManager;

import java.util.List;

import stubserver.StubServer;

@RunWith(RobolectricTestRunner.class)
public class WidgetConfigActivityTest {

    /**
     * Started before each test and stopped in tearDown; it answers the weather requests the widget
     * makes after it is added.
     */
    private StubServer server;
    private Application app;
    /**
     * Robolectric's shadow of the app's AppWidgetManager: createWidget hands out widget ids, and
     * getViewFor returns the views last set for one.
     */
    private ShadowAppWidgetManager widgets;

    @Before
    public void setUp() throws Exception {
        server = SdkTestSupport.start();
        app = RuntimeEnvironment.getApplication();
        widgets = shadowOf(AppWidgetManager.getInstance(app));
    }

    @After
    public void tearDown() {
        WidgetTestSupport.stop(server);
    }

    /** A new widget is configured with a saved place and then shows that place's weather. */
    @Test
    public void addsWidgetForChosenPlaceAndFillsItWithItsWeather() throws Exception {
        // The chooser's list item 0, clicked below, is expected to be this saved place; its
        // placeID, the "lat,lon" string, is what the widget's preferences must hold at the end.
        SybeMexApplication.getInstance().getPrefsDatabase().savePlace("39.7392,-104.9903", "Denver", 39.7392, -104.9903, "US");
        // With metric units the widget's temperature is expected in Celsius, "-4°C".
        BaronForecast.getInstance().setUnits(BaronForecast.BSForecastUnits.Metric);
        int id = widgets.createWidget(WeatherWidget.class, R.layout.widget);
        // A new widget is passed by the standard EXTRA_APPWIDGET_ID extra; the re-configure test
        // uses isUpdate and widgetID instead.
        Intent start = new Intent(app, WidgetConfigActivity.class).putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, id);
        WidgetConfigActivity config = Robolectric.buildActivity(WidgetConfigActivity.class, start).setup().get();

        config.findViewById(R.id.choose_location_button).performClick();
        // The choose button starts the chooser for a result. The test builds that activity from
        // the same intent and later feeds its result back, as the framework would.
        Intent choose = shadowOf(config).getNextStartedActivityForResult().intent;
        PlacesChooserActivity chooser = Robolectric.buildActivity(PlacesChooserActivity.class, choose).setup().get();
        shadowOf((ListView) chooser.findViewById(R.id.cachedLocationsList)).performItemClick(0);
        assertTrue(chooser.isFinishing());
        // Delivers the chooser's result code and intent to the config activity, which then shows
        // the chosen place's name.
        shadowOf(config).receiveResult(choose, shadowOf(chooser).getResultCode(), shadowOf(chooser).getResultIntent());
        assertEquals("Denver", text(config.getWindow().getDecorView(), R.id.location_text_view));

        config.findViewById(R.id.add_widget_button).performClick();
        assertTrue(config.isFinishing());
        // A setup activity must finish with RESULT_OK and the widget id for the launcher to keep
        // the widget; the last broadcast is the add action for the widget provider.
        assertEquals(Activity.RESULT_OK, shadowOf(config).getResultCode());
        assertEquals(id, shadowOf(config).getResultIntent().getIntExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, -1));
        List<Intent> sent = shadowOf(app).getBroadcastIntents();
        assertEquals("WeatherWidgetAddLocation", sent.get(sent.size() - 1).getAction());

        View widget = widgets.getViewFor(id);
        // The widget is filled only after the weather reply arrives, so the test polls for the
        // temperature before checking the other fields.
        await(() -> text(widget, R.id.widget_temperature).equals("-4\u00b0C"));
        assertEquals("Denver", text(widget, R.id.widget_location));
        assertEquals("Light Snow", text(widget, R.id.widget_condition));
        assertTrue(text(widget, R.id.widget_updated).startsWith("Updated "));
        // The icon must be the snow drawable, the one ImageUtil.getSybeMexIcon gives for weather
        // code "snow".
        assertEquals(R.drawable.bs_wx_snow, shadowOf(((ImageView) widget.findViewById(R.id.widget_icon)).getDrawable()).getCreatedFromResId());
        assertEquals("39.7392,-104.9903", app.getSharedPreferences("WeatherWidget_" + id, Context.MODE_PRIVATE).getString("placeID", null));
    }

    /** Re-configuring a widget (isUpdate) to the device location goes through WeatherWidgetUpdateLocation. */
    @Test
    public void reconfiguresWidgetToTheDeviceLocation() throws Exception {
        // The device location is set to Huntsville before any screen starts, so choosing the
        // current location gives the widget Huntsville's weather, 54°F.
        BSDeviceManager.getInstance().load();
        Location here = new Location("gps");
        here.setLatitude(34.7304);
        here.setLongitude(-86.5861);
        BSDeviceManager.getInstance().getDeviceLocation(true, false, false).set(here);
        int id = widgets.createWidget(WeatherWidget.class, R.layout.widget);
        // isUpdate with widgetID marks a re-configure of an existing widget, which makes add send
        // WeatherWidgetUpdateLocation instead of the add action.
        Intent start = new Intent(app, WidgetConfigActivity.class).putExtra("isUpdate", true).putExtra("widgetID", id);
        WidgetConfigActivity config = Robolectric.buildActivity(WidgetConfigActivity.class, start).setup().get();

        config.findViewById(R.id.choose_location_button).performClick();
        Intent choose = shadowOf(config).getNextStartedActivityForResult().intent;
        PlacesChooserActivity chooser = Robolectric.buildActivity(PlacesChooserActivity.class, choose).setup().get();
        chooser.findViewById(R.id.useCurrent).performClick();
        shadowOf(config).receiveResult(choose, shadowOf(chooser).getResultCode(), shadowOf(chooser).getResultIntent());
        assertEquals("Current Location", text(config.getWindow().getDecorView(), R.id.location_text_view));

        config.findViewById(R.id.add_widget_button).performClick();
        List<Intent> sent = shadowOf(app).getBroadcastIntents();
        assertEquals("WeatherWidgetUpdateLocation", sent.get(sent.size() - 1).getAction());
        View widget = widgets.getViewFor(id);
        await(() -> text(widget, R.id.widget_temperature).equals("54\u00b0F"));
        assertEquals("Current Location", text(widget, R.id.widget_location));
        // The device location is stored as an empty placeID rather than a "lat,lon" one.
        assertEquals("", app.getSharedPreferences("WeatherWidget_" + id, Context.MODE_PRIVATE).getString("placeID", null));
    }
}
