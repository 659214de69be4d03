/*
 * Checked cloud exception built from a message only, with no cause.
 */
package com.bosch.myspin.keyboardlib;

public class CloudRequestException extends CloudException2 {
    public CloudRequestException(String s) {
        super(s);
    }
}
