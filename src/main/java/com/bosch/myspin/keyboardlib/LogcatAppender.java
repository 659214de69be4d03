package com.bosch.myspin.keyboardlib;

import android.util.Log;

/**
 * Appender that writes log events to logcat.
 */

public class LogcatAppender extends bew {

    /**
     * Log event into logcat, using the logcat priority that matches the event's level
     * @param event the logging event
     */

    @Override
    public void a(bfz event) {

        switch (event.b().a()) {
            case 50000:
                Log.wtf(event.c(), event.f());
                return;

            case 40000:
                Log.e(event.c(), event.f());
                return;

            case 30000:
                Log.w(event.c(), event.f());
                return;

            case 20000:
                Log.i(event.c(), event.f());
                return;

            case 10000:
                Log.d(event.c(), event.f());
                return;

            case 5000:
                Log.v(event.c(), event.f());
                return;
        }
    }
}
