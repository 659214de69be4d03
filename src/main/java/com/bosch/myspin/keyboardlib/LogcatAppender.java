/*
 * Forwards log4j events to Android logcat, using the logger name as the tag and the rendered
 * message as the text.
 */
package com.bosch.myspin.keyboardlib;

import android.util.Log;

import org.apache.log4j.WriterAppender;
import org.apache.log4j.spi.LoggingEvent;

/**
 * Appender that writes log events to logcat.
 */

public class LogcatAppender extends WriterAppender {

    /**
     * Log event into logcat, using the logcat priority that matches the event's level
     * @param event the logging event
     */

    @Override
    public void append(LoggingEvent event) {

        // The cases are log4j's integer levels FATAL, ERROR, WARN, INFO, DEBUG and TRACE, mapped
        // to wtf, e, w, i, d and v. Any other value falls through and the event is not written at
        // all. The layout set on the appender is not applied here.
        switch (event.getLevel().toInt()) {
            case 50000:
                Log.wtf(event.getLoggerName(), event.getRenderedMessage());
                return;

            case 40000:
                Log.e(event.getLoggerName(), event.getRenderedMessage());
                return;

            case 30000:
                Log.w(event.getLoggerName(), event.getRenderedMessage());
                return;

            case 20000:
                Log.i(event.getLoggerName(), event.getRenderedMessage());
                return;

            case 10000:
                Log.d(event.getLoggerName(), event.getRenderedMessage());
                return;

            case 5000:
                Log.v(event.getLoggerName(), event.getRenderedMessage());
                return;
        }
    }
}
