package com.bosch.myspin.keyboardlib;

/**
 * An API of the smart phone side controller.
 */
public interface PrivateMySpinController {
    /**
     * Observe the status changes and receive a notification, when it is changed.
     *
     * @param listener to be informed
     */
    void addListener(ControllerListener listener);

    /**
     * Sets the active state.
     *
     * @param isActive the new active state.
     * @return the result reported by the controller.
     */
    boolean setActive(boolean isActive);

    /**
     * Removes the listener from the observed listeners.
     *
     * @param listener to be removed
     */
    void removeListener(ControllerListener listener);

    /**
     * Returns the controller status.
     *
     * @return The information about the controller.
     */
    ControllerInfo getInfo();

    /**
     * @return information about the current connection
     */
    ConnectionInfo getCurrentConnection();

    /**
     * A class to observe the changes.
     */
    interface ControllerListener {
        /**
         * A callback for observing the status.
         */
        void onChanged();
    }
}
