// Stands in for the cloud client library's invalid service configuration error (cloud client core).
package com.bosch.myspin.keyboardlib;

/**
 * Thrown when a service configuration lacks a required value.
 */
public class InvalidConfigException extends ConfigurationException {

    public InvalidConfigException(String message) {
        super(message);
    }
}
