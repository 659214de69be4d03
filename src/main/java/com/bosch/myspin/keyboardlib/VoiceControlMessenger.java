/*
 * Wraps a client's Messenger and turns session status and support info into Message objects,
 * carrying the state in arg1 and the constraint in arg2. The what codes 66 and 67 tell the
 * receiver which of the two pairs a message holds.
 */
package com.bosch.myspin.keyboardlib;

import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;

/**
 * Wraps the Messenger of a client app and sends voice control session status and support info to it.
 */
public class VoiceControlMessenger {
	private static final MySpinLogger.LogCategory LOG_COMPONENT = MySpinLogger.LogCategory.VoiceControl;

    private final Messenger messenger;

    /**
     * Creates a VoiceControlMessenger.
     * @param messenger the client's messenger, must not be null
     */
    public VoiceControlMessenger(final Messenger messenger) {
        // A null messenger is rejected at construction, so later sends never run on a null
        // reference.
        if (messenger == null) {
        	MySpinLogger.logWarning(LOG_COMPONENT, "VoiceControlMessenger/addVoiceControlMessenger: Messenger is null");
            throw new IllegalArgumentException("voiceControlMessenger must be not null");
        }
        this.messenger = messenger;
    }

    private void forwardMessage(final Message msg) throws RemoteException {
        MySpinLogger.logDebug(LOG_COMPONENT, "logDebug/forward message on thread: " + Thread.currentThread().getId());
        // A RemoteException from send is not caught here; it reaches the caller, which disconnects
        // the client.
        messenger.send(msg);
    }

    private Message createMessage(final int what, final int arg1, final int arg2) {
        final Message m = new Message();
        m.what = what;
        m.arg1 = arg1;
        m.arg2 = arg2;

        return m;
    }

    void sendSessionStatus(final int sessionState, final int sessionConstraint) throws RemoteException {
        // Session status uses what 66.
        forwardMessage(createMessage(66, sessionState, sessionConstraint));
    }

    void sendSupportInfo(final int supportState, final int supportConstraint) throws RemoteException {
        // Support info uses what 67.
        forwardMessage(createMessage(67, supportState, supportConstraint));
    }
}
