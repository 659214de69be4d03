/*
 * Base checked exception carrying only a message; SdkException extends it.
 */
package com.bosch.myspin.serversdk;

/**
 * Checked exception for failures in the mySPIN protocol and SDK layers.
 */
public class MySpinException extends Exception {

    public MySpinException(String message) {
        super(message);
    }
}
