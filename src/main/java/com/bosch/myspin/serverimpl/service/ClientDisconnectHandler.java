/*
 * Deduplicates reports of unreachable clients: the first report per client reaches the listener,
 * and later ones are dropped. This lasts until the client registers or unregisters again, or until
 * reset clears all clients. The three report methods behave alike.
 */
package com.bosch.myspin.serverimpl.service;

import com.bosch.myspin.keyboardlib.ClientId;
import com.bosch.myspin.keyboardlib.RegisteredApp;

import java.util.HashSet;
import java.util.Set;

/**
 * Collects the reports of client apps that can no longer be reached and tells the listener once
 * per client, until the client registers again.
 */
public class ClientDisconnectHandler {

    private final Set<ClientId> disconnectedClients = new HashSet<>();
    private RemoteExceptionListener listener;

    public synchronized void setListener(RemoteExceptionListener listener) {
        this.listener = listener;
    }

    /**
     * Reports a client that failed with a RemoteException.
     */
    public void onRemoteException(ClientId clientId) {
        final RemoteExceptionListener target;
        synchronized (this) {
            // A null id is ignored, and add returning false marks a client that was already
            // reported.
            if (clientId == null || !disconnectedClients.add(clientId)) {
                return;
            }
            // The listener is read under the lock but called after leaving it, so the callback
            // runs without this object's lock held.
            target = listener;
        }
        if (target != null) {
            target.onRemoteException(clientId);
        }
    }

    /**
     * Same as {@link #onRemoteException(ClientId)}.
     */
    public void disconnectClient(ClientId clientId) {
        onRemoteException(clientId);
    }

    /**
     * Same as {@link #onRemoteException(ClientId)}.
     */
    public void onClientDisconnected(ClientId clientId) {
        onRemoteException(clientId);
    }

    public synchronized void onAppRegistered(RegisteredApp app) {
        // Clearing the id lets a later failure of the re-registered client be reported again.
        disconnectedClients.remove(app.getClientId());
    }

    public synchronized void onAppUnregistered(RegisteredApp app) {
        disconnectedClients.remove(app.getClientId());
    }

    public synchronized void reset() {
        disconnectedClients.clear();
    }
}
