// Stands in for the cloud client library's named logger; hands the messages on to log4j (set up by LoggerConfigurator).
package com.bosch.myspin.keyboardlib;

import org.apache.log4j.Level;
import org.apache.log4j.Logger;

/**
 * Named logger of the cloud services. Messages take "{}" placeholders that are filled with the
 * arguments in order; a Throwable left over as last argument is logged with its stack trace.
 */
public class Logger2 {

    private final Logger logger;

    Logger2(String name) {
        logger = Logger.getLogger(name);
    }

    public void trace(String message, Object... args) {
        log(Level.TRACE, message, args);
    }

    public void debug(String message, Object... args) {
        log(Level.DEBUG, message, args);
    }

    public void info(String message, Object... args) {
        log(Level.INFO, message, args);
    }

    public void warn(String message, Object... args) {
        log(Level.WARN, message, args);
    }

    /** Logs a plain message at info level. */
    public void logMessage(String message) {
        log(Level.INFO, message);
    }

    /** Logs a message with placeholders at info level. */
    public void logFormatted(String message, Object... args) {
        log(Level.INFO, message, args);
    }

    private void log(Level level, String message, Object... args) {
        if (!logger.isEnabledFor(level)) {
            return;
        }
        StringBuilder text = new StringBuilder();
        int used = 0;
        int start = 0;
        int index;
        while ((index = message.indexOf("{}", start)) >= 0 && used < args.length) {
            text.append(message, start, index).append(args[used++]);
            start = index + 2;
        }
        text.append(message.substring(start));
        Throwable throwable = used < args.length && args[args.length - 1] instanceof Throwable
                ? (Throwable) args[args.length - 1] : null;
        logger.log(level, text.toString(), throwable);
    }
}
