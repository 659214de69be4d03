// Stands in for the cloud client library's file hash error (cloud client core).
package com.bosch.myspin.keyboardlib;

import java.io.IOException;

/**
 * Thrown when a stored file does not have the hash it is named by.
 */
public class InvalidHashException extends IOException {

    public InvalidHashException(String message) {
        super(message);
    }
}
