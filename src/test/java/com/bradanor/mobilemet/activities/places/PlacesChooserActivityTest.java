/*
 * Exercises PlacesChooserActivity against the app's place database, where setUp saves Huntsville
 * and London. Each step opens a fresh chooser, since every choice finishes the activity. Finding a
 * place goes through FindPlaceActivity, whose search the StubServer answers. The found place comes
 * back both as the chooser's result and as a new saved row. Deleting asks for confirmation in a
 * dialog before the row leaves both the list and the database.
 */
package com.bradanor.mobilemet.activities.places;

import static com.bradanor.mobilemet.views.weather.WidgetTestSupport.text;
import static com.sybemex.forecastsdk.controllers.SdkTestSupport.await;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.database.Cursor;
import android.widget.EditText;
import android.widget.ListView;

import com.bradanor.mobilemet.R;
import com.bradanor.mobilemet.activities.FindPlaceActivity;
import com.bradanor.mobilemet.activities.places.PlacesChooserActivity.PlacesChooserResult;
import com.bradanor.mobilemet.modules.application.SybeMexApplication;
import com.bradanor.mobilemet.utils.database.MyPrefsDatabase;
import com.bradanor.mobilemet.views.weather.WidgetTestSupport;
import com.sybemex.forecastsdk.controllers.SdkTestSupport;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import stubserver.StubServer;

@RunWith(RobolectricTestRunner.class)
public class PlacesChooserActivityTest {

    private StubServer server;
    /**
     * The same database the activities reach through SybeMexApplication, so the rows saved here
     * are the ones the chooser lists.
     */
    private MyPrefsDatabase db;

    @Before
    public void setUp() throws Exception {
        server = SdkTestSupport.start();
        db = SybeMexApplication.getInstance().getPrefsDatabase();
        db.savePlace("34.7304,-86.5861", "Huntsville", 34.7304, -86.5861, "US");
        db.savePlace("51.5074,-0.1278", "London", 51.5074, -0.1278, "GB");
    }

    @After
    public void tearDown() {
        WidgetTestSupport.stop(server);
    }

    /**
     * Builds a new chooser on each call, since a chosen place finishes the previous one.
     */
    private static PlacesChooserActivity open() {
        return Robolectric.buildActivity(PlacesChooserActivity.class).setup().get();
    }

    /**
     * A choice finishes the chooser with a PlacesChooserResult in the selectedLocation extra; the
     * assertion fails the test if the chooser is still open.
     */
    private static PlacesChooserResult chosen(PlacesChooserActivity chooser) {
        assertTrue(chooser.isFinishing());
        return shadowOf(chooser).getResultIntent().getParcelableExtra("selectedLocation");
    }

    /** Saved places listed and chosen, the device location, a new place found and saved, a place deleted. */
    @Test
    public void choosesFindsAndDeletesPlaces() throws Exception {
        PlacesChooserActivity chooser = open();
        chooser.findViewById(R.id.enterNewLocation).performClick();
        Intent find = shadowOf(chooser).getNextStartedActivityForResult().intent;
        FindPlaceActivity finder = Robolectric.buildActivity(FindPlaceActivity.class, find).setup().get();
        ((EditText) finder.findViewById(R.id.find_place_text)).setText("denv");
        finder.findViewById(R.id.find_place_button).performClick();
        ListView results = finder.findViewById(R.id.find_place_results);
        // The results list fills only after the server replies; "denv" must match exactly one
        // place, Denver.
        await(() -> results.getAdapter().getCount() == 1);
        shadowOf(results).performItemClick(0);
        // The finder's result goes back to the chooser, which returns it as its own result and
        // also saves it, as the next step's count of three shows.
        shadowOf(chooser).receiveResult(find, shadowOf(finder).getResultCode(), shadowOf(finder).getResultIntent());
        PlacesChooserResult denver = chosen(chooser);
        assertEquals("Denver", denver.name);
        assertEquals("US", denver.country);
        assertEquals(39.7392, denver.lat, 0);

        chooser = open();
        ListView list = chooser.findViewById(R.id.cachedLocationsList);
        // Three rows: the two from setUp plus Denver from the search. Denver is listed first, at
        // item 0.
        assertEquals(3, list.getAdapter().getCount());
        shadowOf(list).performItemClick(0);
        assertEquals("39.7392,-104.9903", chosen(chooser).placeID);

        chooser = open();
        chooser.findViewById(R.id.useCurrent).performClick();
        assertTrue(chosen(chooser).isDeviceLocation());

        chooser = open();
        list = chooser.findViewById(R.id.cachedLocationsList);
        // Row 1 is now Huntsville because Denver heads the list; getView builds that row so its
        // delete button can be clicked.
        list.getAdapter().getView(1, null, list).findViewById(R.id.delete_button).performClick();
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertEquals("Remove Huntsville from list?", text(dialog.getWindow().getDecorView(), R.id.delete_confirm_text));
        // button1 confirms the removal. Both the list and the database then drop to two rows,
        // Denver and London, with London at position 1.
        dialog.findViewById(R.id.button1).performClick();
        assertEquals(2, list.getAdapter().getCount());
        try (Cursor places = db.getPlaces()) {
            assertEquals(2, places.getCount());
            places.moveToPosition(1);
            assertEquals("London", places.getString(1));
        }
    }
}
