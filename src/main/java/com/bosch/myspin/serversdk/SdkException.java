/*
 * Checked exception carrying only a message, thrown by SdkInfo when the service or head unit is
 * unavailable.
 */
package com.bosch.myspin.serversdk;

/**
 * Thrown by {@link SdkInfo} when a request cannot be answered, e.g. because no head unit is
 * connected.
 */
public class SdkException extends MySpinException {

    public SdkException(String message) {
        super(message);
    }
}
