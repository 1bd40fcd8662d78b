/*
 * Reads the device location's enabled state into the switch and writes each change back to the
 * device manager. A search sends the trimmed query through BaronForecast and lists the "locations"
 * array it returns. Tapping a result builds a location model from that result's fields, adds it to
 * the favourites and redraws the saved list. The saved list is rebuilt from the favourites manager
 * after each change made here, which renews the positions captured by the Up buttons.
 */
package com.sybemex.forecastsdk.ui.locations;

import android.os.Bundle;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.SwitchCompat;

import com.google.android.gms.maps.model.LatLng;
import com.sybemex.forecastsdk.R;
import com.sybemex.forecastsdk.controllers.BSDeviceManager;
import com.sybemex.forecastsdk.controllers.BSFavLocManager;
import com.sybemex.forecastsdk.controllers.BaronForecast;
import com.sybemex.forecastsdk.interfaces.PostCompletionHandler;
import com.sybemex.forecastsdk.models.BSDeviceLocationModel;
import com.sybemex.forecastsdk.models.BSLocationModel;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.List;

/**
 * The saved locations: the device location switch, a search by name or postal code whose results
 * are added on a tap, and the saved list, where a tap shows the location's forecast page, Up
 * moves it up and Delete deletes it.
 */
public class BSLocationsActivity extends AppCompatActivity {

    private LinearLayout resultsLayout;
    private LinearLayout savedLayout;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_bslocations);
        setTitle("Locations");

        resultsLayout = findViewById(R.id.ll_searchResults);
        savedLayout = findViewById(R.id.ll_savedLocations);
        final EditText searchText = findViewById(R.id.et_locationSearch);

        SwitchCompat deviceSwitch = findViewById(R.id.sw_deviceLocation);
        BSDeviceLocationModel device = BSDeviceManager.getInstance().getDeviceLocation(false, false, false);
        // When no device location model is returned, the switch starts off.
        deviceSwitch.setChecked(device != null && device.getUserEnabled());
        deviceSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                BSDeviceManager.getInstance().setUserEnabled(isChecked);
            }
        });

        findViewById(R.id.btn_locationSearch).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The text is trimmed here, and search drops an empty query without a request.
                search(searchText.getText().toString().trim());
            }
        });

        showSavedLocations();
    }

    private void search(String query) {
        if (query.isEmpty()) {
            return;
        }
        BaronForecast.getInstance().searchLocations(query, new PostCompletionHandler() {
            @Override
            public void onSuccess(JSONObject response) {
                // optJSONArray gives null when "locations" is missing or not an array, and
                // showResults treats null as no places.
                showResults(response.optJSONArray("locations"));
            }

            @Override
            public void onFailure(Throwable exception) {
                // On failure, a short toast is shown and the previous results stay on screen.
                Toast.makeText(BSLocationsActivity.this, "Search failed", Toast.LENGTH_SHORT).show();
            }
        });
    }

    private void showResults(JSONArray places) {
        resultsLayout.removeAllViews();
        if (places == null || places.length() == 0) {
            TextView none = new TextView(this);
            none.setText("No places found.");
            resultsLayout.addView(none);
            return;
        }
        for (int i = 0; i < places.length(); i++) {
            final JSONObject place = places.optJSONObject(i);
            TextView row = (TextView) getLayoutInflater().inflate(R.layout.rowview_searchresult, resultsLayout, false);
            // optString gives an empty string for a missing key, so a result with no state shows a
            // double space before the country.
            row.setText(place.optString("name") + ", " + place.optString("state") + " " + place.optString("country"));
            row.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The overloads with a null default keep a missing country, state or zip as
                    // null here, unlike the row text; optDouble gives NaN for a missing lat or
                    // lon.
                    BSFavLocManager.getInstance().addLocation(new BSLocationModel(
                            new LatLng(place.optDouble("lat"), place.optDouble("lon")), place.optString("name"),
                            place.optString("country", null), place.optString("state", null), place.optString("zip", null)));
                    // Clears the results and redraws the saved list so the new entry appears.
                    resultsLayout.removeAllViews();
                    showSavedLocations();
                }
            });
            resultsLayout.addView(row);
        }
    }

    private void showSavedLocations() {
        savedLayout.removeAllViews();
        List<BSLocationModel> locations = BSFavLocManager.getInstance().getLocations();
        for (int i = 0; i < locations.size(); i++) {
            final BSLocationModel location = locations.get(i);
            // The index is captured per row, and each move or delete here rebuilds the list,
            // renewing every captured index.
            final int position = i;
            View row = getLayoutInflater().inflate(R.layout.rowview_location, savedLayout, false);
            TextView name = row.findViewById(R.id.tv_locationName);
            name.setText(location.getNickName());
            name.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Selecting passes false as the second argument, then closes this screen.
                    BSFavLocManager.getInstance().selectLocation(location, false);
                    finish();
                }
            });
            row.findViewById(R.id.btn_locationUp).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The top row has no row above it, so Up does nothing there; on a lower row it
                    // asks to move the location from index i to i - 1, for example from 2 to 1.
                    if (position > 0) {
                        BSFavLocManager.getInstance().moveLocation(position, position - 1);
                        showSavedLocations();
                    }
                }
            });
            row.findViewById(R.id.btn_locationDelete).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    BSFavLocManager.getInstance().deleteLocation(location);
                    showSavedLocations();
                }
            });
            savedLayout.addView(row);
        }
    }
}
