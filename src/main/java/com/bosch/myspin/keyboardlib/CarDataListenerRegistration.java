/*
 * Binder interface with register and unregister calls that each take one binder; Stub decodes
 * incoming transactions and calls the abstract methods, which a service implements.
 */
package com.bosch.myspin.keyboardlib;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

/**
 * Binder interface with which apps of the 1.1 SDK register their car data messenger (bind action
 * com.bosch.myspin.ACTION_BIND_ELISTENER_REGISTRATION).
 */
public interface CarDataListenerRegistration extends IInterface {

    void registerOnCarDataChangeListener(IBinder binder) throws RemoteException;

    void unregisterOnCarDataChangeListener(IBinder binder) throws RemoteException;

    /**
     * Service side of the interface.
     */
    abstract class Stub extends Binder implements CarDataListenerRegistration {
        /**
         * Callers must write this exact token, since enforceInterface rejects a parcel whose token
         * differs.
         */
        private static final String DESCRIPTOR = "com.bosch.myspin.keyboardlib.CarDataListenerRegistration";
        static final int TRANSACTION_registerOnCarDataChangeListener = IBinder.FIRST_CALL_TRANSACTION;
        static final int TRANSACTION_unregisterOnCarDataChangeListener = IBinder.FIRST_CALL_TRANSACTION + 1;

        public Stub() {
            // Lets a caller in the same process get this object itself back from
            // queryLocalInterface instead of a proxy.
            attachInterface(this, DESCRIPTOR);
        }

        @Override
        public IBinder asBinder() {
            return this;
        }

        @Override
        protected boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
            switch (code) {
                // Answers the standard descriptor query with the token, with no interface check.
                case INTERFACE_TRANSACTION:
                    reply.writeString(DESCRIPTOR);
                    return true;
                case TRANSACTION_registerOnCarDataChangeListener:
                    // Reads the token and then one binder, so the caller must write them to the
                    // parcel in that order.
                    data.enforceInterface(DESCRIPTOR);
                    registerOnCarDataChangeListener(data.readStrongBinder());
                    reply.writeNoException();
                    return true;
                case TRANSACTION_unregisterOnCarDataChangeListener:
                    data.enforceInterface(DESCRIPTOR);
                    unregisterOnCarDataChangeListener(data.readStrongBinder());
                    reply.writeNoException();
                    return true;
                default:
                    // Unknown codes go to Binder's default handling.
                    return super.onTransact(code, data, reply, flags);
            }
        }
    }
}
