/*
 * Keeps the host callback handed to the package-private constructor in a single private field.
 */
package com.bosch.myspin.myspinui;

import com.bosch.myspin.htmlcontainer.MySpinBridgeHostCallback;

/**
 * Holds the host callback of the bridge.
 */
class HostCallbackHolder {
    /**
     * The constructor. 
     * @param hostCallback Implementation of the host callback
     */
    HostCallbackHolder(MySpinBridgeHostCallback hostCallback) {
        this.hostCallback = hostCallback;
    }

    /** Host callback instance. */
    private MySpinBridgeHostCallback hostCallback;
}
