/*
 * Gives screens their locations by joining the device location, when it is valid and user-enabled,
 * to the saved locations held by BSFavLocManager. Lookups by id try the device location first,
 * then the saved list.
 */
package com.sybemex.forecastsdk.controllers;

import com.sybemex.forecastsdk.interfaces.BSLocationDataSource;
import com.sybemex.forecastsdk.models.BSDeviceLocationModel;
import com.sybemex.forecastsdk.models.BSLocationModel;

import java.util.List;

/** The forecast screen's default locations: the device location first, then the saved ones. */
public class BSLocationManager implements BSLocationDataSource {

    @Override
    public List<BSLocationModel> getOrderedLocationList(boolean includeDevice) {
        List<BSLocationModel> list = BSFavLocManager.getInstance().getLocations();
        BSDeviceLocationModel device = getDeviceLocation();
        if (includeDevice && device != null) {
            // Index 0 puts the device location ahead of every saved one; when it is not asked for
            // or is null, the list holds the saved locations alone.
            list.add(0, device);
        }
        return list;
    }

    @Override
    public BSDeviceLocationModel getDeviceLocation() {
        return BSDeviceManager.getInstance().getValidAndUserEnabledDeviceLocation();
    }

    @Override
    public BSLocationModel getLocationForId(String uuid) {
        BSDeviceLocationModel device = getDeviceLocation();
        // The device location is checked first, so an id it shares with a saved location resolves
        // to the device.
        if (device != null && device.getUuid().equals(uuid)) {
            return device;
        }
        return BSFavLocManager.getInstance().getLocationForId(uuid);
    }
}
