/*
 * A HandlerThread whose single Handler is built lazily with the callback given at creation.
 * sendMessage and cancelTasks both go through that handler, so they act on one queue, and start
 * must run before either is used.
 */
package com.bosch.myspin.keyboardlib;

import android.os.Handler;
import android.os.HandlerThread;

/**
 * A worker thread with a message queue. Messages are handled by the callback given at creation,
 * or run as posted tasks.
 */
public class CompressionThread extends HandlerThread {

    private final Handler.Callback callback;
    private Handler handler;

    CompressionThread(String name, Handler.Callback callback) {
        super(name);
        this.callback = callback;
    }

    /**
     * Returns the handler of the thread; the thread must have been started.
     */
    public synchronized Handler getHandler() {
        if (handler == null) {
            // getLooper waits until a started thread has made its looper; the handler is built
            // once under the lock and then reused.
            handler = new Handler(getLooper(), callback);
        }
        return handler;
    }

    /**
     * Sends an empty message with the given code to the callback.
     */
    public void sendMessage(int what) {
        getHandler().sendEmptyMessage(what);
    }

    /**
     * Drops all tasks and messages that are still queued.
     */
    public void cancelTasks() {
        // A null token matches everything, so all pending messages and posted runnables are
        // removed.
        getHandler().removeCallbacksAndMessages(null);
    }
}
