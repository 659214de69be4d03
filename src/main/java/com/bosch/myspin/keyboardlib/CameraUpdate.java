/*
 * Wraps the script command text that moveCamera runs, and only this package can create one.
 */
package com.bosch.myspin.keyboardlib;

/**
 * A camera move of the map page, made by {@link CameraUpdateFactory} and applied with
 * {@link MapWrapper#moveCamera(CameraUpdate)}.
 */
public class CameraUpdate {

    /** The script command that moves the camera. */
    final String command;

    CameraUpdate(String command) {
        this.command = command;
    }
}
