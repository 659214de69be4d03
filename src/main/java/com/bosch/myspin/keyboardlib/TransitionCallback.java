/*
 * A state hands the target state and its parameters to the machine in one call.
 */
package com.bosch.myspin.keyboardlib;

/**
 * Called by a state to move its machine into another state.
 *
 * @param <S> type of the states
 * @param <P> type of the parameters handed to the next state
 */
public interface TransitionCallback<S, P> {

    void onTransition(S state, P params);
}
