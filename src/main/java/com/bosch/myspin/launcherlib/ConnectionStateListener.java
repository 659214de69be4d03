package com.bosch.myspin.launcherlib;

/**
 * Listener informed about changes of the {@link MySpinConnectionState}.
 */
public interface ConnectionStateListener {

    /**
     * Called when the connection state changed.
     *
     * @param state the new connection state
     */
    void onConnectionStateChanged(MySpinConnectionState state);
}
