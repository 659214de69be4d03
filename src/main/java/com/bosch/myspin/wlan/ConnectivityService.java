/*
 * Defines the two-way Binder contract of the connectivity service: reading its state, registering
 * and removing listeners, and the disconnect and retry controls. asInterface gives a client either
 * the local stub or a Proxy. The Proxy writes the token and an optional listener binder, blocks
 * for the reply, rethrows any exception it carries and hands the reply to the calling method,
 * which reads the result and recycles the reply. On the service side onTransact checks the token,
 * calls the abstract method and writes writeNoException before any result. Every reply therefore
 * starts with an exception header, and for getConnectivityState a presence flag and the state
 * follow.
 */
package com.bosch.myspin.wlan;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.Parcelable;
import android.os.RemoteException;

/**
 * Binder interface of {@link WlanP2PConnectivityService}: the connectivity state, its listeners
 * and the connection controls.
 */
public interface ConnectivityService extends IInterface {

    /**
     * Server-side stub.
     */
    abstract class ConnectivityServiceStub extends Binder implements ConnectivityService {
        /** Interface descriptor */
        private static final String DESCRIPTOR = "com.bosch.myspin.wlan.IConnectivityService";

        /**
         * The Proxy and onTransact must agree on these five consecutive codes. Inserting one in
         * the middle shifts the meaning of every later call.
         */
        private static final int TRANSACTION_getConnectivityState = Binder.FIRST_CALL_TRANSACTION;
        private static final int TRANSACTION_registerConnectivityChangeListener = Binder.FIRST_CALL_TRANSACTION + 1;
        private static final int TRANSACTION_unregisterConnectivityChangeListener = Binder.FIRST_CALL_TRANSACTION + 2;
        private static final int TRANSACTION_disconnectIvi = Binder.FIRST_CALL_TRANSACTION + 3;
        private static final int TRANSACTION_retryConnection = Binder.FIRST_CALL_TRANSACTION + 4;

        public ConnectivityServiceStub() {
            // With the stub attached under DESCRIPTOR, asInterface in the service's own process
            // returns the stub itself instead of a Proxy.
            this.attachInterface(this, DESCRIPTOR);
        }

        /**
         * @return The service of the binder: the stub itself in the same process, else a proxy;
         * null for a null binder.
         */
        public static ConnectivityService asInterface(final IBinder binder) {
            if (binder == null) {
                return null;
            }
            // A local match means the caller shares the service's process, so its calls skip
            // parceling.
            IInterface local = binder.queryLocalInterface(DESCRIPTOR);
            if (local instanceof ConnectivityService) {
                return (ConnectivityService) local;
            }
            return new Proxy(binder);
        }

        @Override
        public IBinder asBinder() {
            return this;
        }

        @Override
        public boolean onTransact(final int code, final Parcel data, final Parcel reply, final int flags) throws RemoteException {
            switch (code) {
                case INTERFACE_TRANSACTION:
                    reply.writeString(DESCRIPTOR);
                    return true;
                case TRANSACTION_getConnectivityState:
                    data.enforceInterface(DESCRIPTOR);
                    ConnectivityState state = getConnectivityState();
                    // The Proxy consumes this header with readException before it reads any
                    // result, so it has to be written first.
                    reply.writeNoException();
                    if (state != null) {
                        reply.writeInt(1);
                        // PARCELABLE_WRITE_RETURN_VALUE tells the state it is being written as a
                        // return value. A null state goes out as flag 0 and becomes null again in
                        // the Proxy.
                        state.writeToParcel(reply, Parcelable.PARCELABLE_WRITE_RETURN_VALUE);
                    } else {
                        reply.writeInt(0);
                    }
                    return true;
                case TRANSACTION_registerConnectivityChangeListener:
                    data.enforceInterface(DESCRIPTOR);
                    // The listener arrives as a raw IBinder. Turning it into a
                    // ConnectivityListener is up to the implementing class, for example through
                    // ConnectivityListenerStub.asInterface.
                    registerConnectivityChangeListener(data.readStrongBinder());
                    reply.writeNoException();
                    return true;
                case TRANSACTION_unregisterConnectivityChangeListener:
                    data.enforceInterface(DESCRIPTOR);
                    unregisterConnectivityChangeListener(data.readStrongBinder());
                    reply.writeNoException();
                    return true;
                case TRANSACTION_disconnectIvi:
                    data.enforceInterface(DESCRIPTOR);
                    disconnectIvi();
                    reply.writeNoException();
                    return true;
                case TRANSACTION_retryConnection:
                    data.enforceInterface(DESCRIPTOR);
                    retryConnection();
                    reply.writeNoException();
                    return true;
                default:
                    return super.onTransact(code, data, reply, flags);
            }
        }

        /**
         * Calls a service in another process.
         */
        private static class Proxy implements ConnectivityService {

            private final IBinder remote;

            Proxy(final IBinder remote) {
                this.remote = remote;
            }

            @Override
            public IBinder asBinder() {
                return remote;
            }

            /**
             * Sends a call and returns its reply, which the caller recycles.
             */
            private Parcel call(final int code, final boolean withBinder, final IBinder binder) throws RemoteException {
                // Two pooled parcels are used. data is always recycled here. reply is returned to
                // the caller on success and recycled here only when an exception leaves the
                // method.
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    // Only the two listener calls carry a binder after the token. The other three
                    // send nothing but the token.
                    if (withBinder) {
                        data.writeStrongBinder(binder);
                    }
                    // Flags 0 make the call synchronous: the thread blocks until the service's
                    // onTransact has filled the reply.
                    remote.transact(code, data, reply, 0);
                    // If the service side wrote an exception instead of writeNoException,
                    // readException rethrows it here. The catch below then recycles the reply.
                    reply.readException();
                    return reply;
                } catch (RemoteException | RuntimeException e) {
                    reply.recycle();
                    throw e;
                } finally {
                    data.recycle();
                }
            }

            @Override
            public ConnectivityState getConnectivityState() throws RemoteException {
                // The reply is recycled in finally, so it also goes back to the pool when building
                // the state from the parcel fails.
                Parcel reply = call(TRANSACTION_getConnectivityState, false, null);
                try {
                    // Mirrors the server's layout: flag 0 gives null, any other value means the
                    // state's fields follow.
                    return reply.readInt() != 0 ? ConnectivityState.CREATOR.createFromParcel(reply) : null;
                } finally {
                    reply.recycle();
                }
            }

            @Override
            public void registerConnectivityChangeListener(final IBinder listener) throws RemoteException {
                // The void calls have no result to read, so the reply that call hands over is
                // recycled at once.
                call(TRANSACTION_registerConnectivityChangeListener, true, listener).recycle();
            }

            @Override
            public void unregisterConnectivityChangeListener(final IBinder listener) throws RemoteException {
                call(TRANSACTION_unregisterConnectivityChangeListener, true, listener).recycle();
            }

            @Override
            public void disconnectIvi() throws RemoteException {
                call(TRANSACTION_disconnectIvi, false, null).recycle();
            }

            @Override
            public void retryConnection() throws RemoteException {
                call(TRANSACTION_retryConnection, false, null).recycle();
            }
        }
    }

    /**
     * @return The current connectivity state.
     */
    ConnectivityState getConnectivityState() throws RemoteException;

    /**
     * Adds a {@link ConnectivityListener}, which gets the current state at once.
     *
     * @param listener Binder of the listener.
     */
    void registerConnectivityChangeListener(IBinder listener) throws RemoteException;

    /**
     * Removes a {@link ConnectivityListener}.
     *
     * @param listener Binder of the listener.
     */
    void unregisterConnectivityChangeListener(IBinder listener) throws RemoteException;

    /**
     * Tells the service the IVI was disconnected, so that it checks the permissions again.
     */
    void disconnectIvi() throws RemoteException;

    /**
     * Retries the connection; when already connected, CONNECTED is announced again.
     */
    void retryConnection() throws RemoteException;
}
