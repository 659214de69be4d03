/*
 * Declares the four voice control calls a client makes across processes, and a stub that a service
 * extends to receive them. The stub's onTransact checks each call's interface token, unpacks the
 * arguments, invokes the abstract method and writes a no-exception marker before any result.
 * Transaction codes follow declaration order from FIRST_CALL_TRANSACTION, so a client proxy must
 * use the same numbering.
 */
package com.bosch.myspin.keyboardlib;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

/**
 * Binder interface of the voice control of the head unit for client apps (bind action
 * com.bosch.myspin.ACTION_BIND_VOICECONTROL_INTERFACE).
 */
public interface IVoiceControl extends IInterface {

    boolean hasVoiceControlCapability() throws RemoteException;

    void requestVoiceControl(int flags) throws RemoteException;

    void resignVoiceControl(int flags) throws RemoteException;

    /**
     * Passes a binder, which the service side reads back with readStrongBinder.
     */
    void setVoiceControlMessenger(IBinder messengerBinder) throws RemoteException;

    /**
     * Service side of the interface.
     */
    abstract class VoiceControlStub extends Binder implements IVoiceControl {
        /**
         * The token each incoming call must carry; enforceInterface rejects a call whose token
         * differs.
         */
        private static final String DESCRIPTOR = "com.bosch.myspin.keyboardlib.IVoiceControl";
        static final int TRANSACTION_hasVoiceControlCapability = IBinder.FIRST_CALL_TRANSACTION;
        static final int TRANSACTION_requestVoiceControl = IBinder.FIRST_CALL_TRANSACTION + 1;
        static final int TRANSACTION_resignVoiceControl = IBinder.FIRST_CALL_TRANSACTION + 2;
        static final int TRANSACTION_setVoiceControlMessenger = IBinder.FIRST_CALL_TRANSACTION + 3;

        public VoiceControlStub() {
            // Registers this object under its descriptor, so queryLocalInterface returns it to
            // callers in the same process.
            attachInterface(this, DESCRIPTOR);
        }

        @Override
        public IBinder asBinder() {
            return this;
        }

        @Override
        protected boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
            switch (code) {
                case INTERFACE_TRANSACTION:
                    // Answers the framework's interface query with the descriptor.
                    reply.writeString(DESCRIPTOR);
                    return true;
                case TRANSACTION_hasVoiceControlCapability: {
                    data.enforceInterface(DESCRIPTOR);
                    boolean capable = hasVoiceControlCapability();
                    reply.writeNoException();
                    // Booleans travel as an int: 1 for true and 0 for false.
                    reply.writeInt(capable ? 1 : 0);
                    return true;
                }
                case TRANSACTION_requestVoiceControl:
                    data.enforceInterface(DESCRIPTOR);
                    requestVoiceControl(data.readInt());
                    reply.writeNoException();
                    return true;
                case TRANSACTION_resignVoiceControl:
                    data.enforceInterface(DESCRIPTOR);
                    resignVoiceControl(data.readInt());
                    reply.writeNoException();
                    return true;
                case TRANSACTION_setVoiceControlMessenger:
                    data.enforceInterface(DESCRIPTOR);
                    setVoiceControlMessenger(data.readStrongBinder());
                    reply.writeNoException();
                    return true;
                default:
                    // Unknown codes go to Binder, which handles the framework's own transactions
                    // and returns false for the rest.
                    return super.onTransact(code, data, reply, flags);
            }
        }
    }
}
