/*
 * Wraps the client's binder in a Messenger so the server can send Messages back to that mySPIN
 * app, and pairs it with the client's ClientId and PackageName. Equality and hashing use only the
 * ClientId. Because of this, a hash-based collection holds at most one AppMessenger per client,
 * whatever binder each one wraps.
 */
package com.bosch.myspin.keyboardlib;

import android.os.IBinder;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;

import java.util.Objects;

/**
 * Instances of this class serve as pack for the {@link Messenger} object that allow to send the data to the
 * client application, along with the {@link ClientId} of the client application that has sent the request.
 */
public class AppMessenger {

    /**
     * the {@link Messenger} identifying the mySPIN aware application.
     */
    private final Messenger messenger;

    /**
     * Unique ClientId identifying the mySPIN app.
     */
    private final ClientId clientId;

    /**
     * Identifies the corresponding mySPIN aware application.
     */
    private final PackageName clientInfo;

    /**
     * This constructor prepares the messenger and client id.
     *
     * @param clientId the client id for the messenger.
     * @param messenger the binder of the messenger sending to the mySPIN application.
     */
    public AppMessenger(final ClientId clientId, final IBinder messenger) {
        // Only the binder is checked here; a null clientId is dereferenced below when the package
        // name is read, which throws a NullPointerException.
        if (messenger == null) {
            throw new IllegalArgumentException("messenger cannot be null!");
        }

        this.clientId = clientId;
        this.messenger = new Messenger(messenger);
        this.clientInfo = clientId.getPackageName();
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public int hashCode() {
        // Hashes only the clientId so that hashCode agrees with equals; the wrapped binder and
        // package name play no part.
        return Objects.hash(this.clientId);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public boolean equals(Object o) {
        // Two instances for the same client are equal even when they wrap different binders, so
        // adding a second one to a HashSet leaves the first in place.
        return o instanceof AppMessenger
                && Objects.equals(this.clientId, ((AppMessenger)o).getClientId());
    }

    /**
     * Send a {@link Message} object to the {@link Messenger}
     *
     * @param message the message to send to the messenger.
     * @throws RemoteException if call was unsuccessful
     */
    public void send(final Message message) throws RemoteException {
        messenger.send(message);
    }

    /**
     * Getter for the client id.
     *
     * @return the client id identifying the mySPIN application.
     */
    public ClientId getClientId() {
        return clientId;
    }

    /**
     * Getter for the {@link PackageName} of the client.
     * @return Returns the {@link PackageName}
     */
    public PackageName getClientInfo() {
        return clientInfo;
    }

    /**
     * Returns if app is authorized, i.e. its client id has a pid.
     * @return <code>true</code> if the app is authorized,
     * <code>false</code> otherwise
     */
    public boolean isAuthorized() {
        // Delegates entirely to the ClientId's pid check.
        return this.clientId.hasPid();
    }
}
