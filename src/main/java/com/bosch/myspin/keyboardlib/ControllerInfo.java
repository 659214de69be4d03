package com.bosch.myspin.keyboardlib;

import com.bosch.myspin.launcherlib.StatusInfo;

/**
 * Contains the status of a controller.
 */
public interface ControllerInfo extends StatusInfo {
    /**
     * Returns the status of the controller.
     *
     * @return The actual status of the controller.
     */
    StatusInfo.Status getStatus();

    /**
     * Returns the name of the controller.
     *
     * @return The name of the controller.
     */
    String getName();

    /**
     * Returns a description of the controller status.
     *
     * @return A description of the controller status.
     */
    String getDescription();
}
