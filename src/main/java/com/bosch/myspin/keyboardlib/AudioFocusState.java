package com.bosch.myspin.keyboardlib;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Abstract class for processing the states of {@link com.bosch.myspin.keyboardlib.AudioFocusStateMachine}.
 */
public abstract class AudioFocusState implements State<AudioAction<AudioActionType, ?>, List<AudioDispatchRequest>, Map<String, Object>>  {

    static final MySpinLogger.LogCategory logCategory = MySpinLogger.LogCategory.AudioManagement;

    /**
     * Both callbacks are set in enter and cleared in reset. While they are null, notifications and
     * transitions are only logged and dropped.
     */
    private StateMachineCallback<Map<String, Object>> dispatcherCallback;

    private TransitionCallback<State<AudioAction<AudioActionType, ?>, List<AudioDispatchRequest>, Map<String, Object>>, List<AudioDispatchRequest>> transitionCallback;

    /**
     * List of requests held by the current state.
     */
    final List<AudioDispatchRequest> pendingRequests = new ArrayList<>();

    /**
     * Notifies an app about state of audio focus.
     *
     * @param clientId to be notified.
     * @param response with state to notify.
     *
     */
    void notifyAppAbout(ClientId clientId, AudioFocusResponse response) {
        if (dispatcherCallback != null) {
            Map<String, Object> data = new HashMap<>();
            data.put("com.bosch.audiofocus.KEY_CLIENT_ID", clientId);
            data.put("com.bosch.audiofocus.KEY_AUDIO_FOCUS_RESPONSE", response);
            dispatcherCallback.onDispatch(AudioFocusTarget.APP, data);
        } else {
            MySpinLogger.logWarning(logCategory, getStateName() + "notifyAppAbout: dispatcherCallback == null");
        }
    }

    /**
     * Sends request to IVI via callback functions.
     *
     * @param request to send to IVI.
     */
    void notifyIviAbout(AudioDispatchRequest request) {
        if (dispatcherCallback != null) {
            Map<String, Object> data = new HashMap<>();
            data.put("com.bosch.audiofocus.KEY_AUDIO_FOCUS_REQUEST", request);
            dispatcherCallback.onDispatch(AudioFocusTarget.IVI, data);
        } else {
            MySpinLogger.logWarning(logCategory, getStateName() + "notifyAppAbout: dispatcherCallback == null");
        }
    }

    /**
     * Requests to release audio focus from IVI.
     */
    void requestRelease() {
        // The release is sent under the fixed ClientId("IVI", 0), not under any app's id, because
        // it releases the whole stream.
        notifyIviAbout(new AudioDispatchRequest(new ClientId("IVI", 0), AudioRequestType.Release));
    }

    /**
     * Transition to a specific state.
     *
     * @param fsmState specification of a new state.
     * @param requests a list of requests to process.
     */
    void makeTransition(AudioFocusStateType fsmState, AudioDispatchRequest... requests) {
        if (transitionCallback != null) {
            // A new state instance is created for every transition. The requests become its
            // pending list through enter. A call with no requests passes an empty array, which
            // becomes an empty list.
            transitionCallback.onTransition(fsmState.createState(), requests == null
                    ? new ArrayList<AudioDispatchRequest>()
                    : Arrays.asList(requests));
        } else {
            MySpinLogger.logWarning(logCategory, getStateName() + "makeTransition: dispatcherCallback == null");
        }
    }

    @Override
    public String toString() {
        return this.getClass().getSimpleName() + "@" + this.hashCode();
    }

    @Override
    public void handleAction(AudioAction<AudioActionType, ?> action) {
        AudioActionType type = action.getType();
        // Any payload that is not an AudioDispatchRequest is cast to AudioFocusResponse. Another
        // type throws ClassCastException, and a null payload reaches handleResponse as null.
        if (action.getPayload() instanceof AudioDispatchRequest) {
            handleRequest(type, (AudioDispatchRequest) action.getPayload());
        } else {
            handleResponse(type, (AudioFocusResponse) action.getPayload());
        }
    }

    /**
     * Handles requests from an app to change audio focus state.
     *
     * @param action in state machine.
     * @param data request.
     */
    protected abstract void handleRequest(AudioActionType action, AudioDispatchRequest data);

    /**
     * Handles responses from IVI to change audio focus state.
     *
     * @param action in state machine.
     * @param data response.
     */
    protected abstract void handleResponse(AudioActionType action, AudioFocusResponse data);

    @Override
    public void reset() {
        // The callbacks are cleared as well, so a reset state can no longer dispatch or change
        // state.
        pendingRequests.clear();
        dispatcherCallback = null;
        transitionCallback = null;
    }

    @Override
    public void enter(List<AudioDispatchRequest> params, StateMachineCallback<Map<String, Object>> callback,
                      TransitionCallback<State<AudioAction<AudioActionType, ?>, List<AudioDispatchRequest>, Map<String, Object>>, List<AudioDispatchRequest>> transitionCallback) {
        // Params are appended, not assigned. This is how pending requests are carried from one
        // state into the next.
        pendingRequests.addAll(params);
        dispatcherCallback = callback;
        this.transitionCallback = transitionCallback;
    }

    /**
     * Forms state name for logging purposes.
     *
     * @return name of the current class.
     */
    String getStateName() {
        return this.getClass().getSimpleName() + "/";
    }
}
