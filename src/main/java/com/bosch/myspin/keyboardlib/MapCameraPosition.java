/*
 * An immutable snapshot of the map camera, whose zoom can be read both through its public field
 * and through getZoom.
 */
package com.bosch.myspin.keyboardlib;

/**
 * The camera of the map page as last reported by the page: centre, bearing, tilt and zoom.
 */
public class MapCameraPosition {

    public final MapLatLng target;
    public final float bearing;
    public final float tilt;
    public final float zoom;

    public MapCameraPosition(MapLatLng target, float bearing, float tilt, float zoom) {
        this.target = target;
        this.bearing = bearing;
        this.tilt = tilt;
        this.zoom = zoom;
    }

    /**
     * @return the zoom level of the camera
     */
    public float getZoom() {
        return zoom;
    }
}
