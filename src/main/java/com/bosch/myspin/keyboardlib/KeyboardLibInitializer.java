/*
 * Turns on logcat output for the library's log4j loggers through a single static init method, and
 * the class cannot be instantiated.
 */
package com.bosch.myspin.keyboardlib;

import org.apache.log4j.Logger;

/**
 * Sets up the library for the app: the library's log4j loggers write to logcat.
 */
public final class KeyboardLibInitializer {

    private KeyboardLibInitializer() {
    }

    /**
     * Sets up the logcat logging once; later calls do nothing.
     */
    public static synchronized void init() {
        // Setup runs only while the root logger has no appender by this name, and synchronized
        // stops two concurrent first calls from both running it.
        if (Logger.getRootLogger().getAppender("log4jLogcatLogger") == null) {
            LoggerConfigurator.setupLogcatLogging();
        }
    }
}
