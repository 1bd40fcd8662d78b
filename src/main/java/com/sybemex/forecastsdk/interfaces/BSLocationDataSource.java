/*
 * Supplies the forecast screen's locations: an ordered list that can include the device location,
 * the device location alone, and a lookup by id.
 */
package com.sybemex.forecastsdk.interfaces;

import com.sybemex.forecastsdk.models.BSDeviceLocationModel;
import com.sybemex.forecastsdk.models.BSLocationModel;

import java.util.List;

/** Where the forecast screen takes its locations from. */
public interface BSLocationDataSource {
    List<BSLocationModel> getOrderedLocationList(boolean includeDevice);
    BSDeviceLocationModel getDeviceLocation();
    BSLocationModel getLocationForId(String uuid);
}
