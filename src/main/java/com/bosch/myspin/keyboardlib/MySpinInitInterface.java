/*
 * Lets the launcher configure, start and stop the service and add whitelisted apps across
 * processes, using the Binder stub and proxy pattern. The service subclasses Stub, and callers get
 * a Proxy from asInterface unless the object lives in their own process. Each Proxy method writes
 * the interface token and then its arguments in a fixed order, and sends a synchronous
 * transaction. The transaction code picks the matching case in Stub.onTransact, which checks the
 * token, reads the arguments in that same order and calls the service's implementation. Replies
 * carry only the exception header, so a failure written by the service is rethrown in the caller.
 * Transaction codes and argument order must stay in step on both sides.
 */
package com.bosch.myspin.keyboardlib;

import android.os.Binder;
import android.os.Bundle;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

import com.bosch.myspin.serverimpl.whitelist.PackageInfo;
import com.bosch.myspin.serversdk.ConnectedScreenConfiguration;

import java.util.List;

/**
 * Binder interface with which the launcher configures and starts the MySpinService (bind action
 * com.bosch.myspin.ACTION_BIND_MYSPIN_INIT_INTERFACE).
 */
public interface MySpinInitInterface extends IInterface {

    /**
     * A null screenConfiguration is allowed: it travels as a 0 flag and arrives as null, and
     * connectionText is written after it.
     */
    void configureConnectedScreen(ConnectedScreenConfiguration screenConfiguration, String connectionText)
            throws RemoteException;

    /**
     * The bundle is sent as a presence flag followed by its parcel form, so a null bundle reaches
     * the service as null.
     */
    void startMySpinService(Bundle startMySpinServiceData) throws RemoteException;

    void stopMySpinService() throws RemoteException;

    /**
     * The list is written as a typed list and rebuilt on the service side with
     * PackageInfo.CREATOR; a null list goes out as a count of -1 and comes back as null.
     */
    void addWhitelistedApps(List<PackageInfo> whitelistedApps) throws RemoteException;

    /**
     * Service side of the interface.
     */
    abstract class Stub extends Binder implements MySpinInitInterface {
        /**
         * Written first in every request and checked by enforceInterface; queryLocalInterface also
         * looks objects up by it, so it must be identical on both ends.
         */
        private static final String DESCRIPTOR = "com.bosch.myspin.keyboardlib.MySpinInitInterface";
        /**
         * The codes start at FIRST_CALL_TRANSACTION and go up by one per method; renumbering only
         * one side would make the other side run the wrong method.
         */
        static final int TRANSACTION_configureConnectedScreen = IBinder.FIRST_CALL_TRANSACTION;
        static final int TRANSACTION_startMySpinService = IBinder.FIRST_CALL_TRANSACTION + 1;
        static final int TRANSACTION_stopMySpinService = IBinder.FIRST_CALL_TRANSACTION + 2;
        static final int TRANSACTION_addWhitelistedApps = IBinder.FIRST_CALL_TRANSACTION + 3;

        public Stub() {
            // Registers this object under DESCRIPTOR so that asInterface in the same process
            // returns it and skips the proxy.
            attachInterface(this, DESCRIPTOR);
        }

        /**
         * Returns a proxy for the binder, or the local object when it lives in this process.
         */
        public static MySpinInitInterface asInterface(IBinder binder) {
            if (binder == null) {
                return null;
            }
            // Non-null only when the binder is a local Binder attached with this descriptor; the
            // calls are then plain Java calls with no parceling.
            IInterface local = binder.queryLocalInterface(DESCRIPTOR);
            if (local instanceof MySpinInitInterface) {
                return (MySpinInitInterface) local;
            }
            return new Proxy(binder);
        }

        @Override
        public IBinder asBinder() {
            return this;
        }

        @Override
        protected boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
            switch (code) {
                // Answers the framework's descriptor query, which carries no interface token to
                // check.
                case INTERFACE_TRANSACTION:
                    reply.writeString(DESCRIPTOR);
                    return true;
                case TRANSACTION_configureConnectedScreen: {
                    data.enforceInterface(DESCRIPTOR);
                    // Reads the presence flag the proxy writes: nonzero means a configuration
                    // follows, 0 means null. The string has to be read after it, matching the
                    // proxy's write order.
                    ConnectedScreenConfiguration configuration = data.readInt() != 0
                            ? ConnectedScreenConfiguration.CREATOR.createFromParcel(data) : null;
                    configureConnectedScreen(configuration, data.readString());
                    // The success header is written only after the implementation returns, and the
                    // proxy's readException consumes it.
                    reply.writeNoException();
                    return true;
                }
                case TRANSACTION_startMySpinService: {
                    data.enforceInterface(DESCRIPTOR);
                    Bundle bundle = data.readInt() != 0 ? Bundle.CREATOR.createFromParcel(data) : null;
                    startMySpinService(bundle);
                    reply.writeNoException();
                    return true;
                }
                case TRANSACTION_stopMySpinService:
                    data.enforceInterface(DESCRIPTOR);
                    stopMySpinService();
                    reply.writeNoException();
                    return true;
                case TRANSACTION_addWhitelistedApps:
                    data.enforceInterface(DESCRIPTOR);
                    addWhitelistedApps(data.createTypedArrayList(PackageInfo.CREATOR));
                    reply.writeNoException();
                    return true;
                default:
                    // Codes outside this interface are passed on to Binder.
                    return super.onTransact(code, data, reply, flags);
            }
        }

        /**
         * Client-side implementation that turns each call into a transaction on remote and keeps
         * no other state.
         */
        private static final class Proxy implements MySpinInitInterface {
            private final IBinder remote;

            Proxy(IBinder remote) {
                this.remote = remote;
            }

            @Override
            public IBinder asBinder() {
                return remote;
            }

            @Override
            public void configureConnectedScreen(ConnectedScreenConfiguration screenConfiguration, String connectionText)
                    throws RemoteException {
                // Both parcels come from Android's pool and go back in finally, so they are
                // recycled even when transact or readException throws.
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    if (screenConfiguration != null) {
                        data.writeInt(1);
                        screenConfiguration.writeToParcel(data, 0);
                    } else {
                        data.writeInt(0);
                    }
                    data.writeString(connectionText);
                    // Flags 0 makes the call synchronous, so it blocks until the service's
                    // onTransact has finished.
                    remote.transact(TRANSACTION_configureConnectedScreen, data, reply, 0);
                    // Rethrows an exception that the service wrote into the reply; otherwise it
                    // only reads past the success header.
                    reply.readException();
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            @Override
            public void startMySpinService(Bundle startMySpinServiceData) throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    if (startMySpinServiceData != null) {
                        data.writeInt(1);
                        startMySpinServiceData.writeToParcel(data, 0);
                    } else {
                        data.writeInt(0);
                    }
                    remote.transact(TRANSACTION_startMySpinService, data, reply, 0);
                    reply.readException();
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            @Override
            public void stopMySpinService() throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    remote.transact(TRANSACTION_stopMySpinService, data, reply, 0);
                    reply.readException();
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            @Override
            public void addWhitelistedApps(List<PackageInfo> whitelistedApps) throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    data.writeTypedList(whitelistedApps);
                    remote.transact(TRANSACTION_addWhitelistedApps, data, reply, 0);
                    reply.readException();
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }
        }
    }
}
