/*
 * Routes voice control state between the head unit and client apps. Apps call the binder stub,
 * which turns the calling uid into a ClientId and then registers the app's messenger, or asks for
 * or gives up control; accepted requests and resigns go on to the controller. Session updates
 * arrive through onScroll and support updates through onZoom; both store the new pair and send it
 * to every registered messenger or, for session states 2 to 4, only to requestingClient. An app
 * must register a messenger before its request is accepted, and the static LOCK serializes all
 * state, map and holder changes.
 */
package com.bosch.myspin.keyboardlib;

import android.os.IBinder;
import android.os.Messenger;
import android.os.RemoteException;

import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArraySet;

/**
 * This class is used by VC feature to send session status and support info to the apps Voice Control handler.
 * It knows logic for propagating messages on certain conditions.
 */
public class VoiceControlManager implements KeyboardListener.PointerListener {
    private static final MySpinLogger.LogCategory LOG_COMPONENT = MySpinLogger.LogCategory.VoiceControl;

    // Guards the changes of state and constraint
    private static final Object LOCK = new Object();
    /**
     * Client-facing binder: each call identifies the app only by its calling uid, and the three
     * client calls all build the key with createClientId(uid, 0), so one app's messenger, request
     * and resign map to the same ClientId.
     */
    private final IBinder binder = new IVoiceControl.VoiceControlStub() {

        @Override
        public boolean hasVoiceControlCapability() {
            synchronized (LOCK) {
                MySpinLogger.logDebug(LOG_COMPONENT, "VoiceControlManager/hasVoiceControlCapability capability: [" + (supportState != 0) + "]");
                // Capability means any nonzero support state; it is read under LOCK so it matches
                // the pair last stored by onZoom.
                return supportState != 0;
            }
        }

        @Override
        public void requestVoiceControl(int flags) {
            MySpinLogger.logDebug(LOG_COMPONENT, "VoiceControlManager/requestVoiceControl");
            // The caller's uid is the only identity used, and requestVoiceControl rejects the
            // request unless this same ClientId has already registered a messenger.
            final int callingUid = getCallingUid();
            ClientId cId = clientRegistry.createClientId(callingUid, 0);
            VoiceControlManager.this.requestVoiceControl(flags, cId);
        }

        @Override
        public void resignVoiceControl(int flags) {
            MySpinLogger.logDebug(LOG_COMPONENT, "VoiceControlManager/resignVoiceControl");
            final int callingUid = getCallingUid();
            ClientId cId = clientRegistry.createClientId(callingUid, 0);
            VoiceControlManager.this.resignVoiceControl(flags, cId);
        }

        @Override
        public void setVoiceControlMessenger(IBinder messengerBinder) {
            MySpinLogger.logDebug(LOG_COMPONENT, "VoiceControlManager/setVoiceControlMessenger");
            final int callingUid = getCallingUid();
            ClientId cId = clientRegistry.createClientId(callingUid, 0);
            // The raw binder from the app is wrapped twice, first in a Messenger for sending, then
            // in a VoiceControlMessenger that adds the message codes; registering it pushes the
            // current status to the app at once.
            Messenger messenger = new Messenger(messengerBinder);
            VoiceControlMessenger msgImpl = new VoiceControlMessenger(messenger);
            addVoiceControlMessenger(msgImpl, cId);
        }
    };

    /**
     * Support state of the VoiceControl capability as reported by the head unit.
     * 0 (not supported) by default.
     */
    private volatile int supportState = 0;

    /**
     * Support constraint of the VoiceControl capability as reported by the head unit.
     * 0 (none) by default.
     */
    private volatile int supportConstraint = 0;

    /**
     * Voice session status. 0 (unavailable) by default.
     */
    private volatile int sessionState = 0;

    /**
     * Voice session constraint. 0 (none) by default.
     */
    private volatile int sessionConstraint = 0;

    // A Map with messengers from all running apps.
    private final Map<ClientId, VoiceControlMessenger> messengers = new HashMap<ClientId, VoiceControlMessenger>();

    // The client that currently holds voice control.
    private ClientId requestingClient;

    // Listeners that are notified about session state changes
    private final Set<VoiceControlListener> listeners = new CopyOnWriteArraySet<VoiceControlListener>();

    private final com.bosch.myspin.serverimpl.service.ClientRegistry clientRegistry;

    /**
     * Called with a ClientId whenever a send to that client throws RemoteException, in every send
     * path of this class.
     */
    private final com.bosch.myspin.serverimpl.service.ClientDisconnectHandler clientDisconnectHandler;
    /**
     * Receives the flags of each accepted request and resign; this class does not interpret them.
     */
    private final com.bosch.myspin.keyboardlib.VoiceControlListener controller;

    /**
     * All three collaborators are kept for the manager's lifetime; none is checked for null here.
     */
    public VoiceControlManager(com.bosch.myspin.serverimpl.service.ClientRegistry clientRegistry,
                               com.bosch.myspin.keyboardlib.VoiceControlListener controller,
                               com.bosch.myspin.serverimpl.service.ClientDisconnectHandler clientDisconnectHandler) {
        this.clientRegistry = clientRegistry;
        this.clientDisconnectHandler = clientDisconnectHandler;
        this.controller = controller;
    }

    /**
     * Returns the same stub on every call, so all apps share one binder and are told apart only by
     * uid.
     */
    public IBinder getBinder() {
        return binder;
    }

    /**
     * Make an VoiceControl Interface available for other applications again.
     *
     * @param cId Client id of the active client
     */
    public void resignVoiceControl(final int flags, final ClientId cId) {
        MySpinLogger.logDebug(LOG_COMPONENT, "VoiceControlManager/resignVoiceControl");
        synchronized (LOCK) {
            // Only the current holder may resign; a resign from any other client, or when no one
            // holds control, is logged and dropped. The holder is not cleared here but when
            // onScroll later reports state 1.
            if (requestingClient != null && requestingClient.equals(cId)) {
                MySpinLogger.logDebug(LOG_COMPONENT, "VoiceControlManager/resignVoiceControl");
                controller.onVoiceControlResign(flags);
            } else {
                MySpinLogger.logDebug(LOG_COMPONENT, "VoiceControlManager/resignVoiceControl ignored, requesting client  "
                        + requestingClient + " resigning client=" + cId);
            }
        }
    }

    /**
     * Request the VoiceControl service from the HU.
     *
     * @param cId Client id of the requesting client
     */
    public void requestVoiceControl(final int flags, final ClientId cId) {
        synchronized (LOCK) {
            MySpinLogger.logDebug(LOG_COMPONENT, "VoiceControlManager/requestVoiceControl, clientId=" + cId);
            // Order matters: an app must call setVoiceControlMessenger first, otherwise the
            // request is dropped without any reply, since there is no messenger to answer on.
            if (!messengers.containsKey(cId)) {
                // if there is no messenger for this client, cancel processing
                MySpinLogger.logWarning(LOG_COMPONENT, "VoiceControlManager/requestVoiceControl no messenger set for " + cId + " cancel the request.");
                return;
            }
            // A background app is refused: only it gets session state 1 with constraint 4, and
            // neither requestingClient nor the controller is touched.
            if (clientRegistry.isClientInBackground(cId)) {
                MySpinLogger.logWarning(LOG_COMPONENT, "VoiceControlManager/requestVoiceControl" + cId + " is in background, request is ignored");
                // if requester app is currently in background
                try {
                    // The get cannot return null here because the key was checked above under the
                    // same LOCK.
                    messengers.get(cId).sendSessionStatus(1, 4);
                } catch (RemoteException e) {
                    MySpinLogger.logError(LOG_COMPONENT, "VoiceControlManager/requestVoiceControl on RemoteException", e);
                    clientDisconnectHandler.disconnectClient(cId);
                }
            } else {
                // if requester app is currently in foreground
                requestingClient = cId;
                // The requester becomes the holder and every other registered app is told the
                // session is unavailable (0, 0); e.g. with apps A, B and C registered, a request
                // from A sends (0, 0) to B and C and nothing to A.
                for (final ClientId otherCid : messengers.keySet()) {
                    if (cId.equals(otherCid)) {
                        continue;
                    }
                    final VoiceControlMessenger messenger = messengers.get(otherCid);
                    MySpinLogger.logDebug(LOG_COMPONENT, "VoiceControlManager/requestVoiceControl: broadcast UNAVAILABLE to not requesting app " + otherCid);
                    try {
                        messenger.sendSessionStatus(0, 0);
                    } catch (RemoteException e) {
                        MySpinLogger.logError(LOG_COMPONENT, "VoiceControlManager/requestVoiceControl on RemoteException", e);
                        clientDisconnectHandler.disconnectClient(otherCid);
                    }
                }
                // The controller is called last, still under LOCK, after the other apps have been
                // told the session is unavailable.
                controller.onVoiceControlRequest(flags);
            }
        }
    }

    /**
     * Puts a new VoiceControlMessenger to the {@link #messengers} map and sends it the current status.
     */
    public void addVoiceControlMessenger(final VoiceControlMessenger voiceControlMessenger,
                                         final ClientId cId) {
        synchronized (LOCK) {
            // Registering again under the same ClientId replaces the earlier messenger, since the
            // map holds one messenger per key.
            MySpinLogger.logDebug(LOG_COMPONENT, "VoiceControlManager/addVoiceControlMessenger got new binder: " + cId);
            // add the new voiceControlMessenger to the list of all available MessengerS
            messengers.put(cId, voiceControlMessenger);
            MySpinLogger.logDebug(LOG_COMPONENT, "VoiceControlManager/addVoiceControlMessenger notifying messenger with hash: " + voiceControlMessenger.hashCode()
                    + " session state " + sessionStateToString(sessionState) + ", session constraint " + sessionConstraintToString(sessionConstraint)
                    + ", support state " + supportStateToString(supportState) + " support constraint " + supportConstraintToString(supportConstraint));
            // broadcast session/support info immediately; we have new client!
            try {
                // While some client holds control, a newcomer sees the session as unavailable (0,
                // 0) but still gets the real support pair; with no holder it gets the stored
                // session pair, so late apps start in sync.
                if (requestingClient != null) {
                    MySpinLogger.logDebug(LOG_COMPONENT, "VoiceControlManager/addVoiceControlMessenger: broadcast UNAVAILABLE to the not requesting app " + cId);
                    voiceControlMessenger.sendSessionStatus(0, 0);
                    voiceControlMessenger.sendSupportInfo(supportState, supportConstraint);
                } else {
                    voiceControlMessenger.sendSessionStatus(sessionState, sessionConstraint);
                    voiceControlMessenger.sendSupportInfo(supportState, supportConstraint);
                }
            } catch (RemoteException e) {
                MySpinLogger.logError(LOG_COMPONENT, "VoiceControlManager/addVoiceControlMessenger on RemoteException", e);
                clientDisconnectHandler.disconnectClient(cId);
            }
        }
    }

    /**
     * Drops the messenger of the client and resigns voice control if this client holds it.
     */
    private void removeVoiceControlMessenger(ClientId cid) {
        synchronized (LOCK) {
            MySpinLogger.logDebug(LOG_COMPONENT, "VoiceControlManager/removeVoiceControlMessenger() called with: clientId = [" + cid + "]");
            // Removal happens whether or not the client holds control.
            messengers.remove(cid);

            // resign voice control held by the removed client
            if (requestingClient != null && requestingClient.equals(cid)) {
                // Passing cid itself makes the equals check in resignVoiceControl succeed, so the
                // controller gets onVoiceControlResign(3); re-entering LOCK on the same thread is
                // allowed because Java monitors are reentrant.
                resignVoiceControl(3, cid);
            }
        }
    }

    public void addListener(VoiceControlListener listener) {
        // The set is copy-on-write: adding a listener twice keeps one entry, and a listener added
        // during notifyListeners is not seen by that pass.
        listeners.add(listener);
    }

    private void notifyListeners(int sessionStatus) {
        for (VoiceControlListener l : listeners) {
            // Runs while onScroll holds LOCK, so every listener is called under that monitor.
            l.onStatusChanged(sessionStatus);
        }
    }

    /**
     * Updates voice control session constraint and session state.
     */
    @Override
    public void onScroll(int sessionStateByte, int sessionConstraintByte) {
        synchronized (LOCK) {
            MySpinLogger.logDebug(LOG_COMPONENT, "VoiceControlManager/handleVoiceSessionStatus" + " session_state = " + sessionStateToString(sessionStateByte)
                    + ", session_constraint = " + sessionConstraintToString(sessionConstraintByte));

            // Stored before routing, so a messenger registered later starts from this pair even if
            // it was not sent to anyone now.
            this.sessionState = sessionStateByte;
            this.sessionConstraint = sessionConstraintByte;
            // Listeners hear every session state, including private ones and ones that no app
            // receives.
            notifyListeners(sessionState);

            // Example: state 1 (idle) is sent to every messenger and then clears the holder below;
            // state 3 goes only to requestingClient, if it still has a messenger.
            if (shouldBroadcast(sessionState)) {
                MySpinLogger.logDebug(LOG_COMPONENT, "VoiceControlManager/broadcasting to all apps " + messengers.size());
                for (ClientId cId: messengers.keySet()) {
                    VoiceControlMessenger messenger = messengers.get(cId);
                    try {
                        messenger.sendSessionStatus(sessionState, sessionConstraint);
                    } catch (RemoteException e1) {
                        MySpinLogger.logError(LOG_COMPONENT, "VoiceControlManager/handleVoiceSessionStatus on RemoteException", e1);
                        clientDisconnectHandler.disconnectClient(cId);
                    }
                }
            } else {
                MySpinLogger.logDebug(LOG_COMPONENT, "VoiceControlManager/handleVoiceSessionStatus to " + requestingClient);

                // A private state with no holder reaches no app; the early return also skips the
                // idle check, which cannot apply since the state here is 2, 3 or 4.
                if (requestingClient == null) {
                    MySpinLogger.logWarning(LOG_COMPONENT, "VoiceControlManager/handleVoiceSessionStatus, requesting App = null, " +
                            "status will not be propagated");
                    return;
                }

                // A holder without a registered messenger loses its hold, so the next private
                // state is dropped at the check above.
                if (!messengers.containsKey(requestingClient)) {
                    MySpinLogger.logWarning(LOG_COMPONENT, "VoiceControlManager/handleVoiceSessionStatus no messenger set for " + requestingClient);
                    requestingClient = null;
                    return;
                }

                try {
                    messengers.get(requestingClient).sendSessionStatus(sessionState, sessionConstraint);
                } catch (RemoteException e1) {
                    MySpinLogger.logError(LOG_COMPONENT, "VoiceControlManager/handleVoiceSessionStatus on RemoteException", e1);
                    // The holder stays set after a failed send; only the disconnect handler is
                    // told.
                    clientDisconnectHandler.disconnectClient(requestingClient);
                }
            }
            // clear request info if session has returned to Idle
            if (requestingClient != null && sessionState == 1) {
                // Only reachable after a broadcast, since 1 is not a private state; after idle,
                // private states reach no one until a new request sets a holder.
                requestingClient = null;
            }
        }
    }

    /**
     * Updates voice control support state and support constraint.
     */
    @Override
    public void onZoom(int supportStateByte, int supportConstraintByte) {
        synchronized (LOCK) {
            MySpinLogger.logDebug(LOG_COMPONENT, "VoiceControlManager/handleVoiceSupportInfo/voiceControlSupportState = " + "support_state = " + supportStateToString(supportStateByte)
                    + ", support_constraint = " + supportConstraintToString(supportConstraintByte));

            supportState = supportStateByte;
            supportConstraint = supportConstraintByte;

            // Routing follows the stored session state, not the support values: while the session
            // is in state 2, 3 or 4, support info goes only to the holder, and other apps keep
            // their previous pair until a support update arrives outside those states.
            if (shouldBroadcast(sessionState)) {
                MySpinLogger.logDebug(LOG_COMPONENT, "VoiceControlManager/broadcasting to all apps " + messengers.size());

                for (ClientId cId: messengers.keySet()) {
                    try {
                        messengers.get(cId).sendSupportInfo(supportState, supportConstraint);
                    } catch (RemoteException e) {
                        MySpinLogger.logError(LOG_COMPONENT, "VoiceControlManager/handleVoiceSupportInfo on RemoteException", e);
                        clientDisconnectHandler.disconnectClient(cId);
                    }
                }
            } else {
                MySpinLogger.logDebug(LOG_COMPONENT, "VoiceControlManager/send to the requesting app" + requestingClient);
                // The pair is already stored, so an app registering later still receives it in
                // addVoiceControlMessenger.
                if (requestingClient == null) {
                    MySpinLogger.logWarning(LOG_COMPONENT, "VoiceControlManager/handleVoiceSupportInfo, requesting App = null, " +
                            "status will not be propagated");
                    return;
                }

                if (!messengers.containsKey(requestingClient)) {
                    MySpinLogger.logWarning(LOG_COMPONENT, "VoiceControlManager/handleVoiceSupportInfo no messenger set for " + requestingClient);
                    requestingClient = null;
                    return;
                }

                try {
                    messengers.get(requestingClient).sendSupportInfo(supportState, supportConstraint);
                } catch (RemoteException e) {
                    MySpinLogger.logError(LOG_COMPONENT, "VoiceControlManager/handleVoiceSupportInfo on RemoteException", e);
                    clientDisconnectHandler.disconnectClient(requestingClient);
                }
            }
        }
    }

    public void clearRequestingClient() {
        // Drops the holder without calling the controller, so later private states reach no app.
        requestingClient = null;
    }

    /**
     * Gets the raw session state from each onScroll call.
     */
    public interface VoiceControlListener {
        void onStatusChanged(int status);
    }

    // logging //

    private static String sessionStateToString(int s) {
        // These label helpers only feed log text; unknown values print a marker followed by the
        // number.
        switch (s) {
            case 0:
                return "[VOICECONTROL_STATUS_UNAVAILABLE]";
            case 1:
                return "[VOICECONTROL_STATUS_IDLE]";
            case 2:
                return "[VOICECONTROL_STATUS_START_REQUESTED]";
            case 3:
                return "[VOICECONTROL_STATUS_START_RECORDING]";
            case 4:
                return "[VOICECONTROL_STATUS_END_REQUESTED]";
            default:
                return "[UNKNOWN CONSTRAINT] " + s;
        }
    }

    private static String sessionConstraintToString(int c) {
        switch (c) {
            case 0:
                return "[VOICECONTROL_SESSION_CONSTRAINT_NONE]";
            case 1:
                return "[VOICECONTROL_SESSION_CONSTRAINT_NOHFP]";
            case 2:
                return "[VOICECONTROL_SESSION_CONSTRAINT_ALREADYACTIVE]";
            case 3:
                return "[VOICECONTROL_SESSION_CONSTRAINT_SCOTIMEOUT]";
            default:
                return "[UNKNOWN CONSTRAINT] " + c;
        }
    }

    private static String supportStateToString(int s) {
        switch (s) {
            case 0:
                return "[VOICECONTROL_SUPPORT_STATUS_NOTSUPPORTED]";
            case 1:
                return "[VOICECONTROL_SUPPORT_STATUS_VIRTUALCALLONLY]";
            case 2:
                return "[VOICECONTROL_SUPPORT_STATUS_FULLSCO]";
            default:
                return "[UNKNOWN STATE] " + s;
        }
    }

    private static String supportConstraintToString(int c) {
        switch (c) {
            case 0:
                return "[VOICECONTROL_SUPPORT_CONSTRAINT_NONE]";
            case 1:
                return "[VOICECONTROL_SUPPORT_CONSTRAINT_MICANDSPEAKER]";
            default:
                return "[UNKNOWN CONSTRAINT] " + c;
        }
    }

    /**
     * Entry point when an app client goes away: its messenger is dropped and, if it held control,
     * control is resigned with flags 3.
     */
    public void onAppClientUnregistered(final ClientId cid) {
        MySpinLogger.logInfo(LOG_COMPONENT, "VoiceControlManager/onAppClientUnregistered: " + cid);
        removeVoiceControlMessenger(cid);
    }

    // Session states 2, 3 and 4 only go to the requesting app
    private boolean shouldBroadcast(int sessionState) {
        // Private states are 2, 3 and 4; everything else is broadcast, including 0, 1 and any
        // unlisted value such as 5.
        return sessionState != 2 &&
            sessionState != 3 &&
            sessionState != 4;
    }
}
