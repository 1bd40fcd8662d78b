/*
 * Keeps the home screen's location list in step with device-location events. Each rebuild takes
 * the favorite locations, puts the device location that the device manager reports as valid and
 * user-enabled first when one exists, lets the active-location manager reorder the list, and
 * refreshes the adapter. When location is enabled, only the favorites are restored, or all
 * locations are reloaded if there is no adapter yet. The device entry is added once geocoding
 * reports it. When location is disabled, the list is rebuilt, and an empty list is replaced by a
 * tappable no-location message.
 */
package com.bradanor.mobilemet.modules.home.views;

import android.view.View;

import com.bradanor.mobilemet.modules.application.controllers.TabController;
import com.sybemex.forecastsdk.controllers.BSActiveLocationManager;
import com.sybemex.forecastsdk.controllers.BSDeviceManager;
import com.sybemex.forecastsdk.controllers.BSDeviceManagerListener;
import com.sybemex.forecastsdk.controllers.BSFavLocManager;
import com.sybemex.forecastsdk.models.BSDeviceLocationModel;
import com.sybemex.forecastsdk.models.BSLocationModel;

import java.util.List;

class DeviceLocationListener extends BSDeviceManagerListener {
    final MasterWeatherConditionView weatherView;

    DeviceLocationListener(MasterWeatherConditionView view) {
        this.weatherView = view;
    }

    /**
     * The passed model is ignored and replaced by the manager's current valid, user-enabled device
     * location, which may be null. The list is rebuilt only if it currently holds a device entry.
     */
    protected void currentLocationDisabled(BSDeviceLocationModel deviceLocation) {
    	if(weatherView.adapter == null)
    		return;
    	
        if (weatherView.adapter.hasDeviceLocation()) {
        	
        	List<BSLocationModel> locations = BSFavLocManager.getInstance().getLocations();
        	
            deviceLocation = BSDeviceManager.getInstance().getValidAndUserEnabledDeviceLocation();
            if (deviceLocation != null) {
                locations.add(0, deviceLocation);
            }
            
            // This runs after the prepend, so the active location is placed within the full list,
            // device entry included.
            BSActiveLocationManager.getInstance().moveActiveToFront(locations);

            weatherView.adapter.setLocations(locations);
            weatherView.adapter.notifyDataSetChanged();
            
        }
        
        // This check runs whether or not a rebuild happened, so a list that was already empty also
        // gets the message. For example, no favorites and no valid device location give a count of
        // 0.
        if(weatherView.adapter.getItemCount() == 0
        		&& weatherView.recyclerView != null){
        	
        	weatherView.noLocTextView.setVisibility(View.VISIBLE);
        	weatherView.recyclerView.setVisibility(View.INVISIBLE);
        	weatherView.noLocTextView.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					// If tabController is null, the tap does nothing.
					if(weatherView.app.tabController != null){
						weatherView.app.tabController.requestTab(TabController.TabType.STD_FORECAST);
					}
				}
			});
        }
    }

    protected void currentLocationEnabled(BSDeviceLocationModel deviceLocation) {
    	
    	if(weatherView.adapter == null){
    		weatherView.reloadLocations();
    	} else {
	    	// Only favorites are loaded here. The device entry is added later by
	    	// currentLocationGeocoded, which checks hasDeviceLocation so that it is not added
	    	// twice.
	    	if (!weatherView.adapter.hasDeviceLocation()) {
	    		
	    		List<BSLocationModel> locations = BSFavLocManager.getInstance().getLocations();
	    		
	        	weatherView.adapter.setLocations(locations);
	        	weatherView.adapter.notifyDataSetChanged();
	        }
    	}
    }

    /**
     * Adds the device location once it has been geocoded, but only if the list does not already
     * hold one, so repeated callbacks do not duplicate it, and shows the list again.
     */
    protected void currentLocationGeocoded(BSDeviceLocationModel deviceLocation, double accuracy) {
    	if(weatherView.adapter == null)
    		return;
    	
        if (!weatherView.adapter.hasDeviceLocation()) {
        	
	        
	        List<BSLocationModel> locations = BSFavLocManager.getInstance().getLocations();
	        
	        deviceLocation = BSDeviceManager.getInstance().getValidAndUserEnabledDeviceLocation();
	        if (deviceLocation != null) {
	        	locations.add(0, deviceLocation);
	        }
	        
	        BSActiveLocationManager.getInstance().moveActiveToFront(locations);
	
	        weatherView.adapter.setLocations(locations);
	        weatherView.adapter.notifyDataSetChanged();
	        
	        // A list that is no longer empty replaces the no-location text shown while it was.
	        if (weatherView.adapter.getItemCount() > 0) {
	        	weatherView.noLocTextView.setVisibility(View.INVISIBLE);
	        	weatherView.recyclerView.setVisibility(View.VISIBLE);
	        }
        }
    }
}
