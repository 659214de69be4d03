package com.bosch.myspin.keyboardlib;

import com.bosch.myspin.serversdk.focuscontrol.MySpinFocusControlEvent;

/**
 * Interface to be implemented by classes which handle focus events.
 */
public interface FocusEventHandler {

    /**
     * Handles a focus control event.
     *
     * @param focusControlEvent the event to handle.
     */
    boolean handleFocusEvent(MySpinFocusControlEvent focusControlEvent);
}
