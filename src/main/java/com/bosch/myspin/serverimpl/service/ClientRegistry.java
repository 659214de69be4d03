package com.bosch.myspin.serverimpl.service;

import com.bosch.myspin.keyboardlib.ClientId;
import com.bosch.myspin.keyboardlib.PackageName;

/**
 * Identifies the client apps that call into the service and tells their state.
 */
public interface ClientRegistry {

    /**
     * Returns the id of the app with the given uid and pid; throws IllegalArgumentException if
     * the uid has no package.
     */
    ClientId createClientId(int callingUid, int callingPid);

    /**
     * Returns true if the given client is not the foreground app.
     */
    boolean isClientInBackground(ClientId clientId);

    /**
     * Returns true if the given app may exchange OEM data with the head unit.
     */
    boolean isAppOemDataAuthorized(PackageName appId);
}
