/*
 * Turns the base handler's transition and inactivity callbacks into phone-call-state packets for
 * the connected side and into TransitionEvents for local listeners. Each callback does three
 * things in a fixed order: log, send one of four preset packets through the TransitionSender, then
 * notify the matching event. The packets are built once in the static initializer and shared by
 * every instance.
 */
package com.bosch.myspin.keyboardlib;

@SuppressWarnings("javadoc")
class AppTransitionHandler extends TransitionHandler {

    private static final MySpinLogger.LogCategory log = MySpinLogger.LogCategory.AppTransitions;

    /**
     * The four packets differ only in eventType (2 or 3) and state value (1 or 0). Each callback
     * always sends the same instance.
     */
    private static final PhoneCallStatePacket transitionBeginsPacket;
    private static final PhoneCallStatePacket transitionEndsPacket;
    private static final PhoneCallStatePacket inactiveBeginsPacket;
    private static final PhoneCallStatePacket inactiveEndsPacket;

    /**
     * Set once in the constructor and never null afterwards, so the callbacks do not check it.
     */
    private TransitionSender<PhoneCallStatePacket> transitionSender;

    static {
        transitionBeginsPacket = new PhoneCallStatePacket();
        transitionBeginsPacket.eventType = 2;
        transitionBeginsPacket.state.setValue(1);

        transitionEndsPacket = new PhoneCallStatePacket();
        transitionEndsPacket.eventType = 2;
        transitionEndsPacket.state.setValue(0);

        inactiveBeginsPacket = new PhoneCallStatePacket();
        inactiveBeginsPacket.eventType = 3;
        inactiveBeginsPacket.state.setValue(1);

        inactiveEndsPacket = new PhoneCallStatePacket();
        inactiveEndsPacket.eventType = 3;
        inactiveEndsPacket.state.setValue(0);
    }

    /**
     * A null sender fails here with IllegalArgumentException, not later when the first callback
     * runs.
     */
    AppTransitionHandler(TransitionSender<PhoneCallStatePacket> transitionSender) {
        if (transitionSender == null) {
            throw new IllegalArgumentException("transitionSender is null!");
        }
        this.transitionSender = transitionSender;
    }

    @Override
    protected void onTransitionEnds() {
        MySpinLogger.logDebug(log, "AppTransitionHandlerV10x/TRANSITION_ENDS");
        // The packet is handed to the sender before listeners are notified. A listener reacting to
        // TransitionEnds therefore runs after the send call has returned.
        transitionSender.send(transitionEndsPacket);
        notifyTransitionEvent(TransitionEvent.TransitionEnds);
    }

    @Override
    protected void onTransitionBegins() {
        MySpinLogger.logDebug(log, "AppTransitionHandlerV10x/TRANSITION_BEGINS");
        transitionSender.send(transitionBeginsPacket);
        notifyTransitionEvent(TransitionEvent.TransitionBegins);
    }

    @Override
    protected void onInactiveBegins() {
        MySpinLogger.logDebug(log, "AppTransitionHandlerV10x/INACTIVE_BEGINS");
        transitionSender.send(inactiveBeginsPacket);
        notifyTransitionEvent(TransitionEvent.InactiveBegins);
    }

    @Override
    protected void onInactiveEnds() {
        MySpinLogger.logDebug(log, "AppTransitionHandlerV10x/INACTIVE_ENDS");
        transitionSender.send(inactiveEndsPacket);
        notifyTransitionEvent(TransitionEvent.InactiveEnds);
    }
}
