// Stands in for the cloud client library's client information struct (cloud client core).
package com.bosch.myspin.keyboardlib;

/**
 * Client data sent inside request bodies: the region the request is made for.
 */
public class ClientInfo {

    private String regionCode;

    public void setRegionCode(String regionCode) {
        this.regionCode = regionCode;
    }
}
