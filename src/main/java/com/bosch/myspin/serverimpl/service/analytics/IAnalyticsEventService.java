/*
 * Binder interface with one call, onAnalyticsEvent. On the sending side the Proxy writes the
 * interface token, a presence flag and the event into a parcel and transacts. On the receiving
 * side the Stub checks the token, reads the same layout back and calls its own onAnalyticsEvent.
 * asInterface picks between the two, so a caller in the same process calls the Stub directly. The
 * descriptor, the transaction code and the parcel layout must match on both sides.
 */
package com.bosch.myspin.serverimpl.service.analytics;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

/**
 * Binder interface of the analytics transmitter for the events of the service.
 */
public interface IAnalyticsEventService extends IInterface {

    void onAnalyticsEvent(AnalyticsEvent event) throws RemoteException;

    /**
     * Receiving side of the interface.
     */
    abstract class Stub extends Binder implements IAnalyticsEventService {
        private static final String DESCRIPTOR = "com.bosch.myspin.serverimpl.service.analytics.IAnalyticsEventService";
        static final int TRANSACTION_onAnalyticsEvent = IBinder.FIRST_CALL_TRANSACTION;

        public Stub() {
            // Lets queryLocalInterface in asInterface find this object when the binder is local.
            attachInterface(this, DESCRIPTOR);
        }

        /**
         * Returns a proxy for the binder, or the local object when it lives in this process.
         */
        public static IAnalyticsEventService asInterface(IBinder binder) {
            if (binder == null) {
                return null;
            }
            IInterface local = binder.queryLocalInterface(DESCRIPTOR);
            if (local instanceof IAnalyticsEventService) {
                return (IAnalyticsEventService) local;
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
                case TRANSACTION_onAnalyticsEvent:
                    data.enforceInterface(DESCRIPTOR);
                    // The int ahead of the event mirrors the Proxy: 0 means a null event, and any
                    // other value means an event follows.
                    onAnalyticsEvent(data.readInt() != 0 ? AnalyticsEvent.CREATOR.createFromParcel(data) : null);
                    // Lets the Proxy's readException return normally.
                    reply.writeNoException();
                    return true;
                default:
                    return super.onTransact(code, data, reply, flags);
            }
        }

        private static final class Proxy implements IAnalyticsEventService {
            private final IBinder remote;

            Proxy(IBinder remote) {
                this.remote = remote;
            }

            @Override
            public IBinder asBinder() {
                return remote;
            }

            @Override
            public void onAnalyticsEvent(AnalyticsEvent event) throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    if (event != null) {
                        data.writeInt(1);
                        event.writeToParcel(data, 0);
                    } else {
                        data.writeInt(0);
                    }
                    // Flags 0 make the call synchronous, so the sender waits until the Stub has
                    // handled the event.
                    remote.transact(TRANSACTION_onAnalyticsEvent, data, reply, 0);
                    reply.readException();
                } finally {
                    // Both parcels go back to the pool even when transact or readException throws.
                    reply.recycle();
                    data.recycle();
                }
            }
        }
    }
}
