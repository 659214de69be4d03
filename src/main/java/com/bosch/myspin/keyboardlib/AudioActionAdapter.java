package com.bosch.myspin.keyboardlib;

import java.util.HashMap;
import java.util.Map;

class AudioActionAdapter {
    private static final MySpinLogger.LogCategory logCategory = MySpinLogger.LogCategory.AudioManagement;
    /**
     * One queue per audio type. putHandler replaces any existing queue for that type.
     */
    private final Map<AudioType, AudioActionQueue<AudioAction<AudioActionType, ? extends Object>>> handlers;

    AudioActionAdapter() {
        this.handlers = new HashMap<AudioType, AudioActionQueue<AudioAction<AudioActionType, ?>>>();
    }

    /**
     * Adds an audio handler for a specified audio type.
     *
     * @param type    the {@link AudioType} of the handler.
     * @param handler an audio handler for a specific audio type.
     */
    void putHandler(AudioType type, AudioActionQueue<AudioAction<AudioActionType, ? extends Object>> handler) {
        handlers.put(type, handler);
    }

    /**
     * Removes an audio handler for a given audio type.
     *
     * @param type the audio type for which the request should be removed.
     * @return the audio request event queue which corresponds to the given type.
     */
    AudioActionQueue<AudioAction<AudioActionType, ? extends Object>> removeHandler(AudioType type) {
        return handlers.remove(type);
    }

    void addRequest(ClientId clientId, AudioRequestType request, AudioType audioType) {
        AudioDispatchRequest dispatchRequest = new AudioDispatchRequest(clientId, request);
        RequestAction action = new RequestAction(AudioActionType.fromAudioControl(request), dispatchRequest);
        // A handler must be registered for the type first, otherwise this throws
        // NullPointerException.
        handlers.get(audioType).add(action);
    }

    void addResponse(AudioType type, AudioStatus status, AudioResultCode resultCode) {
        AudioFocusResponse audioFocusResponse = new AudioFocusResponse(status, resultCode);
        ResponseAction action = new ResponseAction(AudioActionType.fromAudioStatus(status), audioFocusResponse);
        handlers.get(type).add(action);
    }

    /**
     * Checks the handler of a given audio type for its current audio status.
     *
     * @param audioType type for which the status is requested.
     * @return the open state reported by the handler of the given type, or false if no handlers are registered.
     */
    boolean getCurrentAudioStatus(AudioType audioType) {
        // The false result applies only when no handler at all is registered. A missing type among
        // other handlers throws below.
        if (handlers.isEmpty()) {
            return false;
        }

        // The queue registered for the type must also implement AudioFocusListener, otherwise this
        // cast throws.
        AudioFocusManager.AudioFocusListener controller = (AudioFocusManager.AudioFocusListener) handlers.get(audioType);
        boolean isOpen = controller.isOpened();
        MySpinLogger.logDebug(logCategory, "ActionAdapter/getCurrentAudioStatus for type: " + audioType + " is " + isOpen);
        return isOpen;
    }
}
