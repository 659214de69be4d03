/*
 * Binder interface through which the service calls back into a client app. A Stub receives
 * transactions and dispatches them to the app's methods, while the Proxy on the caller's side
 * writes the same arguments in the same order. Both sides number the methods identically and send
 * the descriptor token first, which onTransact checks.
 */
package com.bosch.myspin.keyboardlib;

import android.os.Binder;
import android.os.Bundle;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;
import android.view.MotionEvent;

/**
 * Binder interface through which the MySpinService calls back into a registered client app:
 * connection state, client data, phone call state, frame requests, touch input and OEM data.
 */
public interface AppClient extends IInterface {

    void onConnectionStateChanged(boolean connected) throws RemoteException;

    void onClientData(Bundle clientData) throws RemoteException;

    void onPhoneCallStateChanged(int state) throws RemoteException;

    void onFrameRequest() throws RemoteException;

    void onMotionEvent(MotionEvent event) throws RemoteException;

    void onTouchEvent(int[] type, int[] x, int[] y, int[] id, int count) throws RemoteException;

    void sendOemData(int key, byte[] data) throws RemoteException;

    /**
     * Local side of the interface, implemented by the client app.
     */
    abstract class Stub extends Binder implements AppClient {
        private static final String DESCRIPTOR = "com.bosch.myspin.keyboardlib.AppClient";
        /**
         * Codes rise by one from FIRST_CALL_TRANSACTION. Stub and Proxy share these constants, so
         * inserting a method changes the codes of every method after it.
         */
        static final int TRANSACTION_onConnectionStateChanged = IBinder.FIRST_CALL_TRANSACTION;
        static final int TRANSACTION_onClientData = IBinder.FIRST_CALL_TRANSACTION + 1;
        static final int TRANSACTION_onPhoneCallStateChanged = IBinder.FIRST_CALL_TRANSACTION + 2;
        static final int TRANSACTION_onFrameRequest = IBinder.FIRST_CALL_TRANSACTION + 3;
        static final int TRANSACTION_onMotionEvent = IBinder.FIRST_CALL_TRANSACTION + 4;
        static final int TRANSACTION_onTouchEvent = IBinder.FIRST_CALL_TRANSACTION + 5;
        static final int TRANSACTION_sendOemData = IBinder.FIRST_CALL_TRANSACTION + 6;

        public Stub() {
            // Registering this object under the descriptor lets asInterface find it through
            // queryLocalInterface when caller and stub share a process.
            attachInterface(this, DESCRIPTOR);
        }

        /**
         * Returns a proxy for the binder, or the local object when it lives in this process.
         */
        public static AppClient asInterface(IBinder binder) {
            if (binder == null) {
                return null;
            }
            IInterface local = binder.queryLocalInterface(DESCRIPTOR);
            // In the same process, calls go straight to the object, with no parceling.
            if (local instanceof AppClient) {
                return (AppClient) local;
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
                // Answers the binder framework's query for the interface name.
                case INTERFACE_TRANSACTION:
                    reply.writeString(DESCRIPTOR);
                    return true;
                case TRANSACTION_onConnectionStateChanged:
                    // Rejects a parcel whose leading token is not this descriptor before any
                    // argument is read.
                    data.enforceInterface(DESCRIPTOR);
                    onConnectionStateChanged(data.readInt() != 0);
                    break;
                case TRANSACTION_onClientData:
                    data.enforceInterface(DESCRIPTOR);
                    // A leading 1 means a bundle follows; 0 stands for null, matching the Proxy's
                    // encoding.
                    onClientData(data.readInt() != 0 ? Bundle.CREATOR.createFromParcel(data) : null);
                    break;
                case TRANSACTION_onPhoneCallStateChanged:
                    data.enforceInterface(DESCRIPTOR);
                    onPhoneCallStateChanged(data.readInt());
                    break;
                case TRANSACTION_onFrameRequest:
                    data.enforceInterface(DESCRIPTOR);
                    onFrameRequest();
                    break;
                case TRANSACTION_onMotionEvent:
                    data.enforceInterface(DESCRIPTOR);
                    onMotionEvent(data.readInt() != 0 ? MotionEvent.CREATOR.createFromParcel(data) : null);
                    break;
                case TRANSACTION_onTouchEvent:
                    data.enforceInterface(DESCRIPTOR);
                    // The four arrays are read in the order the Proxy writes them, followed by the
                    // count.
                    onTouchEvent(data.createIntArray(), data.createIntArray(), data.createIntArray(),
                            data.createIntArray(), data.readInt());
                    break;
                case TRANSACTION_sendOemData:
                    data.enforceInterface(DESCRIPTOR);
                    sendOemData(data.readInt(), data.createByteArray());
                    break;
                // Unknown codes go to Binder's default handling, which reports them as not
                // handled.
                default:
                    return super.onTransact(code, data, reply, flags);
            }
            // The reply can be null for a one-way call, so the no-exception marker is written only
            // when a reply exists.
            if (reply != null) {
                reply.writeNoException();
            }
            return true;
        }

        private static class Proxy implements AppClient {
            private final IBinder remote;

            Proxy(IBinder remote) {
                this.remote = remote;
            }

            @Override
            public IBinder asBinder() {
                return remote;
            }

            /**
             * Sends synchronously with flags 0 and waits for the reply. readException rethrows an
             * exception the stub wrote into it. Both parcels are recycled afterwards, so callers
             * must not touch data again.
             */
            private void call(int code, Parcel data) throws RemoteException {
                Parcel reply = Parcel.obtain();
                try {
                    remote.transact(code, data, reply, 0);
                    reply.readException();
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            /**
             * Every request starts with the interface token that the stub's enforceInterface
             * expects.
             */
            private static Parcel obtain() {
                Parcel data = Parcel.obtain();
                data.writeInterfaceToken(DESCRIPTOR);
                return data;
            }

            @Override
            public void onConnectionStateChanged(boolean connected) throws RemoteException {
                Parcel data = obtain();
                data.writeInt(connected ? 1 : 0);
                call(TRANSACTION_onConnectionStateChanged, data);
            }

            @Override
            public void onClientData(Bundle clientData) throws RemoteException {
                Parcel data = obtain();
                if (clientData != null) {
                    data.writeInt(1);
                    // Writes the bundle after a flag of 1; a null bundle is sent as flag 0 with
                    // nothing after it.
                    clientData.writeToParcel(data, 0);
                } else {
                    data.writeInt(0);
                }
                call(TRANSACTION_onClientData, data);
            }

            @Override
            public void onPhoneCallStateChanged(int state) throws RemoteException {
                Parcel data = obtain();
                data.writeInt(state);
                call(TRANSACTION_onPhoneCallStateChanged, data);
            }

            @Override
            public void onFrameRequest() throws RemoteException {
                call(TRANSACTION_onFrameRequest, obtain());
            }

            @Override
            public void onMotionEvent(MotionEvent event) throws RemoteException {
                Parcel data = obtain();
                if (event != null) {
                    data.writeInt(1);
                    event.writeToParcel(data, 0);
                } else {
                    data.writeInt(0);
                }
                call(TRANSACTION_onMotionEvent, data);
            }

            @Override
            public void onTouchEvent(int[] type, int[] x, int[] y, int[] id, int count) throws RemoteException {
                Parcel data = obtain();
                data.writeIntArray(type);
                data.writeIntArray(x);
                data.writeIntArray(y);
                data.writeIntArray(id);
                data.writeInt(count);
                call(TRANSACTION_onTouchEvent, data);
            }

            @Override
            public void sendOemData(int key, byte[] oemData) throws RemoteException {
                Parcel data = obtain();
                data.writeInt(key);
                data.writeByteArray(oemData);
                call(TRANSACTION_sendOemData, data);
            }
        }
    }
}
