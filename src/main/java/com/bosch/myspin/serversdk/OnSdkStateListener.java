package com.bosch.myspin.serversdk;

/**
 * Listener for changes of the connection to the head unit.
 */
public interface OnSdkStateListener {

    /**
     * Called on the main thread when the connection to the head unit is established or lost.
     *
     * @param connected true if connected
     */
    void onConnectionStateChanged(boolean connected);
}
