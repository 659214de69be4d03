package com.bosch.myspin.keyboardlib;

import java.util.List;
import java.util.Map;

/**
 * State of working audio focus.
 * @see #createState() to obtain an instance.
 */
public enum AudioFocusStateType {

    /**
     * No audio focus is held or requested.
     * @see IdleState
     */
    IDLE,

    /**
     * App requests for focus from IVI.
     * @see RequestingState
     */
    REQUESTING,

    /**
     * App has granted focus from IVI for the specific type.
     * @see OpenedState
     */
    OPENED,

    /**
     * Focus is suspended by IVI.
     * @see SuspendedState
     */
    SUSPENDED,

    /**
     * Focus is being released after all clients released it.
     * @see ReleasingState
     */
    RELEASING;

    /**
     * Factory method for an instance of state.
     * @return an implemented instance of a state.
     */
    public State<AudioAction<AudioActionType, ?>, List<AudioDispatchRequest>, Map<String, Object>> createState() {
        // Each call returns a new instance. Instances of the same state are equal through their
        // equals override.
        switch (this) {
            case IDLE:
                return new IdleState();

            case OPENED:
                return new OpenedState();

            case RELEASING:
                return new ReleasingState();

            case SUSPENDED:
                return new SuspendedState();

            case REQUESTING:
                return new RequestingState();
        }

        // The switch has no default, so Java requires a statement after it. It is not reached for
        // the five constants.
        throw new IllegalStateException("Unsupported state: " + this);
    }

    /**
     * The state is mapped by its class. A null state or any other State implementation throws
     * IllegalStateException.
     */
    public static AudioFocusStateType stateOf(State<AudioAction<AudioActionType, ?>, List<AudioDispatchRequest>, Map<String, Object>> state) {
        if (state instanceof IdleState) {
            return IDLE;
        }

        if (state instanceof OpenedState) {
            return OPENED;
        }

        if (state instanceof SuspendedState) {
            return SUSPENDED;
        }

        if (state instanceof RequestingState) {
            return REQUESTING;
        }

        if (state instanceof ReleasingState) {
            return RELEASING;
        }

        throw new IllegalStateException("Unsupported value: " + state);
    }
}
