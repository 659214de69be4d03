package com.bosch.myspin.keyboardlib;

/**
 * Exception indicating a problem in the cloud
 */
public class CloudException extends KeyboardException {

    /**
     * Checked exception for cloud-side failures, catchable as a KeyboardException.
     */
    public CloudException(final String message) {
        super(message);
    }
}
