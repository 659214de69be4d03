/*
 * An immutable position given as latitude first, then longitude.
 */
package com.bosch.myspin.keyboardlib;

/**
 * A geographic position of the map page, in degrees.
 */
public class MapLatLng {

    public final double latitude;
    public final double longitude;

    public MapLatLng(double latitude, double longitude) {
        this.latitude = latitude;
        this.longitude = longitude;
    }
}
