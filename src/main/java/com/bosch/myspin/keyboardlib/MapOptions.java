/*
 * A builder whose setters return the same object, so calls can be chained. Its package-private
 * fields are read only once, in MapSymbolRegistry's first onPageFinished, so changes made after
 * the page has loaded have no effect.
 */
package com.bosch.myspin.keyboardlib;

/**
 * Options the map page is created with; {@link MapSymbolRegistry} applies them once the page has
 * loaded.
 */
public class MapOptions {

    /**
     * By default the zoom runs from 3 to 16 with zoom controls shown, and the values are not
     * checked against each other.
     */
    int minZoom = 3;
    int maxZoom = 16;
    boolean zoomControlsEnabled = true;

    /**
     * @param minZoom the lowest zoom level the user can reach
     * @return the same options
     */
    public MapOptions minZoom(int minZoom) {
        this.minZoom = minZoom;
        return this;
    }

    /**
     * @param maxZoom the highest zoom level the user can reach
     * @return the same options
     */
    public MapOptions maxZoom(int maxZoom) {
        this.maxZoom = maxZoom;
        return this;
    }

    /**
     * @param enabled true to show the page's own zoom controls
     * @return the same options
     */
    public MapOptions zoomControlsEnabled(boolean enabled) {
        this.zoomControlsEnabled = enabled;
        return this;
    }
}
