/*
 * One search hit of the map page's places search. The address, name and Location are set once in
 * the constructor and only read back through the getters; nothing here checks them for null.
 */
package com.bosch.myspin.keyboardlib;

import android.location.Location;

/**
 * One place found by the places search of the map page.
 */
public class PlaceResult {

    private final String address;
    private final String placeName;
    private final Location location;

    public PlaceResult(String address, String placeName, Location location) {
        this.address = address;
        this.placeName = placeName;
        this.location = location;
    }

    /**
     * @return the formatted address of the place
     */
    public String getAddress() {
        return address;
    }

    /**
     * @return the name of the place
     */
    public String getPlaceName() {
        return placeName;
    }

    /**
     * @return the position of the place
     */
    public Location getLocation() {
        return location;
    }
}
