/*
 * Immutable holder of a connection's UUID that also gives access to the SDK version. getSdkInfo
 * returns a new, stateless SdkVersion on each call. That object asks MySpinServer.getInstance()
 * for the version name every time getVersion runs, so the value is never cached here.
 */
package com.bosch.myspin.keyboardlib;

import com.bosch.myspin.serversdk.SdkInfo;

import java.util.UUID;

/**
 * Information about the current connection to the head unit, used to group analytics events.
 */
public class ConnectionInfo {

    private final UUID connectionId;

    /**
     * @param connectionId the id of the current connection
     */
    public ConnectionInfo(UUID connectionId) {
        this.connectionId = connectionId;
    }

    /**
     * @return the id of the current connection
     */
    public UUID getConnectionId() {
        return connectionId;
    }

    /**
     * @return the SDK serving the connection
     */
    public SdkVersion getSdkInfo() {
        return new SdkVersion();
    }

    /**
     * Version of the SDK serving the connection.
     */
    public static class SdkVersion {

        /**
         * @return the version, e.g. "2.7.0"
         */
        public String getVersion() {
            return MySpinServer.getInstance().getVersionName();
        }
    }
}
