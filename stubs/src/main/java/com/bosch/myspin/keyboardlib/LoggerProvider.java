// Stands in for the cloud client library's logger factory.
package com.bosch.myspin.keyboardlib;

/**
 * Gives out the named loggers of the cloud services.
 */
public final class LoggerProvider {

    private LoggerProvider() {
    }

    public static Logger2 getLogger(String name) {
        return new Logger2(name);
    }
}
