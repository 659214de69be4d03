package com.bosch.myspin.keyboardlib;

/**
 * Wrapper for audio request defines it as an instance of {@link AudioAction}.
 *
 */
public final class RequestAction implements AudioAction {
    private final AudioActionType action;
    private final AudioDispatchRequest request;

    /**
     * AudioFocusState.handleAction tells requests from responses by the payload's class, so the
     * payload must stay an AudioDispatchRequest.
     */
    @Override
    public Object getType() {
        return getState();
    }

    @Override
    public Object getPayload() {
        return getRequest();
    }

    /**
     * Constructor.
     * @param action action in state machine.
     * @param request audio request.
     */
    public RequestAction(AudioActionType action, AudioDispatchRequest request) {
        this.action = action;
        this.request = request;
    }

    public AudioActionType getState() {
        return action;
    }

    public AudioDispatchRequest getRequest() {
        return request;
    }

    @Override
    public String toString() {
        return "Action: " + action.name();
    }

    @Override
    public int hashCode() {
        // Both fields are dereferenced, so a null action or request makes hashCode and equals
        // throw NullPointerException.
        int result = action.hashCode();
        result = 31 * result + request.hashCode();
        return  result;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        final RequestAction action = (RequestAction) o;
        return this.action.equals(action.action) && request.equals(action.request);

    }
}
