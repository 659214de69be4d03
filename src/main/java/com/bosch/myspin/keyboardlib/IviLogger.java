package com.bosch.myspin.keyboardlib;

/**
 * Receives the protocol log of {@link BluetoothConnection}.
 */
public interface IviLogger {

    /**
     * @param time    ISO 8601 time of the entry.
     * @param type    ENTRY or ERROR.
     * @param message The logged text.
     */
    void log(String time, String type, String message);
}
