package com.bosch.myspin.keyboardlib;

/**
 * Exception indicating an error on accessing a service.
 */
public class ServiceAccessException extends KeyboardException {

    /**
     * Checked exception raised for errors while accessing a service.
     */
    public ServiceAccessException(final String message) {
        super(message);
    }

}
