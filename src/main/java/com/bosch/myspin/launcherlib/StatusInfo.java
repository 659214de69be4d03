/*
 * Read-only view of the launcher's connection status, of the versions of launcher, server and SDK,
 * and of the server and provider names.
 */
package com.bosch.myspin.launcherlib;

/**
 * Versions and names of the launcher, the MySpin server and the SDK.
 */
public interface StatusInfo {

    /**
     * The connection status of the launcher.
     */
    enum Status {
        CONNECTED,
        DISCONNECTED
    }

    SystemInfo.Version getLauncherVersion();

    SystemInfo.Version getServerVersion();

    SystemInfo.Version getSdkVersion();

    String getServerName();

    String getProviderName();
}
