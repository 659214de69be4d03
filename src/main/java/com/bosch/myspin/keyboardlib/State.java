package com.bosch.myspin.keyboardlib;

/**
 * A state of a {@link StateMachine}.
 *
 * @param <A> type of the actions
 * @param <P> type of the parameters handed over on a transition
 * @param <D> type of the data the state dispatches
 */
public interface State<A, P, D> {

    /**
     * Handles an action in this state.
     */
    void handleAction(A action);

    /**
     * Called when the state is entered, with the parameters of the transition.
     */
    void enter(P params, StateMachineCallback<D> callback, TransitionCallback<State<A, P, D>, P> transitionCallback);

    /**
     * Called when the state is left.
     */
    void reset();
}
