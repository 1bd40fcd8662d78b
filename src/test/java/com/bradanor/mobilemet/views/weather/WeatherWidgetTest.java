/*
 * Drives the home-screen weather widget through Robolectric's shadow widget and alarm managers
 * against a StubServer started for each test. Widgets get a place by broadcasting the same
 * "WeatherWidgetAddLocation" intent the config screen sends, and their rendered text is then
 * polled with await until updates land. The tests cover the periodic alarm and the refresh button
 * updating every widget, errors shown only after a manual refresh, cancelling the alarm when the
 * last widget goes, and the tap, current-location and config actions. Teardown puts the units back
 * to imperial, because one test switches to metric.
 */
package com.bradanor.mobilemet.views.weather;

import static com.bradanor.mobilemet.views.weather.WidgetTestSupport.text;
import static com.sybemex.forecastsdk.controllers.SdkTestSupport.await;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlarmManager;
import android.app.Application;
import android.appwidget.AppWidgetManager;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.os.Looper;
import android.view.View;

import com.bradanor.mobilemet.R;
import com.bradanor.mobilemet.fragments.ForecastViewFragment;
import com.bradanor.mobilemet.modules.home.activities.MobileMetActivity;
import com.bradanor.mobilemet.modules.intro.activities.LandingPageActivity;
import com.bradanor.mobilemet.utils.WidgetUpdateTimer;
import com.google.android.gms.maps.model.LatLng;
import com.sybemex.forecastsdk.controllers.BSDeviceManager;
import com.sybemex.forecastsdk.controllers.BaronForecast;
import com.sybemex.forecastsdk.controllers.GPSManager;
import com.sybemex.forecastsdk.controllers.SdkTestSupport;
import com.sybemex.forecastsdk.interfaces.CompletionHandler;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowAppWidgetManager;
import org.robolectric.shadows.ShadowLog;


import stubserver.StubServer;

@RunWith(RobolectricTestRunner.class)
public class WeatherWidgetTest {

    /**
     * Started in setUp and stopped in tearDown through WidgetTestSupport, which also resets the
     * units.
     */
    private StubServer server;
    private Application app;
    private ShadowAppWidgetManager widgets;
    private ShadowAlarmManager alarms;

    @Before
    public void setUp() throws Exception {
        server = SdkTestSupport.start();
        app = RuntimeEnvironment.getApplication();
        // The shadows let the test create widget instances and inspect scheduled alarms.
        widgets = shadowOf(AppWidgetManager.getInstance(app));
        alarms = shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE));
    }

    @After
    public void tearDown() {
        WidgetTestSupport.stop(server);
    }

    /** What WidgetConfigActivity sends when a place is added. */
    private int addWidget(String placeID, double lat, double lon, String name) {
        // createWidget allocates a new widget id and inflates R.layout.widget for it; the
        // broadcast then assigns the place to that id.
        int id = widgets.createWidget(WeatherWidget.class, R.layout.widget);
        // The broadcast is asynchronous, so callers await the widget's text instead of reading it
        // right away.
        app.sendBroadcast(new Intent(app, WeatherWidget.class).setAction("WeatherWidgetAddLocation")
                .putExtra("widgetID", id).putExtra("placeID", placeID).putExtra("lat", lat).putExtra("lon", lon).putExtra("name", name));
        return id;
    }

    /**
     * ShadowLog keeps every log line written during a test, so callers take a baseline count and
     * wait for it to grow.
     */
    private int failures() {
        int n = 0;
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("WxApp:Widget")) {
            // A line counts once if it contains the failure marker, whatever else it says.
            n += item.msg.contains(" update failed: ") ? 1 : 0;
        }
        return n;
    }

    /** The alarm and the refresh button update every widget; only a manual refresh shows errors. */
    @Test
    public void timerAndRefreshButtonUpdateEveryWidget() throws Exception {
        View denver = widgets.getViewFor(addWidget("39.7392,-104.9903", 39.7392, -104.9903, "Denver"));
        View london = widgets.getViewFor(addWidget("51.5074,-0.1278", 51.5074, -0.1278, "London"));
        // The server's replies give these imperial readings; both widgets must show them before
        // the alarm that adding widgets scheduled is inspected.
        await(() -> text(denver, R.id.widget_temperature).equals("25\u00b0F") && text(london, R.id.widget_temperature).equals("45\u00b0F"));
        ShadowAlarmManager.ScheduledAlarm alarm = alarms.peekNextScheduledAlarm();
        // The repeating interval must be 30 minutes, that is 1,800,000 ms.
        assertEquals(30 * 60 * 1000, alarm.getIntervalMs());

        // Switching units before firing the alarm shows the alarm path renders with the current
        // units: 25°F becomes -3.9°C, shown as -4°C, and 45°F becomes 7.2°C, shown as 7°C.
        BaronForecast.getInstance().setUnits(BaronForecast.BSForecastUnits.Metric);
        alarm.operation.send();
        await(() -> text(denver, R.id.widget_temperature).equals("-4\u00b0C") && text(london, R.id.widget_temperature).equals("7\u00b0C"));

        // Set as a system property, so every later weather call reads the new base; readings
        // already on screen stay.
        System.setProperty("mobilemet.server", server.url() + "/gone"); // every weather call now gets 404
        // Baseline, so only failures from the next alarm are counted.
        int failed = failures();
        alarm.operation.send();
        // One failure per widget: two widgets, two new log lines.
        await(() -> failures() == failed + 2);
        // A failure from the timer is silent: Denver keeps its "Updated" status and London its
        // last temperature.
        assertTrue(text(denver, R.id.widget_updated).startsWith("Updated "));
        assertEquals("7\u00b0C", text(london, R.id.widget_temperature));

        // A manual refresh on one widget updates both and, unlike the alarm, writes "Update
        // failed" on each.
        denver.findViewById(R.id.widget_refresh).performClick();
        await(() -> text(denver, R.id.widget_updated).equals("Update failed") && text(london, R.id.widget_updated).equals("Update failed"));
    }

    /** Deleting a widget drops its place; the alarm goes only with the last widget. */
    @Test
    public void deletingTheLastWidgetCancelsTheAlarm() throws Exception {
        // Stores a place for id 5 directly, without creating a shadow widget, so once id 5 is
        // deleted the widget manager holds no widgets.
        new WeatherWidgetModel(app, 5).setupForLocation("x", 1, 2, "X", app, new CompletionHandler() {
            @Override public void onSuccess() { }
            @Override public void onFailure(Throwable e) { }
        });
        // Scheduled by hand, because no widget was created to do it.
        WidgetUpdateTimer.setAlarm(app);
        app.sendBroadcast(new Intent(app, WeatherWidget.class).setAction(AppWidgetManager.ACTION_APPWIDGET_DELETED)
                .putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, 5));
        // Deletion clears the widget's preferences file; waiting for it to empty means the delete
        // was handled.
        await(() -> app.getSharedPreferences("WeatherWidget_5", Context.MODE_PRIVATE).getAll().isEmpty());
        assertNull(alarms.peekNextScheduledAlarm());

        // Creating a widget schedules the alarm again.
        widgets.createWidget(WeatherWidget.class, R.layout.widget);
        assertNotNull(alarms.peekNextScheduledAlarm());
        // A delete while the widget manager still holds a widget must leave the alarm in place.
        app.sendBroadcast(new Intent(app, WeatherWidget.class).setAction(AppWidgetManager.ACTION_APPWIDGET_DELETED)
                .putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, 6));
        // Runs the queued broadcast so the check below sees its effect.
        shadowOf(Looper.getMainLooper()).idle();
        assertNotNull(alarms.peekNextScheduledAlarm());
    }

    /** A tap on the widget opens the app through LandingPageActivity, alerting the widget's place (or the device's), on its tab. */
    @Test
    public void tapOpensTheAppForTheWidgetsPlace() throws Exception {
        int id = addWidget("39.7392,-104.9903", 39.7392, -104.9903, "Denver");
        View widget = widgets.getViewFor(id);
        await(() -> text(widget, R.id.widget_temperature).equals("25\u00b0F"));

        // The tap starts LandingPageActivity; building it from that intent sets the alert
        // locations to the widget's coordinates and finishes the landing page.
        widget.findViewById(R.id.widget_layout).performClick();
        LandingPageActivity landing = Robolectric.buildActivity(LandingPageActivity.class, shadowOf(app).getNextStartedActivity()).setup().get();
        assertArrayEquals(new LatLng[]{new LatLng(39.7392, -104.9903)}, BaronForecast.getInstance().getAlertLocations());
        assertTrue(landing.isFinishing());
        Intent main = SdkTestSupport.nextScreen(); // startup runs on the app's clock
        MobileMetActivity screen = Robolectric.buildActivity(MobileMetActivity.class, main).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        // The main screen must open on the forecast page.
        assertEquals(ForecastViewFragment.class, screen.getSupportFragmentManager().findFragmentById(R.id.page_container).getClass());

        // For the current-location widget, permission, user enablement and a GPS fix must all be
        // in place so the device location is known.
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        BSDeviceManager.getInstance().setUserEnabled(true);
        Location fix = new Location("gps");
        fix.setLatitude(34.73);
        fix.setLongitude(-86.59);
        GPSManager.getInstance().onLocationChanged(fix);
        // An empty place id with zero coordinates asks for the device's place; the tap must then
        // alert at the fix, 34.73, -86.59, not at 0, 0.
        View here = widgets.getViewFor(addWidget("", 0, 0, "Current location"));
        await(() -> text(here, R.id.widget_updated).startsWith("Updated "));
        here.findViewById(R.id.widget_layout).performClick();
        Robolectric.buildActivity(LandingPageActivity.class, shadowOf(app).getNextStartedActivity()).setup();
        assertArrayEquals(new LatLng[]{new LatLng(34.73, -86.59)}, BaronForecast.getInstance().getAlertLocations());

        // The config button broadcasts; the last recorded broadcast is taken because every earlier
        // send is recorded too.
        widget.findViewById(R.id.widget_config).performClick();
        Intent config = shadowOf(app).getBroadcastIntents().get(shadowOf(app).getBroadcastIntents().size() - 1);
        assertEquals(WeatherWidget.CONFIG_CLICKED, config.getAction());
        // The -1 default makes a missing extra fail the check.
        assertEquals(id, config.getIntExtra("widgetID", -1));
    }
}
