/*
 * Runs the widget setup screen, where the user picks a place through PlacesChooserActivity and
 * then confirms it for a home-screen weather widget. onCreate reads whether this is an update and,
 * if so, which widget to update. The choose button starts the chooser, and onActivityResult stores
 * the returned place through setChosenLocation. The OK button fills in coordinates for a
 * device-location choice, broadcasts the place to WeatherWidget with an add or update action,
 * returns the widget id with RESULT_OK, and finishes.
 */
package com.bradanor.mobilemet.activities;

import android.app.Activity;
import android.appwidget.AppWidgetManager;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Parcelable;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.content.ContextCompat;

import com.bradanor.mobilemet.R;
import com.bradanor.mobilemet.activities.places.PlacesChooserActivity;
import com.bradanor.mobilemet.activities.places.PlacesChooserActivity.PlacesChooserResult;
import com.bradanor.mobilemet.views.weather.WeatherWidget;
import com.sybemex.forecastsdk.controllers.BSDeviceManager;

public class WidgetConfigActivity extends Activity {

	/**
	 * Comes from the "widgetID" extra when updating; for a new widget it comes from the launcher's
	 * EXTRA_APPWIDGET_ID when the choose button is clicked, and stays 0 if the intent has no
	 * extras.
	 */
	private int widgetId;
	/**
	 * Picks the broadcast action (update vs. add) and the OK button label.
	 */
	private boolean isUpdate = false;
	/**
	 * Stays null until the chooser returns a place; the OK button refuses to continue with a toast
	 * while it is null.
	 */
	private PlacesChooserResult chosenLocation = null;	
	private TextView locationTextView;
        
    private static final int PLACES_CHOOSER_REQUEST = 101;
    
    /**
     * Returns the last known GPS fix, falling back to the network provider; null when
     * fine-location permission is not granted or neither provider has a fix.
     */
    public static Location getCurrentLocation(Context context)
    {
		LocationManager lm = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
		Location out = null;
		
		if (ContextCompat.checkSelfPermission(context, android.Manifest.permission.ACCESS_FINE_LOCATION) == android.content.pm.PackageManager.PERMISSION_GRANTED) {
			out = lm.getLastKnownLocation(LocationManager.GPS_PROVIDER);
			if (out == null)
				out = lm.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);
		}

		return out;
	}
	
    
	@Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		super.onActivityResult(requestCode, resultCode, data);            
		// Only a successful chooser result with data changes the choice; a cancelled chooser keeps
		// any earlier selection.
		if ((requestCode == PLACES_CHOOSER_REQUEST) && (resultCode == RESULT_OK) && (data != null))
		{
			// "selectedLocation" is the key PlacesChooserActivity.returnResult stores its result
			// under.
			Parcelable parcel = data.getParcelableExtra("selectedLocation");
			if ((parcel != null) && (parcel instanceof PlacesChooserResult))
			{
                setChosenLocation((PlacesChooserResult)parcel);            
			}
		}                          
	}
    
	@Override
	protected void onCreate(Bundle savedInstanceState) 
	{
		super.onCreate(savedInstanceState);
		
		// Set before anything else so that leaving by back reports cancellation and the host does
		// not add the widget.
		setResult(RESULT_CANCELED);
		setContentView(R.layout.widget_config_activity);
		
		Button chooseButton = findViewById(R.id.choose_location_button);
		chooseButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				 //For a new widget, take the ID the launcher passed in
				 Bundle extras = getIntent().getExtras();
				 // When updating, widgetId already came from the "widgetID" extra, so the launcher
				 // id is not read.
				 if (extras != null && !isUpdate)
					 widgetId = extras.getInt(AppWidgetManager.EXTRA_APPWIDGET_ID, 0);
				 Intent intent = new Intent(WidgetConfigActivity.this, PlacesChooserActivity.class);
	             intent.putExtra("selectInApp", false);
	             startActivityForResult(intent, PLACES_CHOOSER_REQUEST);
			}            
        });
		
		locationTextView = findViewById(R.id.location_text_view);
		
		Button okButton = findViewById(R.id.add_widget_button);
		okButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				
				PlacesChooserResult result = chosenLocation;
				if (result == null) {
					Toast.makeText(getApplicationContext(), "Please select a location for the Widget.", Toast.LENGTH_LONG).show();
				} else {
					//If this is the device location, fill it in a bit more
		    		if (result.isDeviceLocation()){
		    			// A device-location choice has no place id, so coordinates are looked up
		    			// now; if no location is available, the result keeps its default zero
		    			// coordinates.
		    			Location loc = BSDeviceManager.getInstance().getDeviceLocation(true, false, false);
		    			if (loc != null) {
		    				result.lat = loc.getLatitude();
		    				result.lon = loc.getLongitude();
		    				result.placeID = "";
		    				result.name = "Current Location";
		    			}
		    		}
		    		
		    		//Send to the widget the IDs
					Intent intent = new Intent(getApplicationContext(), WeatherWidget.class);
					intent.putExtra("widgetID", widgetId);
					intent.putExtra("placeID", result.placeID);
					intent.putExtra("lat", result.lat);
					intent.putExtra("lon", result.lon);
					intent.putExtra("name", result.name);
					if (isUpdate)
						intent.setAction("WeatherWidgetUpdateLocation");
					else
						intent.setAction("WeatherWidgetAddLocation");
					sendBroadcast(intent);
						
					//Setup the data to return all was AOK!
					Intent returnIntent = new Intent();
					// The app widget host expects the configured widget id back with RESULT_OK.
					returnIntent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, widgetId);
					setResult(RESULT_OK, returnIntent);				
					finish();  //Exit the activity
				}
			}            
        });
		
		//Get the parameters
		Bundle extras = getIntent().getExtras();
		// The launch intent must carry extras here, since extras is used without a null check.
		isUpdate = extras.getBoolean("isUpdate", false);
		extras.getString("updatePlaceID", "");
		if (isUpdate) {
			okButton.setText("Update Widget");
			// -1 when the update intent gives no widget id.
			widgetId = extras.getInt("widgetID", -1);
			Log.e("BaronWx:Widget", "Updating location for widget: " + widgetId);
		}
	}



	/**
	 * Device-location results (empty placeID) are labelled "Current Location"; any other result
	 * shows its stored name.
	 */
	public void setChosenLocation(PlacesChooserResult result) {
		chosenLocation = result;
		if (chosenLocation.isDeviceLocation()) {
			locationTextView.setText("Current Location");
		}
		else {
			locationTextView.setText(chosenLocation.name);
		}
		
	}
	

}
