// Stands in for the cloud client library's news update request (cloud client core).
package com.bosch.myspin.keyboardlib;

import java.util.HashMap;
import java.util.Map;

/**
 * Parameters of a news update: the vehicle data the news may depend on, by vehicle data key.
 */
public class UpdateRequest {

    private Map<String, String> vehicleData = new HashMap<>();

    public Map<String, String> getVehicleData() {
        return vehicleData;
    }

    public void setVehicleData(Map<String, String> vehicleData) {
        this.vehicleData = vehicleData;
    }
}
