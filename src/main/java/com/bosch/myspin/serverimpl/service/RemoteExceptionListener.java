/*
 * Called by ClientDisconnectHandler with each client it reports as unreachable.
 */
package com.bosch.myspin.serverimpl.service;

import com.bosch.myspin.keyboardlib.ClientId;

/**
 * Told when a client app can no longer be reached.
 */
public interface RemoteExceptionListener {

    void onRemoteException(ClientId clientId);
}
