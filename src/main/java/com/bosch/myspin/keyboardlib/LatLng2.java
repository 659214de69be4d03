package com.bosch.myspin.keyboardlib;

/**
 * A geographic position of the map page, in degrees.
 */
public class LatLng2 {

    public final double latitude;
    public final double longitude;

    public LatLng2(double latitude, double longitude) {
        this.latitude = latitude;
        this.longitude = longitude;
    }
}
