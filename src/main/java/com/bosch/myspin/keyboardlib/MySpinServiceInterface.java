/*
 * Connects client apps to the service through Binder, in the stub and proxy pattern: the service
 * subclasses Stub, and callers get a Proxy from asInterface unless the object is in their own
 * process. Each Proxy method builds a parcel holding the interface token and its arguments, then
 * sends it synchronously through the shared call helper. Stub.onTransact reads the arguments in
 * the same order and writes a reply that starts with an exception header. For methods that return
 * a value, a boolean int or a flagged Bundle follows that header. Bundles always travel as a
 * presence flag followed by their parcel form, so null survives in both directions. The AppClient
 * given to appSelected crosses as a binder, which hands the service a handle for calls back into
 * the app.
 */
package com.bosch.myspin.keyboardlib;

import android.os.Binder;
import android.os.Bundle;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

/**
 * Binder interface of the MySpinService for client apps (bind action
 * com.bosch.myspin.ACTION_BIND_MYSPIN_SERVICE): app registration, connection state, frames,
 * client and service data and the numbered remote methods.
 */
public interface MySpinServiceInterface extends IInterface {

    /**
     * client may be null; it is then written as a null binder.
     */
    void appSelected(AppClient client, int activityId, String packageName, String activityName,
            int sdkVersion, Bundle attributes) throws RemoteException;

    boolean isConnected() throws RemoteException;

    /**
     * Only these three ints are sent; the frame data itself is not part of this transaction.
     */
    void onFrameAvailable(int sourceId, int userId, int dataLength) throws RemoteException;

    Bundle getClientData() throws RemoteException;

    Bundle getServiceData() throws RemoteException;

    /**
     * Each of these two calls carries many operations over a single transaction code: method
     * selects the operation and arguments holds its parameters; only callReturnMethod brings a
     * Bundle back.
     */
    void callMethod(int method, Bundle arguments) throws RemoteException;

    Bundle callReturnMethod(int method, Bundle arguments) throws RemoteException;

    /**
     * Service side of the interface.
     */
    abstract class Stub extends Binder implements MySpinServiceInterface {
        private static final String DESCRIPTOR = "com.bosch.myspin.keyboardlib.MySpinServiceInterface";
        /**
         * One code per method, in declaration order; proxy and stub must agree on the codes and on
         * the argument order of each.
         */
        static final int TRANSACTION_appSelected = IBinder.FIRST_CALL_TRANSACTION;
        static final int TRANSACTION_isConnected = IBinder.FIRST_CALL_TRANSACTION + 1;
        static final int TRANSACTION_onFrameAvailable = IBinder.FIRST_CALL_TRANSACTION + 2;
        static final int TRANSACTION_getClientData = IBinder.FIRST_CALL_TRANSACTION + 3;
        static final int TRANSACTION_getServiceData = IBinder.FIRST_CALL_TRANSACTION + 4;
        static final int TRANSACTION_callMethod = IBinder.FIRST_CALL_TRANSACTION + 5;
        static final int TRANSACTION_callReturnMethod = IBinder.FIRST_CALL_TRANSACTION + 6;

        public Stub() {
            attachInterface(this, DESCRIPTOR);
        }

        /**
         * Returns a proxy for the binder, or the local object when it lives in this process.
         */
        public static MySpinServiceInterface asInterface(IBinder binder) {
            if (binder == null) {
                return null;
            }
            // Returns the local object directly when the binder was attached in this process, so
            // no parceling takes place.
            IInterface local = binder.queryLocalInterface(DESCRIPTOR);
            if (local instanceof MySpinServiceInterface) {
                return (MySpinServiceInterface) local;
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
                case INTERFACE_TRANSACTION:
                    reply.writeString(DESCRIPTOR);
                    return true;
                case TRANSACTION_appSelected: {
                    data.enforceInterface(DESCRIPTOR);
                    // Reads in exactly the order Proxy.appSelected writes: binder, activity id,
                    // package name, activity name, SDK version, then the flagged attributes
                    // Bundle.
                    AppClient client = AppClient.Stub.asInterface(data.readStrongBinder());
                    int activityId = data.readInt();
                    String packageName = data.readString();
                    String activityName = data.readString();
                    int sdkVersion = data.readInt();
                    appSelected(client, activityId, packageName, activityName, sdkVersion, readBundle(data));
                    reply.writeNoException();
                    return true;
                }
                case TRANSACTION_isConnected: {
                    data.enforceInterface(DESCRIPTOR);
                    // The result is written after the exception header because the proxy reads it
                    // only after readException.
                    boolean connected = isConnected();
                    reply.writeNoException();
                    reply.writeInt(connected ? 1 : 0);
                    return true;
                }
                case TRANSACTION_onFrameAvailable:
                    data.enforceInterface(DESCRIPTOR);
                    // Java evaluates arguments from left to right, so the three reads land in
                    // sourceId, userId and dataLength, in the order the proxy writes them.
                    onFrameAvailable(data.readInt(), data.readInt(), data.readInt());
                    reply.writeNoException();
                    return true;
                case TRANSACTION_getClientData:
                    data.enforceInterface(DESCRIPTOR);
                    // writeResult puts the success header before the Bundle, because the proxy
                    // calls readException before readBundle.
                    writeResult(reply, getClientData());
                    return true;
                case TRANSACTION_getServiceData:
                    data.enforceInterface(DESCRIPTOR);
                    writeResult(reply, getServiceData());
                    return true;
                case TRANSACTION_callMethod: {
                    data.enforceInterface(DESCRIPTOR);
                    int method = data.readInt();
                    callMethod(method, readBundle(data));
                    reply.writeNoException();
                    return true;
                }
                case TRANSACTION_callReturnMethod: {
                    data.enforceInterface(DESCRIPTOR);
                    int method = data.readInt();
                    writeResult(reply, callReturnMethod(method, readBundle(data)));
                    return true;
                }
                default:
                    return super.onTransact(code, data, reply, flags);
            }
        }

        /**
         * The counterpart of writeBundle: a nonzero flag means a Bundle follows, 0 means null.
         */
        private static Bundle readBundle(Parcel parcel) {
            return parcel.readInt() != 0 ? Bundle.CREATOR.createFromParcel(parcel) : null;
        }

        private static void writeBundle(Parcel parcel, Bundle bundle) {
            if (bundle != null) {
                parcel.writeInt(1);
                bundle.writeToParcel(parcel, 0);
            } else {
                parcel.writeInt(0);
            }
        }

        /**
         * Shared by the three methods that return a Bundle, so they all use the same reply layout.
         */
        private static void writeResult(Parcel reply, Bundle result) {
            reply.writeNoException();
            writeBundle(reply, result);
        }

        /**
         * Client-side implementation; each method hands its request parcel to call, which takes
         * ownership of it.
         */
        private static class Proxy implements MySpinServiceInterface {
            private final IBinder remote;

            Proxy(IBinder remote) {
                this.remote = remote;
            }

            @Override
            public IBinder asBinder() {
                return remote;
            }

            /**
             * Every request starts with the token, which enforceInterface checks on the service
             * side.
             */
            private static Parcel obtain() {
                Parcel data = Parcel.obtain();
                data.writeInterfaceToken(DESCRIPTOR);
                return data;
            }

            /**
             * Sends the transaction and returns the reply, positioned after the exception header.
             * The caller recycles the reply.
             */
            private Parcel call(int code, Parcel data) throws RemoteException {
                // On success the caller owns the reply and must recycle it. On failure it is
                // recycled here, because the caller never receives it. data is recycled in every
                // case, so callers must not use it after passing it in.
                Parcel reply = Parcel.obtain();
                try {
                    remote.transact(code, data, reply, 0);
                    reply.readException();
                    return reply;
                } catch (RemoteException | RuntimeException e) {
                    reply.recycle();
                    throw e;
                } finally {
                    data.recycle();
                }
            }

            private Bundle callForBundle(int code, Parcel data) throws RemoteException {
                Parcel reply = call(code, data);
                try {
                    return readBundle(reply);
                } finally {
                    reply.recycle();
                }
            }

            @Override
            public void appSelected(AppClient client, int activityId, String packageName, String activityName,
                    int sdkVersion, Bundle attributes) throws RemoteException {
                Parcel data = obtain();
                data.writeStrongBinder(client != null ? client.asBinder() : null);
                data.writeInt(activityId);
                data.writeString(packageName);
                data.writeString(activityName);
                data.writeInt(sdkVersion);
                writeBundle(data, attributes);
                // No result is read, so the reply is recycled straight away.
                call(TRANSACTION_appSelected, data).recycle();
            }

            @Override
            public boolean isConnected() throws RemoteException {
                Parcel reply = call(TRANSACTION_isConnected, obtain());
                try {
                    // Any nonzero int counts as true, which matches the 1 or 0 the stub writes.
                    return reply.readInt() != 0;
                } finally {
                    reply.recycle();
                }
            }

            @Override
            public void onFrameAvailable(int sourceId, int userId, int dataLength) throws RemoteException {
                Parcel data = obtain();
                data.writeInt(sourceId);
                data.writeInt(userId);
                data.writeInt(dataLength);
                call(TRANSACTION_onFrameAvailable, data).recycle();
            }

            @Override
            public Bundle getClientData() throws RemoteException {
                return callForBundle(TRANSACTION_getClientData, obtain());
            }

            @Override
            public Bundle getServiceData() throws RemoteException {
                return callForBundle(TRANSACTION_getServiceData, obtain());
            }

            @Override
            public void callMethod(int method, Bundle arguments) throws RemoteException {
                Parcel data = obtain();
                data.writeInt(method);
                writeBundle(data, arguments);
                call(TRANSACTION_callMethod, data).recycle();
            }

            @Override
            public Bundle callReturnMethod(int method, Bundle arguments) throws RemoteException {
                Parcel data = obtain();
                data.writeInt(method);
                writeBundle(data, arguments);
                // callForBundle recycles both parcels; a null Bundle from the service arrives here
                // as null.
                return callForBundle(TRANSACTION_callReturnMethod, data);
            }
        }
    }
}
