// Stands in for the cloud client library's allowed vehicle data struct (cloud client core).
package com.bosch.myspin.keyboardlib;

/**
 * A vehicle data key an app may receive, and whether it is urgent. WhitelistCache reads the two
 * fields as brand and model.
 */
public class AllowedVehicle {

    private final long key;
    private final boolean urgent;

    public AllowedVehicle(long key, boolean urgent) {
        this.key = key;
        this.urgent = urgent;
    }

    public long getBrand() {
        return key;
    }

    public boolean getModel() {
        return urgent;
    }
}
