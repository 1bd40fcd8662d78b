package com.sybemex.forecastsdk.controllers;

import com.sybemex.forecastsdk.models.BSLocationModel;

import java.util.List;

/** The location the user selected last; lists show it first. */
public class BSActiveLocationManager {

    private static final BSActiveLocationManager instance = new BSActiveLocationManager();
    private BSLocationModel selected;

    public static BSActiveLocationManager getInstance() {
        return instance;
    }

    public BSLocationModel getSelectedLocation() {
        return selected;
    }

    public void setSelectedLocation(BSLocationModel location) {
        this.selected = location;
    }

    public void clearSelected() {
        this.selected = null;
    }

    /** Moves the selected location (matched by id) to the front of the given list. */
    public void moveActiveToFront(List<BSLocationModel> locations) {
        if (selected == null) {
            return;
        }
        // Matched by uuid, so another object for the same location is moved too; only the first
        // match moves, in place, and no match leaves the list as it was.
        for (int i = 0; i < locations.size(); i++) {
            if (selected.getUuid().equals(locations.get(i).getUuid())) {
                locations.add(0, locations.remove(i));
                return;
            }
        }
    }
}
