package com.bosch.myspin.keyboardlib;

/**
 * Exception indicating an error in a service configuration.
 */
public class ServiceConfigException extends KeyboardException {

    /**
     * Checked exception raised for errors in a service configuration.
     */
    public ServiceConfigException(final String message) {
        super(message);
    }
}
