package com.bradanor.mobilemet.activities;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Toast;

import com.bradanor.mobilemet.R;
import com.bradanor.mobilemet.activities.places.PlacesChooserActivity.PlacesChooserResult;
import com.bradanor.mobilemet.modules.application.SybeMexApplication;
import com.sybemex.forecastsdk.controllers.BaronForecast;
import com.sybemex.forecastsdk.interfaces.PostCompletionHandler;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * Finds a place by name or postal code through the SDK's search. The picked place is saved to the
 * places and returned in "selectedLocation".
 */
public class FindPlaceActivity extends Activity {

    private final List<PlacesChooserResult> found = new ArrayList<>();
    private ArrayAdapter<String> adapter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setResult(RESULT_CANCELED);
        setContentView(R.layout.find_place);
        setTitle("Find location");

        final EditText searchText = findViewById(R.id.find_place_text);
        adapter = new ArrayAdapter<>(this, android.R.layout.simple_list_item_1, new ArrayList<String>());
        ListView results = findViewById(R.id.find_place_results);
        results.setAdapter(adapter);
        results.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            public void onItemClick(AdapterView<?> adapterView, View view, int pos, long id) {
                choose(found.get(pos));
            }
        });
        findViewById(R.id.find_place_button).setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                search(searchText.getText().toString().trim());
            }
        });
    }

    private void search(String query) {
        if (query.length() == 0) {
            return;
        }
        BaronForecast.getInstance().searchLocations(query, new PostCompletionHandler() {
            @Override
            public void onSuccess(JSONObject response) {
                found.clear();
                adapter.clear();
                JSONArray places = response.optJSONArray("locations");
                for (int i = 0; places != null && i < places.length(); i++) {
                    JSONObject place = places.optJSONObject(i);
                    double lat = place.optDouble("lat");
                    double lon = place.optDouble("lon");
                    String placeID = String.format(Locale.US, "%.4f,%.4f", lat, lon);
                    found.add(new PlacesChooserResult(placeID, place.optString("name"), lat, lon, place.optString("country")));
                    adapter.add(place.optString("name") + ", " + place.optString("state") + " " + place.optString("country"));
                }
                if (found.isEmpty()) {
                    Toast.makeText(FindPlaceActivity.this, "No places found.", Toast.LENGTH_SHORT).show();
                }
            }

            @Override
            public void onFailure(Throwable exception) {
                Toast.makeText(FindPlaceActivity.this, "Search failed", Toast.LENGTH_SHORT).show();
            }
        });
    }

    private void choose(PlacesChooserResult result) {
        SybeMexApplication.getInstance().getPrefsDatabase().savePlace(result.placeID, result.name, result.lat, result.lon, result.country);
        Intent returnData = new Intent();
        returnData.putExtra("selectedLocation", result);
        setResult(RESULT_OK, returnData);
        finish();
    }
}
