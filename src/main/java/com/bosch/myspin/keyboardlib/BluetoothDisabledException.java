/*
 * Checked exception that carries only a message about Bluetooth being off.
 */
package com.bosch.myspin.keyboardlib;

/**
 * Thrown when Bluetooth is switched off.
 */
public class BluetoothDisabledException extends Exception {

    public BluetoothDisabledException(final String message) {
        super(message);
    }
}
