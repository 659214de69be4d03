/*
 * Tracks the foreground client, the clients able to handle push-to-talk and the head unit's voice
 * session, and recomputes from them whether the display is requested. Every event handler changes
 * state under the object lock and then calls update, which fires the listener only when the result
 * changes. Listener calls happen after the lock is released, so the lock is never held while the
 * listener runs.
 */
package com.bosch.myspin.keyboardlib;

import android.content.Context;
import android.os.Bundle;

import java.util.HashSet;
import java.util.Set;

/**
 * Decides whether the phone asks the head unit for its display: while a client app is in the
 * foreground, except while a voice session of the head unit runs, unless the foreground app
 * handles push-to-talk itself.
 */
public class FocusControl implements VoiceControlManager.VoiceControlListener {
    private static final MySpinLogger.LogCategory logCategory = MySpinLogger.LogCategory.MySpinService;

    /**
     * Told when the display request changes.
     */
    public interface Listener {
        void onDisplayRequestChanged(boolean displayRequested);
    }

    private final Listener listener;
    /**
     * Clients that declared they handle push-to-talk; as foreground app they keep the display even
     * during a voice session.
     */
    private final Set<ClientId> pttClients = new HashSet<>();
    private ClientId foregroundClient;
    private boolean voiceSessionActive;
    /**
     * The last value sent to the listener; update compares against it to suppress repeated
     * notifications.
     */
    private boolean displayRequested;

    public FocusControl(Context context, Listener listener) {
        this.listener = listener;
    }

    /**
     * The head unit asks for the display request: it is sent again.
     */
    public void handleFocusRequest() {
        // Sends the current value even when unchanged, unlike update.
        boolean requested;
        synchronized (this) {
            requested = displayRequested;
        }
        listener.onDisplayRequestChanged(requested);
    }

    /**
     * Clears all state without notifying the listener, so the next change is compared against
     * false.
     */
    public synchronized void reset() {
        pttClients.clear();
        foregroundClient = null;
        voiceSessionActive = false;
        displayRequested = false;
    }

    public void onAppResumed(ClientId clientId) {
        synchronized (this) {
            foregroundClient = clientId;
        }
        update();
    }

    public void onAppPaused() {
        synchronized (this) {
            foregroundClient = null;
        }
        update();
    }

    public void onAppUnregistered(RegisteredApp app) {
        synchronized (this) {
            pttClients.remove(app.getClientId());
            // Only the foreground client clears the foreground; unregistering any other app leaves
            // it in place.
            if (app.getClientId().equals(foregroundClient)) {
                foregroundClient = null;
            }
        }
        update();
    }

    /**
     * An app tells whether it handles push-to-talk events (KEY_CAN_HANDLE_PTT_EVENT).
     */
    public void onCanHandlePttEvent(ClientId clientId, Bundle data) {
        synchronized (this) {
            // A missing key counts as false and removes the client from the set.
            if (data.getBoolean("KEY_CAN_HANDLE_PTT_EVENT", false)) {
                pttClients.add(clientId);
            } else {
                pttClients.remove(clientId);
            }
        }
        update();
    }

    /**
     * Voice session states 2 (start requested), 3 (recording) and 4 (end requested) mean a voice
     * session of the head unit.
     */
    @Override
    public void onStatusChanged(int status) {
        synchronized (this) {
            // Example: status 3 makes the session active, while 1 or 5 ends it.
            voiceSessionActive = status >= 2 && status <= 4;
        }
        update();
    }

    private void update() {
        boolean requested;
        synchronized (this) {
            // Example: foreground app A during a voice session gives false unless A is in the
            // push-to-talk set; with no foreground client the result is always false.
            requested = foregroundClient != null && (!voiceSessionActive || pttClients.contains(foregroundClient));
            if (requested == displayRequested) {
                return;
            }
            displayRequested = requested;
        }
        MySpinLogger.logDebug(logCategory, "FocusControl/display requested: " + requested);
        listener.onDisplayRequestChanged(requested);
    }
}
