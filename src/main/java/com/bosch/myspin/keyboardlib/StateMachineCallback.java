/*
 * Callback through which states send each piece of data together with the target it is meant for.
 */
package com.bosch.myspin.keyboardlib;

/**
 * Receives the data that the states of a {@link StateMachine} dispatch to a target.
 *
 * @param <D> type of the data
 */
public interface StateMachineCallback<D> {

    void onDispatch(Target target, D data);
}
