/*
 * Checked cloud exception built from a message, optionally wrapping the underlying cause.
 */
package com.bosch.myspin.keyboardlib;

public class CloudServiceException extends CloudException2 {
    public CloudServiceException(String s) {
        super(s);
    }

    public CloudServiceException(String s, Throwable throwable) {
        super(s, throwable);
    }
}
