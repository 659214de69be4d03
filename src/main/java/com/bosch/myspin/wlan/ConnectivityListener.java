/*
 * Defines the Binder contract through which the connectivity service pushes connectivity events to
 * listeners, which may live in another process. asInterface gives a caller either the local stub
 * or a Proxy around a remote binder. The Proxy sends each call as a one-way transaction: the
 * interface token first, then, for a state change, a presence flag and the state. The stub's
 * onTransact reads the parcel in that same order and calls the abstract methods. Both sides must
 * use the same transaction codes and layout.
 */
package com.bosch.myspin.wlan;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

/**
 * Binder interface of the listeners that {@link WlanP2PConnectivityService} informs about its
 * connectivity.
 */
public interface ConnectivityListener extends IInterface {

    /**
     * Listener-side stub.
     */
    abstract class ConnectivityListenerStub extends Binder implements ConnectivityListener {
        /** Interface descriptor */
        private static final String DESCRIPTOR = "com.bosch.myspin.wlan.IConnectivityListener";

        /**
         * The codes are consecutive from FIRST_CALL_TRANSACTION. The Proxy sends these constants
         * and onTransact switches on them, so renumbering one changes what a peer's call means.
         */
        private static final int TRANSACTION_onConnectivityStateChanged = Binder.FIRST_CALL_TRANSACTION;
        private static final int TRANSACTION_onConnectionStopped = Binder.FIRST_CALL_TRANSACTION + 1;
        private static final int TRANSACTION_onRetryWifiConnection = Binder.FIRST_CALL_TRANSACTION + 2;

        public ConnectivityListenerStub() {
            // Registering this stub under DESCRIPTOR lets queryLocalInterface in asInterface find
            // it when the binder is used inside the same process.
            this.attachInterface(this, DESCRIPTOR);
        }

        /**
         * @return The listener of the binder: the stub itself in the same process, else a proxy;
         * null for a null binder.
         */
        public static ConnectivityListener asInterface(final IBinder binder) {
            if (binder == null) {
                return null;
            }
            // In the same process this returns the stub attached in the constructor, so calls
            // reach it directly without any parceling.
            IInterface local = binder.queryLocalInterface(DESCRIPTOR);
            if (local instanceof ConnectivityListener) {
                return (ConnectivityListener) local;
            }
            // Otherwise each call is marshalled through a Proxy that transacts on the binder.
            return new Proxy(binder);
        }

        @Override
        public IBinder asBinder() {
            return this;
        }

        @Override
        public boolean onTransact(final int code, final Parcel data, final Parcel reply, final int flags) throws RemoteException {
            switch (code) {
                // INTERFACE_TRANSACTION is the platform's query for the descriptor, answered so
                // that the peer can check which interface it holds.
                case INTERFACE_TRANSACTION:
                    reply.writeString(DESCRIPTOR);
                    return true;
                case TRANSACTION_onConnectivityStateChanged:
                    // enforceInterface checks the token that the Proxy wrote with
                    // writeInterfaceToken and throws on a mismatch, before any argument is read.
                    data.enforceInterface(DESCRIPTOR);
                    // The leading int is the Proxy's presence flag: 0 delivers null to the
                    // listener, and any other value means a ConnectivityState follows and is built
                    // by its CREATOR.
                    onConnectivityStateChanged(data.readInt() != 0 ? ConnectivityState.CREATOR.createFromParcel(data) : null);
                    return true;
                case TRANSACTION_onConnectionStopped:
                    data.enforceInterface(DESCRIPTOR);
                    onConnectionStopped();
                    return true;
                case TRANSACTION_onRetryWifiConnection:
                    data.enforceInterface(DESCRIPTOR);
                    onRetryWifiConnection();
                    return true;
                default:
                    // Unknown codes fall through to Binder's own handling.
                    return super.onTransact(code, data, reply, flags);
            }
        }

        /**
         * Calls a listener in another process. The calls are one-way.
         */
        private static class Proxy implements ConnectivityListener {

            private final IBinder remote;

            Proxy(final IBinder remote) {
                this.remote = remote;
            }

            @Override
            public IBinder asBinder() {
                return remote;
            }

            /**
             * All three calls share this marshalling. The state is written only for the
             * state-change code, so the other two methods pass null and it is ignored.
             */
            private void call(final int code, final ConnectivityState state) throws RemoteException {
                Parcel data = Parcel.obtain();
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    if (code == TRANSACTION_onConnectivityStateChanged) {
                        // Example: a non-null state gives the token, then 1, then the state's
                        // fields. A null state gives the token and 0, which onTransact turns back
                        // into null.
                        if (state != null) {
                            data.writeInt(1);
                            state.writeToParcel(data, 0);
                        } else {
                            data.writeInt(0);
                        }
                    }
                    // FLAG_ONEWAY makes transact return without waiting for the listener. No reply
                    // parcel is needed, and an exception thrown in the listener does not come back
                    // to the caller.
                    remote.transact(code, data, null, IBinder.FLAG_ONEWAY);
                } finally {
                    // The data parcel comes from the pool through obtain and goes back to it in
                    // finally, even when transact throws.
                    data.recycle();
                }
            }

            @Override
            public void onConnectivityStateChanged(final ConnectivityState state) throws RemoteException {
                call(TRANSACTION_onConnectivityStateChanged, state);
            }

            @Override
            public void onConnectionStopped() throws RemoteException {
                call(TRANSACTION_onConnectionStopped, null);
            }

            @Override
            public void onRetryWifiConnection() throws RemoteException {
                call(TRANSACTION_onRetryWifiConnection, null);
            }
        }
    }

    /**
     * Called when the connectivity state changed, and once on registration.
     */
    void onConnectivityStateChanged(ConnectivityState state) throws RemoteException;

    /**
     * Called when the connection is stopped and the service ends.
     */
    void onConnectionStopped() throws RemoteException;

    /**
     * Called when the Wi-Fi connection failed in a way the service doesn't retry by itself.
     */
    void onRetryWifiConnection() throws RemoteException;
}
