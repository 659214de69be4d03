package com.bosch.myspin.keyboardlib;

/**
 * Response handler for Voice Control messages.
 * It transforms all messages in a way, that all incoming
 * states and constraints will be substituted with (0;0)
 */
class NgiVoiceControlResponseHandler extends AbstractVoiceControlResponseHandler {

    @Override
    public void onPointerDown(int sessionState, int sessionConstraint) {
        // Incoming values are only logged. Listeners always see session (0, 0), UNAVAILABLE/NONE.
        MySpinLogger.logDebug(LOG_COMPONENT, "NgiVCResponseHandler/handleVoiceSessionStatus workaround: "
            + sessionState + " -> 0 and  " + sessionConstraint + " -> 0");
        notifySessionStatus(0, 0);
    }

    @Override
    public void onPointerUp(int supportState, int supportConstraint) {
        // Support info always becomes (0, 0), NOTSUPPORTED/NONE, so no non-zero capability passes
        // through this handler.
        MySpinLogger.logDebug(LOG_COMPONENT, "NgiVCResponseHandler/handleVoiceSupportInfo workaround: "
            + supportState + " -> 0 and  " + supportConstraint + " -> 0");
        notifySupportInfo(0, 0);
    }
}
