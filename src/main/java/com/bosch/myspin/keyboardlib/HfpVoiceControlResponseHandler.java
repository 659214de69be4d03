/*
 * Filters voice session status by HFP connection state. onPointerDown caches the last session
 * pair, and both it and a changed connection state go through notifyAccordingToState, which
 * forwards the cached pair only while CONNECTED and otherwise sends (0, 1), unavailable with the
 * no-HFP constraint. Support info passes through unchanged.
 */
package com.bosch.myspin.keyboardlib;

import com.bosch.myspin.keyboardlib.HfpStateQuery.HfpConnectionState;

/**
 * Response handler for messages from HFP in VoiceControl protocol.
 * Sends an unavailable session status with the "no HFP" constraint
 * while the HFP connection is not connected.
 */
class HfpVoiceControlResponseHandler extends AbstractVoiceControlResponseHandler implements HfpStateQuery.Listener {
    private HfpConnectionState connectionState;
    /**
     * These defaults equal the pair sent while disconnected, so connecting before any
     * onPointerDown forwards (0, 1).
     */
    private int sessionState = 0;
    private int sessionConstraint = 1;

    HfpVoiceControlResponseHandler(HfpConnectionState connectionState) {
        this.connectionState = connectionState;
    }

    @Override
    public void onPointerDown(int sessionState, int sessionConstraint) {
        this.sessionState = sessionState;
        this.sessionConstraint = sessionConstraint;
        notifyAccordingToState();
    }

    @Override
    public void onPointerUp(int supportState, int supportConstraint) {
        notifySupportInfo(supportState, supportConstraint);
    }

    @Override
    public void onConnectionStateChanged(HfpConnectionState newState) {
        MySpinLogger.logDebug(LOG_COMPONENT, "HfpVCResponseHandler/onConnectionStateChanged from " + connectionState + " to " + newState);
        // Repeated reports of the same state are dropped, so no duplicate status is sent for an
        // unchanged connection.
        if (connectionState != newState) {
            connectionState = newState;
            notifyAccordingToState();
        }
    }

    private void notifyAccordingToState() {
        MySpinLogger.logDebug(LOG_COMPONENT, "HfpVCResponseHandler/notifyAccordingToState: " + this.connectionState);
        if (connectionState == HfpConnectionState.CONNECTED) {
            notifySessionStatus(sessionState, sessionConstraint);
        } else {
            notifySessionStatus(0, 1);
        }
    }
}
