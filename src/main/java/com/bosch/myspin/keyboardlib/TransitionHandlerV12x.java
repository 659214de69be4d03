package com.bosch.myspin.keyboardlib;

import com.bosch.myspin.keyboardlib.MySpinLogger.LogCategory;

/**
 * The {@link TransitionHandlerV12x} class extends the {@link TransitionHandler} class.
 * It provides the construction and sending of the specific messages (like "TransitionBegins" etc.)
 * of the MySPIN protocol version 1.2.x.
 */
/* package */ class TransitionHandlerV12x extends TransitionHandler {
    private final static LogCategory logTag = LogCategory.AppTransitions;
    private TransitionSender<AppTransitionMessageV12x> transitionSender;
    /**
     * The four messages are static and shared by every handler instance. They are filled once in
     * the static block and then sent as the same objects each time.
     */
    private final static AppTransitionMessageV12x transitionBeginsMsg = new AppTransitionMessageV12x();
    private final static AppTransitionMessageV12x transitionEndsMsg = new AppTransitionMessageV12x();
    private final static AppTransitionMessageV12x inactiveBeginsMsg = new AppTransitionMessageV12x();
    private final static AppTransitionMessageV12x inactiveEndsMsg = new AppTransitionMessageV12x();
    static {
        // Type 2 marks a transition and type 3 an inactive phase; active 1 marks its begin and 0
        // its end.
        transitionBeginsMsg.transitionType = 2;
        transitionBeginsMsg.active.set(1);
        transitionEndsMsg.transitionType = 2;
        transitionEndsMsg.active.set(0);
        inactiveBeginsMsg.transitionType = 3;
        inactiveBeginsMsg.active.set(1);
        inactiveEndsMsg.transitionType = 3;
        inactiveEndsMsg.active.set(0);
    }

    /**
     * Create a new {@link TransitionHandlerV12x} for the given {@link TransitionSender}.
     * @param transitionSender The {@link TransitionSender} which will be used to send a
     * transition message.
     */
    /* package */ TransitionHandlerV12x(TransitionSender<AppTransitionMessageV12x> transitionSender) {
        // The sender is checked once here, so the send calls below need no null checks.
        if (transitionSender == null) {
            throw new IllegalArgumentException("transitionSender is null!");
        }
        this.transitionSender = transitionSender;
    }

    @Override
    protected void onTransitionEnds() {
        MySpinLogger.logDebug(logTag, "AppTransitionHandlerV12x/TRANSITION_ENDS");
        // The peer gets the message before local transition listeners are notified.
        transitionSender.send(transitionEndsMsg);
        notifyTransitionEvent(TransitionEvent.TransitionEnds);
    }

    @Override
    protected void onTransitionBegins() {
        MySpinLogger.logDebug(logTag, "AppTransitionHandlerV12x/TRANSITION_BEGINS");
        // The begin message goes out before the TransitionBegins event is raised locally.
        transitionSender.send(transitionBeginsMsg);
        notifyTransitionEvent(TransitionEvent.TransitionBegins);
    }

    @Override
    protected void onInactiveBegins() {
        MySpinLogger.logDebug(logTag, "AppTransitionHandlerV12x/INACTIVE_BEGINS");
        // The inactive-begin message is sent first, then local listeners are notified.
        transitionSender.send(inactiveBeginsMsg);
        notifyTransitionEvent(TransitionEvent.InactiveBegins);
    }

    @Override
    protected void onInactiveEnds() {
        MySpinLogger.logDebug(logTag, "AppTransitionHandlerV12x/INACTIVE_ENDS");
        // The inactive-end message is sent first, then local listeners are notified.
        transitionSender.send(inactiveEndsMsg);
        notifyTransitionEvent(TransitionEvent.InactiveEnds);
    }
}
