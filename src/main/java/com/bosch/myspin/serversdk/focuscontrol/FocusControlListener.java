/*
 * Callback that a registered listener implements to receive each head unit knob or key event.
 */
package com.bosch.myspin.serversdk.focuscontrol;

/**
 * Receives the rotary knob and key events of the head unit while registered at the SDK.
 */
public interface FocusControlListener {

    void onFocusControlEvent(MySpinFocusControlEvent event);
}
