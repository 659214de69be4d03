/*
 * Builds script command strings by putting the arguments into fixed call texts and wraps them in
 * CameraUpdate objects.
 */
package com.bosch.myspin.keyboardlib;

/**
 * Creates the camera moves of the map page.
 */
public final class CameraUpdateFactory {

    private CameraUpdateFactory() {
    }

    /**
     * @param zoom the zoom level to move to
     * @return a move that keeps the centre and changes the zoom level
     */
    public static CameraUpdate zoomTo(float zoom) {
        // The float is written in Java's string form, so zoom 12.5f ends in "(12.5)".
        return new CameraUpdate("javascript:mySpinMapMoveCameraZoomTo(" + zoom + ")");
    }

    /**
     * @param latLng the new centre of the map
     * @return a move that pans the map to the position and keeps the zoom level
     */
    public static CameraUpdate newLatLng(MapLatLng latLng) {
        // A null position throws NullPointerException.
        return new CameraUpdate("javascript:mySpinMapMoveCameraCenter(" + latLng.latitude + ", "
                + latLng.longitude + ")");
    }
}
