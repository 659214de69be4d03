/*
 * Callback that SdkInfo calls with an edit text's focus state while a head unit is connected.
 */
package com.bosch.myspin.serversdk;

/**
 * Listener for the visibility of the keyboard shown on the head unit.
 */
public interface KeyboardVisibilityListener {

    void onKeyboardVisibilityChanged(boolean visible);
}
