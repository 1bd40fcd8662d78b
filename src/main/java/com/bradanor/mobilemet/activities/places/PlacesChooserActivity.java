/*
 * Offers three ways to pick a weather location: a saved place from the prefs database listed
 * through PlacesCursorAdapter, the device location, or a new place found with FindPlaceActivity.
 * Saved and device choices finish with RESULT_OK and a PlacesChooserResult under
 * "selectedLocation". A FindPlaceActivity result is passed on unchanged. The activity owns one
 * open cursor at a time through swapCursor, which closes the previous cursor on every reload and
 * on destroy. Deleting goes through these steps: a row's delete button records
 * pendingDeletePosition and shows dialog 6, onPrepareDialog labels it with that place's name, and
 * DeleteConfirmListener calls deleteCachedPlace.
 */
package com.bradanor.mobilemet.activities.places;

import android.app.Dialog;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.os.Parcel;
import android.os.Parcelable;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;

import com.bradanor.mobilemet.R;
import com.bradanor.mobilemet.Util;
import com.bradanor.mobilemet.activities.FindPlaceActivity;
import com.bradanor.mobilemet.modules.application.SybeMexApplication;
import com.bradanor.mobilemet.utils.database.MyPrefsDatabase;
import com.flurry.android.FlurryAgent;

public class PlacesChooserActivity extends AppCompatActivity {

	private MyPrefsDatabase prefsDatabase;
    private SybeMexApplication app;
    private PlacesCursorAdapter adapter;
    /**
     * Read by column index: 0 placeID, 1 name, 2 lat, 3 lon, 4 country. Replace it only through
     * swapCursor so the old cursor gets closed.
     */
    private Cursor cursor = null;
    /**
     * Set by a row's delete button and read later when the dialog is prepared and confirmed;
     * package-visible so DeleteConfirmListener can read it.
     */
    int pendingDeletePosition;

    private static final int PLACE_COMPLETE_REQUEST = 101;
    
    /**
     * Result handed back to callers; an empty placeID marks "use the device location".
     */
    public static class PlacesChooserResult implements Parcelable 
    {
    	public String placeID = "";
    	public String name = "";
    	public double lat = 0;
    	public double lon = 0;
    	public String country = "";
    	
    	public static PlacesChooserResult useDeviceLocation()
    	{
    		return new PlacesChooserResult();
    	}      
    	
    	public boolean isDeviceLocation()
    	{
    		return (placeID.length() == 0);
    	}
    	
    	/**
    	 * The write order (placeID, name, lat, lon, country) must match the read order in
    	 * createFromParcel, or the fields come back shifted.
    	 */
    	public void writeToParcel(Parcel out, int flags)
    	{
    		out.writeString(placeID);
    		out.writeString(name);
    		out.writeDouble(lat);
    		out.writeDouble(lon);
    		out.writeString(country);
    	}
    	
    	public PlacesChooserResult(String placeId, String name, double latitude, double longitude, String country)
    	{
    		this.placeID = placeId;
    		this.name = name;
    		this.lat = latitude;
    		this.lon = longitude;
			this.country = country;
    	}
        
    	public PlacesChooserResult()
    	{
    	}
                              
		public int describeContents() 
		{
			return 0; //No file descriptors
		}
		
		/**
		 * Android looks up this static CREATOR field by name to rebuild the object from a Parcel.
		 */
		public static final Parcelable.Creator<PlacesChooserResult> CREATOR = new ResultCreator();
		
		private static class ResultCreator implements Parcelable.Creator<PlacesChooserResult>
		{
			@Override
            public PlacesChooserResult createFromParcel(Parcel in) 
			{
				PlacesChooserResult result = new PlacesChooserResult();				
				result.placeID = in.readString();
				result.name = in.readString();
				result.lat = in.readDouble();
				result.lon = in.readDouble();
				result.country = in.readString();
				return result;            
			}

            public PlacesChooserResult[] newArray(int size) 
            {
	            return new PlacesChooserResult[size];
            }
		}
    }     
    
  
	/**
	 * Returns "" for a position outside the cursor; otherwise moves the shared cursor to that row
	 * and returns column 1, the name.
	 */
	public String getCachedPlaceName(int position)
    {
		if(position < 0 || position >= cursor.getCount())
		{
			return "";
		}
		
		cursor.moveToPosition(position);
		return cursor.getString(1);
    }
    
	@Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		super.onActivityResult(requestCode, resultCode, data);
		
		// A place found by FindPlaceActivity is forwarded as this activity's own result and the
		// chooser closes; if that search is cancelled, the chooser stays open.
		if ((requestCode == PLACE_COMPLETE_REQUEST) && (resultCode == RESULT_OK) && (data != null))
		{
			setResult(RESULT_OK, data);
			finish();
		}
	}
	
	public void onCreate(Bundle savedInstanceState) 
	{
		//Get Database
		app = (SybeMexApplication) getApplication();
		
		super.onCreate(savedInstanceState);
		// Up or back without a choice leaves the caller with RESULT_CANCELED.
		setResult(RESULT_CANCELED);
		this.prefsDatabase = app.getPrefsDatabase();
		
		ActionBar actionBar = getSupportActionBar();
		if (actionBar != null)
			actionBar.setDisplayHomeAsUpEnabled(true);
				
		setContentView(R.layout.setlocation);
		setTitle("Select location");	
      		
		Button enterButton = findViewById(R.id.enterNewLocation);
		enterButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				Intent intent = new Intent(PlacesChooserActivity.this, FindPlaceActivity.class);
    			intent.setFlags(Intent.FLAG_ACTIVITY_PREVIOUS_IS_TOP);
    			startActivityForResult(intent, PLACE_COMPLETE_REQUEST);
			}
        });
		
		Button useCurrentButton = findViewById(R.id.useCurrent);
		useCurrentButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v)
			{
				// returnResult only sets the result; finish delivers it to the caller.
				returnResult(PlacesChooserResult.useDeviceLocation());
				finish();
			}
        });

		ListView cachedLocationsList = findViewById(R.id.cachedLocationsList);
		cachedLocationsList.setOnItemClickListener(new AdapterView.OnItemClickListener(){
			public void onItemClick(AdapterView<?> adapterView, View view, int pos, long id)
			{				
			}
		});
		
		// Row delete buttons report their position here; dialog 6 is built once by onCreateDialog
		// and refreshed by onPrepareDialog on every showing.
		PlacesDeleteListener deleteListener = new PlacesDeleteListener() {
			public void onClick(View view, int pos)
			{
				PlacesChooserActivity.this.pendingDeletePosition = pos;
				showDialog(6);
			}
        };
		
		// Binds the "name" column to the city_entry text view of each places_entry row.
		String[] from = {"name"};
	  	int[] to = {R.id.city_entry};
		
	  	// swapCursor stores the cursor as the activity's and returns it, so the adapter and the
	  	// click handlers read the same rows.
	  	adapter = new PlacesCursorAdapter(this, R.layout.places_entry, swapCursor(prefsDatabase.getPlaces()), from, to, deleteListener);
        cachedLocationsList.setAdapter(adapter);
        cachedLocationsList.setItemsCanFocus(false);
        
        cachedLocationsList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			public void onItemClick(AdapterView<?> adapterView, View view, int pos, long id) {
				//Get the cached location information
				if(pos >= 0 && pos < cursor.getCount())
				{
					cursor.moveToPosition(pos);
			        String placeID = cursor.getString(0);
			        String name = cursor.getString(1);
			        double lat = cursor.getDouble(2);
			        double lon = cursor.getDouble(3);
					String country = cursor.getString(4);

					PlacesChooserResult result = new PlacesChooserResult(placeID, name, lat, lon, country);
					returnResult(result);

					finish();
				}
			} 
		});
	    
        // The places are queried again; swapCursor closes the cursor first given to the adapter,
        // and changeCursor installs the new one.
        adapter.changeCursor(swapCursor(prefsDatabase.getPlaces()));
	}

	protected Dialog onCreateDialog(int id)
    {
    	if (id == 6)
    	{
	    	final Dialog dialog = new Dialog(this, R.style.BaronWxDialogTheme);
	    	dialog.setContentView(R.layout.place_confirm_delete);
	    	dialog.setTitle(R.string.confirmDelete);
	    	Button b = dialog.findViewById(R.id.button1);
	    	// The listener reads pendingDeletePosition when clicked, so the same dialog serves
	    	// whichever row was chosen last.
	    	b.setOnClickListener(new DeleteConfirmListener(this, dialog));
	    	return dialog;
    	}
    	else return null;
    }    
    
	public void onDestroy()
	{
		super.onDestroy();
		// The list's cursor is closed with the screen.
		swapCursor(null);
	}
	
	public boolean onOptionsItemSelected(MenuItem item)
	{
		// Up just finishes with whatever result is set, normally RESULT_CANCELED; every item is
		// reported as handled.
		if (item.getItemId() == android.R.id.home)
		{
			finish();
		}
		return true;		
	}
	
	protected void onPrepareDialog(int id, Dialog dialog)
    {
    	if (id == 6)
    	{
    		TextView textView = dialog.findViewById(R.id.delete_confirm_text);
    		// The prompt uses column 1 (name) of the adapter row at pendingDeletePosition.
    		textView.setText("Remove " + ((Cursor)adapter.getItem(pendingDeletePosition)).getString(1) + " from list?");
    	}
    } 
	
	public void onResume()
	{
		super.onResume();
		
		Util.logPageView(this.getApplicationContext(), this);
	}
	
	protected void onStart() 
	{
		super.onStart();
		
		// The analytics session opened here is closed in onStop, one session per visible period.
		FlurryAgent.onStartSession(this);   
		
		Util.logEvent(this.getApplicationContext(), "location manager entered");
	}	

	protected void onStop() 
	{
		super.onStop();
		
		FlurryAgent.onEndSession(this);
	}
	
	/**
	 * Set the result back to the caller
	 * @param result the location that was selected by the user
	 */
	private void returnResult(PlacesChooserResult result)
	{
		Intent returnData = new Intent();
		returnData.putExtra("selectedLocation", result);
		setResult(RESULT_OK, returnData);
	}
	
	/**
	 * Closes the current cursor before adopting the new one; passing null just closes it. It
	 * returns its argument so calls can be chained into changeCursor.
	 */
	Cursor swapCursor(Cursor newCursor)
	{
		if (cursor != null) {
			cursor.close();
		}
		
		cursor = newCursor;
		return newCursor;
	}

	void deleteCachedPlace(int index)
	{
		// Out-of-range indexes are ignored; a valid one deletes that place and reloads the list.
		if(index >= 0 && index < cursor.getCount())
		{
			cursor.moveToPosition(index);
			// The place is deleted by its id in column 0, then the list is reloaded with a fresh
			// cursor.
			prefsDatabase.deletePlace(cursor.getString(0));
	        adapter.changeCursor(swapCursor(prefsDatabase.getPlaces()));
		}
    }
}
