/*
 * Defines the common base for ways of reaching a detected head unit. A subclass names its link
 * kind, maps it to a protocol connection type and opens a Link, which carries the two byte
 * streams. The base class only stores and checks the timeout that open() must respect. The
 * subclass reads it back through getTimeout() while waiting. getConnectionType() and open() are
 * package-private, so only classes in this package can implement them.
 */
package com.bosch.myspin.keyboardlib;

import android.content.Context;

import java.io.Closeable;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Where the link to a detected head unit comes from, and the time it may take to open it.
 */
public abstract class ConnectionSource {

    /**
     * An open link: the two byte streams to the head unit.
     */
    public interface Link extends Closeable {
        /**
         * May throw if the stream cannot be had; callers close the whole Link through Closeable
         * when done.
         */
        InputStream getInputStream() throws IOException;

        OutputStream getOutputStream() throws IOException;
    }

    /**
     * Fixed at construction and already validated, so subclasses can use it in open() without
     * rechecking.
     */
    private final int timeout;

    /**
     * @param timeout milliseconds the link may take to open
     * @throws IllegalArgumentException if the timeout is negative
     */
    protected ConnectionSource(int timeout) {
        // Zero is accepted; only negative values are rejected, e.g. -1 throws with the message
        // "timeout must be >= 0: -1".
        if (timeout < 0) {
            throw new IllegalArgumentException("timeout must be >= 0: " + timeout);
        }
        this.timeout = timeout;
    }

    public int getTimeout() {
        return timeout;
    }

    /** The name of the kind of link, for logging. */
    public abstract String getName();

    /** The kind of link for the protocol stacks. */
    abstract ProtocolSettings.ConnectionType getConnectionType();

    /**
     * Opens the link, waiting at most the timeout for it.
     *
     * @throws IOException if no link can be had
     */
    abstract Link open(Context context) throws IOException;
}
