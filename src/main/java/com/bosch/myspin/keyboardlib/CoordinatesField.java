/*
 * Latitude and longitude of a destination, each held as a FixedPointNumber.
 */
package com.bosch.myspin.keyboardlib;

/**
 * Latitude and longitude of a destination.
 */
public class CoordinatesField {
    public FixedPointNumber latitude = new FixedPointNumber();
    public FixedPointNumber longitude = new FixedPointNumber();
}
