package com.bosch.myspin.keyboardlib;

/**
 * Wrapper for audio response defines it as an instance of {@link AudioAction}.
 *
 */
public final class ResponseAction implements AudioAction {
    /**
     * There is no equals or hashCode override, so instances compare by identity, unlike
     * RequestAction.
     */
    private final AudioActionType action;
    private final AudioFocusResponse response;

    @Override
    public Object getType() {
        return getState();
    }

    @Override
    public Object getPayload() {
        // Any payload that is not an AudioDispatchRequest is treated as a response by
        // AudioFocusState.handleAction.
        return getResponse();
    }

    /**
     * Constructor.
     * @param action action in state machine.
     * @param response audio response from IVI.
     */
    public ResponseAction(AudioActionType action, AudioFocusResponse response) {
        this.action = action;
        this.response = response;
    }

    public AudioActionType getState() {
        return action;
    }

    public AudioFocusResponse getResponse() {
        return response;
    }

    @Override
    public String toString() {
        return "Action: " + action.name();
    }
}
