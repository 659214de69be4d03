// Stands in for the cloud client library's vehicle data entry of an app (cloud client core).
package com.bosch.myspin.keyboardlib;

/**
 * A vehicle data key an app may receive, and whether it is urgent.
 */
public class VehicleInfo {

    private final long key;
    private final boolean urgent;

    public VehicleInfo(long key, boolean urgent) {
        this.key = key;
        this.urgent = urgent;
    }
}
