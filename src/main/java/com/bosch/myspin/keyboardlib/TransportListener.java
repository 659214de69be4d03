package com.bosch.myspin.keyboardlib;

/**
 * Interface to receive events from {@link BluetoothTransport}.
 *
 */
public interface TransportListener {

    /**
     * Is called when the connection state changes.
     * <p>
     * Account for thread-safety if you access variables from outside the listener.
     *
     * @param state
     *            the now current state
     * @param error
     *            the most recent error, or <code>null</code> if there is no error
     */
    void onStateChanged(BluetoothConnectionState state, TransportError error);

    /**
     * Is called when a message was received from the presented IVI.
     * <p>
     * Account for thread-safety if you access variables from outside the listener.
     *
     * @param message
     *            the message
     */
    void onMessage(final String message);
}
