/*
 * Turns the base handler's four transition callbacks into transition packets for the client. Each
 * callback logs, hands one of four shared prebuilt packets to the sender given at construction,
 * and then raises the matching TransitionEvent through notifyTransitionEvent. The packets differ
 * only in command and state: command 2 for transitions and 3 for inactive phases, with state 1 for
 * begin and 0 for end. They are static, so every instance of this handler passes the very same
 * packet objects to its sender.
 */
package com.bosch.myspin.keyboardlib;

/**
 * {@link TransitionHandler} which sends the app transitions to the client as transition packets.
 */
/*package local*/class AppTransitionHandlerV11x extends TransitionHandler {

    private static final MySpinLogger.LogCategory logTag = MySpinLogger.LogCategory.AppTransitions;

    /**
     * Built once in a static block. Command 2 with state 1 marks the start of a transition, and
     * endTransitionPacket below pairs with it using state 0.
     */
    private static final TransitionPacket beginTransitionPacket = new TransitionPacket();
    static {
        beginTransitionPacket.command = 2;
        beginTransitionPacket.state.setValue(1);
    }
    private static final TransitionPacket endTransitionPacket = new TransitionPacket();
    static {
        endTransitionPacket.command = 2;
        endTransitionPacket.state.setValue(0);
    }
    /**
     * Command 3 pairs with state 1 here and state 0 in inactiveEndPacket, mirroring the transition
     * pair above.
     */
    private static final TransitionPacket inactiveBeginPacket = new TransitionPacket();
    static {
        inactiveBeginPacket.command = 3;
        inactiveBeginPacket.state.setValue(1);
    }
    private static final TransitionPacket inactiveEndPacket = new TransitionPacket();
    static {
        inactiveEndPacket.command = 3;
        inactiveEndPacket.state.setValue(0);
    }

    private TransitionSender<TransitionPacket> transitionSender;

    /**
     * Constructor
     * @param transitionSender the sender to send the data via
     */
    AppTransitionHandlerV11x(final TransitionSender<TransitionPacket> transitionSender) {
        super();
        // Rejected here because every callback below calls the sender without checking it for
        // null.
        if (null == transitionSender) {
            throw new IllegalArgumentException("transitionSender is null!");
        }
        this.transitionSender = transitionSender;
    }

    @Override
    protected void onTransitionEnds() {
        MySpinLogger.logDebug(logTag, "AppTransitionHandlerV11x/TRANSITION_ENDS");
        // The packet goes to the sender before local listeners are notified, and each of the other
        // callbacks keeps the same order.
        transitionSender.send(endTransitionPacket);
        notifyTransitionEvent(TransitionEvent.TransitionEnds);
    }

    @Override
    protected void onTransitionBegins() {
        MySpinLogger.logDebug(logTag, "AppTransitionHandlerV11x/TRANSITION_BEGINS");
        transitionSender.send(beginTransitionPacket);
        notifyTransitionEvent(TransitionEvent.TransitionBegins);
    }

    @Override
    protected void onInactiveBegins() {
        MySpinLogger.logDebug(logTag, "AppTransitionHandlerV11x/INACTIVE_BEGINS");
        transitionSender.send(inactiveBeginPacket);
        notifyTransitionEvent(TransitionEvent.InactiveBegins);
    }

    @Override
    protected void onInactiveEnds() {
        MySpinLogger.logDebug(logTag, "AppTransitionHandlerV11x/INACTIVE_ENDS");
        transitionSender.send(inactiveEndPacket);
        notifyTransitionEvent(TransitionEvent.InactiveEnds);
    }

}
