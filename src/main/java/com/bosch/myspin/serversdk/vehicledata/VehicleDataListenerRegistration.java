/*
 * Defines a binder contract for adding and removing vehicle data listeners, where each listener is
 * passed as an IBinder. The nested stub is itself the Binder: onTransact decodes incoming
 * transaction codes, checks the interface token and then calls registerListener or
 * unregisterListener, which a subclass implements. Callers on the other side must write the same
 * descriptor and use the same code numbers.
 */
package com.bosch.myspin.serversdk.vehicledata;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

/**
 * Binder interface for registering and unregistering vehicle data listeners.
 * */
public interface VehicleDataListenerRegistration extends IInterface {

    abstract class VehicleDataListenerRegistrationStub extends Binder implements VehicleDataListenerRegistration {
        /** Interface descriptor */
        private static final String DESCRIPTOR = "com.bosch.myspin.serversdk.vehicledata.IVehicleDataListenerRegistration";

        /**
         * Codes are positional: register is the first call transaction and unregister the next, so
         * the calling side must use the same numbering.
         */
        private static final int TRANSACTION_registerListener = Binder.FIRST_CALL_TRANSACTION;
        private static final int TRANSACTION_unregisterListener = Binder.FIRST_CALL_TRANSACTION + 1;

        public VehicleDataListenerRegistrationStub() {
            // Attaching this object under DESCRIPTOR lets a same-process queryLocalInterface
            // lookup return it directly instead of a proxy.
            this.attachInterface(this, DESCRIPTOR);
        }

        @Override
        public boolean onTransact(final int code, final Parcel data, final Parcel reply, final int flags) throws RemoteException {
            switch (code) {
                case INTERFACE_TRANSACTION:
                    reply.writeString(DESCRIPTOR);
                    return true;
                case TRANSACTION_registerListener:
                    // enforceInterface throws a SecurityException when the token the caller wrote
                    // does not match DESCRIPTOR.
                    data.enforceInterface(DESCRIPTOR);
                    registerListener(data.readStrongBinder());
                    // No reply data is written; returning true only marks the transaction as
                    // handled.
                    return true;
                case TRANSACTION_unregisterListener:
                    data.enforceInterface(DESCRIPTOR);
                    unregisterListener(data.readStrongBinder());
                    return true;
                default:
                    // Unknown codes fall back to Binder's own handling.
                    return super.onTransact(code, data, reply, flags);
            }
        }

        @Override
        public IBinder asBinder() {
            return this;
        }
    }

    /**
     * Registers a listener.
     *
     * @param iBinder
     *         Binder of the listener to register.
     */
    void registerListener(IBinder iBinder) throws RemoteException;

    /**
     * Unregisters a listener.
     *
     * @param iBinder
     *         Binder of the listener to unregister.
     */
    void unregisterListener(IBinder iBinder) throws RemoteException;
}
