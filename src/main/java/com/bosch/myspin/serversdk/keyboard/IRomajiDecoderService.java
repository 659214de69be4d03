/*
 * Binder contract for the romaji decoder: a client calls the four methods, and Stub on the service
 * side turns each incoming transaction code back into a call. For every code, Stub checks the
 * interface token and reads the arguments from data in the order the client wrote them. It then
 * calls the abstract method a subclass implements, and writes a no-exception marker followed by
 * the result into reply.
 */
package com.bosch.myspin.serversdk.keyboard;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

import com.bosch.myspin.serversdk.uielements.romajikeyboard.StrSegmentClause;
import com.bosch.myspin.serversdk.uielements.romajikeyboard.WnnWord;

import java.util.List;

/**
 * Binder interface of the romaji decoder service: prediction and conversion of Japanese input.
 */
public interface IRomajiDecoderService extends IInterface {

    boolean predict(String prevStr, String rightHandPart, int lengthToRemove, int composingStatus)
            throws RemoteException;

    List<StrSegmentClause> convert(List<String> prevStr, List<String> segments, int length) throws RemoteException;

    WnnWord getNextCandidate() throws RemoteException;

    void makeCandidateListOf(int clausePosition) throws RemoteException;

    /**
     * Service side of the interface.
     */
    abstract class Stub extends Binder implements IRomajiDecoderService {
        private static final String DESCRIPTOR = "com.bosch.myspin.serversdk.keyboard.IRomajiDecoderService";
        /**
         * Codes count up from FIRST_CALL_TRANSACTION in declaration order; the client side must
         * send the same numbers or calls reach the wrong method.
         */
        static final int TRANSACTION_predict = IBinder.FIRST_CALL_TRANSACTION;
        static final int TRANSACTION_convert = IBinder.FIRST_CALL_TRANSACTION + 1;
        static final int TRANSACTION_getNextCandidate = IBinder.FIRST_CALL_TRANSACTION + 2;
        static final int TRANSACTION_makeCandidateListOf = IBinder.FIRST_CALL_TRANSACTION + 3;

        public Stub() {
            // Registers this object under DESCRIPTOR so that a caller in the same process gets it
            // back from queryLocalInterface without marshalling.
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
                    // Replies with DESCRIPTOR to the framework's interface query.
                    reply.writeString(DESCRIPTOR);
                    return true;
                case TRANSACTION_predict: {
                    // Throws a SecurityException if the caller's token differs from DESCRIPTOR,
                    // before any argument is read.
                    data.enforceInterface(DESCRIPTOR);
                    boolean result = predict(data.readString(), data.readString(), data.readInt(), data.readInt());
                    reply.writeNoException();
                    // The boolean travels as an int, 1 for true and 0 for false.
                    reply.writeInt(result ? 1 : 0);
                    return true;
                }
                case TRANSACTION_convert: {
                    data.enforceInterface(DESCRIPTOR);
                    List<String> prevStr = data.createStringArrayList();
                    List<String> segments = data.createStringArrayList();
                    // The int length is read after both lists because the client writes it last.
                    List<StrSegmentClause> result = convert(prevStr, segments, data.readInt());
                    reply.writeNoException();
                    reply.writeTypedList(result);
                    return true;
                }
                case TRANSACTION_getNextCandidate: {
                    data.enforceInterface(DESCRIPTOR);
                    WnnWord result = getNextCandidate();
                    reply.writeNoException();
                    // A leading 1 or 0 flags whether a WnnWord follows, so a null candidate is
                    // sent as a single 0.
                    if (result != null) {
                        reply.writeInt(1);
                        result.writeToParcel(reply, 0);
                    } else {
                        reply.writeInt(0);
                    }
                    return true;
                }
                case TRANSACTION_makeCandidateListOf:
                    data.enforceInterface(DESCRIPTOR);
                    makeCandidateListOf(data.readInt());
                    reply.writeNoException();
                    return true;
                default:
                    // Unknown codes go to Binder's default handling.
                    return super.onTransact(code, data, reply, flags);
            }
        }
    }
}
