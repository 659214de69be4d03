package com.bosch.myspin.keyboardlib;

/**
 * Callback for controllers to support focus and touch mode on used views and devices.
 */
public interface FocusModeCallback {

    /**
     * Called from applyMode once the window's touch mode is known.
     */
    public void setFocusEnabled(boolean enabled);

    public void setTouchEnabled(boolean enabled);
}
