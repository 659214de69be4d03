package com.bosch.myspin.launcherlib;

/**
 * The available results of the app list update.
 */
public enum UpdateResult {
    /**
     * The list is unchanged.
     */
    NO_CHANGES,
    /**
     * The list has changed.
     */
    CHANGES,
    /**
     * An error occurred.
     */
    ERROR,
    /**
     * The service is deactivated.
     */
    DEACTIVATED,
    /**
     * The current region is not supported.
     */
    CURRENT_REGION_NOT_SUPPORTED,
    /**
     * There is already an update running.
     */
    ALREADY_RUNNING
}
