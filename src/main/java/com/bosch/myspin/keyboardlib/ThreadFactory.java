/*
 * Builds CompressionThread instances with the given name; create is createThread with a null
 * callback, and neither method keeps a reference to the thread it returns.
 */
package com.bosch.myspin.keyboardlib;

import android.os.Handler;

/**
 * Creates the worker threads of the service and the client library.
 */
public final class ThreadFactory {

    private ThreadFactory() {
    }

    /**
     * Creates a worker thread that runs posted tasks.
     */
    public static CompressionThread create(String name) {
        return new CompressionThread(name, null);
    }

    /**
     * Creates a worker thread whose messages are handled by the given callback.
     */
    public static CompressionThread createThread(String name, Handler.Callback callback) {
        return new CompressionThread(name, callback);
    }
}
