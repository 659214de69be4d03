/*
 * Keeps one current state and hands each action to it. A transition resets the old state and then
 * enters the new one with the parameters, the dispatch callback and the machine itself as the
 * transition callback. All state changes are synchronized on the machine. Java monitors are
 * reentrant, so a state may request a transition from inside handleAction or enter on the same
 * thread.
 */
package com.bosch.myspin.keyboardlib;

/**
 * Base of a state machine: holds the current state, hands each action to it and performs the
 * transitions the states request. Actions added through {@link #add(Object)} are handled at once.
 *
 * @param <K> type of the key the machine is kept under
 * @param <A> type of the actions
 * @param <P> type of the parameters handed over on a transition
 * @param <D> type of the data the states dispatch
 */
public abstract class StateMachine<K, A, P, D> implements AudioActionQueue<A>, TransitionCallback<State<A, P, D>, P> {

    private State<A, P, D> currentState;
    /**
     * Handed to each state in enter, so a callback set later reaches only states entered
     * afterwards.
     */
    private StateMachineCallback<D> callback;

    public void setCallback(StateMachineCallback<D> callback) {
        this.callback = callback;
    }

    /**
     * Enters the initial state with the given parameters.
     */
    public synchronized void start(State<A, P, D> initialState, P params) {
        // Goes through onTransition, so a state already running is reset first.
        onTransition(initialState, params);
    }

    /**
     * Leaves the current state; later actions are dropped.
     */
    public synchronized void stop() {
        if (currentState != null) {
            currentState.reset();
            // Cleared so handleAction drops actions until start is called again.
            currentState = null;
        }
    }

    /**
     * Hands the action to the current state.
     */
    public synchronized void handleAction(A action) {
        if (currentState != null) {
            currentState.handleAction(action);
        }
    }

    @Override
    public void add(A action) {
        // Handled synchronously on the caller's thread; nothing is queued.
        handleAction(action);
    }

    public synchronized State<A, P, D> getCurrentState() {
        return currentState;
    }

    @Override
    public synchronized void onTransition(State<A, P, D> state, P params) {
        if (currentState != null) {
            currentState.reset();
        }
        currentState = state;
        // currentState is assigned before enter, so a transition requested inside enter resets
        // this state and replaces it.
        state.enter(params, callback, this);
    }
}
