package com.bosch.myspin.launcherlib.internal;

import com.bosch.myspin.serversdk.LauncherStatus;

/**
 * Interface to notify the listener about any MySPIN
 * Launcher State Changed
 * 
 */
public interface LauncherStateListener {

    /**
     * Sets the MySPIN Launcher State
     * 
     * @param launcherState the new launcher state
     */
    void setLauncherState(LauncherStatus.Visibility launcherState);

}
