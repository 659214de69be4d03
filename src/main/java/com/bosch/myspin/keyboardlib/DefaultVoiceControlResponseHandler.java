package com.bosch.myspin.keyboardlib;

/**
 * Default Response handler for Voice Control messages.
 * It passes all messages to the client as-is.
 */
class DefaultVoiceControlResponseHandler extends AbstractVoiceControlResponseHandler {

    @Override
    public void onPointerDown(int sessionState, int sessionConstraint) {
        // onPointerDown carries session status and onPointerUp carries support info. Both are
        // forwarded unchanged.
        notifySessionStatus(sessionState, sessionConstraint);
    }

    @Override
    public void onPointerUp(int supportState, int supportConstraint) {
        notifySupportInfo(supportState, supportConstraint);
    }
}
