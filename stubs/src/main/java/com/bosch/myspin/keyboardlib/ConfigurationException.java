// Stands in for the cloud client library's configuration error (cloud client core).
package com.bosch.myspin.keyboardlib;

/**
 * Thrown when the cloud client or one of its services can't be configured.
 */
public class ConfigurationException extends RuntimeException {

    public ConfigurationException(String message) {
        super(message);
    }

    public ConfigurationException(String message, Throwable cause) {
        super(message, cause);
    }
}
