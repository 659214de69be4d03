/*
 * Holds the map's zoom-control flag and pushes each change to the map page as script commands
 * through WebViewBridge. The constructor only seeds the cached value, so the page and the flag can
 * differ until the setter is first called.
 */
package com.bosch.myspin.keyboardlib;

/**
 * This holds map options whose setters push each change to the web view.
 */
public class MapUiSettings {

    /**
     * Cached copy of the last value given; the getter reads only this and never asks the page.
     */
    private boolean zoomControlsEnabled;

    /**
     * The constructor only records the value; no command is sent to the web view.
     */
    protected MapUiSettings(boolean zoomControlsEnabled) {
        this.zoomControlsEnabled = zoomControlsEnabled;
    }

    /**
     * Checks if the zoom control is enabled or not
     * 
     * @return true if the zoom control is enabled
     */
    public boolean isZoomControlsEnabled() {
        return zoomControlsEnabled;
    }

    /**
     * Enables or disables the zoom control
     * 
     * @param zoomControlsEnabled
     *            flag that enables or disables the zoom control in the MySpinMapView
     */
    public void setZoomControlsEnabled(boolean zoomControlsEnabled) {

        WebViewBridge.webViewExecuteCommand("javascript:mySpinMapOptionsZoomControl(" + zoomControlsEnabled + ")");
        // The first call only sets the zoom flag. This second call applies the options to the map,
        // so it must come after it.
        WebViewBridge.webViewExecuteCommand("javascript:mySpinMapSetMapOptions()");

        // Updated only after both commands have been sent.
        this.zoomControlsEnabled = zoomControlsEnabled;
    }

}
