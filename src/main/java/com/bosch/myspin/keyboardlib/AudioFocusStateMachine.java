/*
 * Drives the focus of one audio type through the AudioFocusState classes and turns what those
 * states dispatch into AudioDispatcher calls. The machine hands itself to setCallback as its
 * StateMachineCallback. The states' notifyAppAbout and notifyIviAbout build maps with fixed keys,
 * and onDispatch unpacks those maps and forwards them with this machine's audio type. Ids for IVI
 * requests come from a per-machine AudioTypeIdProvider, which also fixes the machine's audio type.
 */
package com.bosch.myspin.keyboardlib;

import java.util.List;
import java.util.Map;

/**
 * Machine for managing audio focus states.
 * Extends state machine behaviour using {@link AudioFocusState} to process
 * requests for one of the audio streams @see {@link AudioType}
 */
public class AudioFocusStateMachine extends StateMachine<AudioType, AudioAction<AudioActionType, ?>, List<AudioDispatchRequest>, Map<String, Object>>
        implements StateMachineCallback<Map<String, Object>>, AudioFocusManager.AudioFocusListener {

    private static final MySpinLogger.LogCategory logCategory = MySpinLogger.LogCategory.AudioManagement;

    /**
     * Holds the audio type and issues request ids. Its constructor throws IllegalStateException
     * for any type other than Main, Chime, Announcement or CriticalAnnouncement, so only those
     * four can have a machine.
     */
    private final AudioTypeIdProvider idProvider;

    private final AudioDispatcher dispatcher;

    public AudioFocusStateMachine(AudioType type, AudioDispatcher dispatcher) {
        this.setCallback(this);

        this.dispatcher = dispatcher;

        idProvider = new AudioTypeIdProvider(type);

        MySpinLogger.logDebug(logCategory, "AudioFocusStateMachine/" + idProvider + "/created");
    }

    @Override
    public void start(State<AudioAction<AudioActionType, ?>, List<AudioDispatchRequest>, Map<String, Object>> initialState, List<AudioDispatchRequest> params) {
        super.start(initialState, params);
        MySpinLogger.logDebug(logCategory, "AudioFocusStateMachine/" + idProvider + "/started");
    }

    @Override
    public void stop() {
        super.stop();
        MySpinLogger.logDebug(logCategory, "AudioFocusStateMachine/" + idProvider + "/stopped");
    }

    @Override
    public boolean isOpened() {
        // Only the OPENED state counts; SUSPENDED, REQUESTING and RELEASING all give false.
        // stateOf throws IllegalStateException for a state it does not recognise, including null.
        boolean result = AudioFocusStateType.stateOf(getCurrentState()) == AudioFocusStateType.OPENED;
        MySpinLogger.logDebug(logCategory, "AudioFocusStateMachine/" + idProvider + "/isOpened: " + result);
        return result;
    }

    /**
     * Processes a request for audio focus by putting the state machine
     * into specific state.
     *
     * @param action an request to process.
     */
    @Override
    public void handleAction(AudioAction<AudioActionType, ?> action) {
        MySpinLogger.logDebug(logCategory, "AudioFocusStateMachine/" + idProvider + "/handleAction: " + action);
        super.handleAction(action);
    }

    public AudioType getAudioType() {
        MySpinLogger.logDebug(logCategory, "AudioFocusStateMachine/" + idProvider + "/getAudioType");
        // The provider's stored id always decodes to its own type. It starts as the bare type
        // value, for example 1 for Main, and every later id is counter * 160 plus that value, with
        // the counter reset before the product could overflow.
        return idProvider.getAudioType();
    }

    @Override
    public void onDispatch(Target target, Map<String, Object> data) {
        MySpinLogger.logDebug(logCategory, "AudioFocusStateMachine/" + idProvider + "/onDispatch to: " + target + " data: " + data);
        // The target id is mapped back to AudioFocusTarget. Any other target is only logged.
        switch (AudioFocusTarget.fromId(target.getId())) {
            case IVI:
                // The request key is filled only by notifyIviAbout; if the request is missing, it
                // is logged and nothing is sent.
                AudioDispatchRequest request = (AudioDispatchRequest) data.get("com.bosch.audiofocus.KEY_AUDIO_FOCUS_REQUEST");
                if (request == null) {
                    MySpinLogger.logError(logCategory, "AudioFocusStateMachine/onDispatch: KEY_AUDIO_FOCUS_REQUEST is null");
                    break;
                }

                // A Request control advances the provider and gets a new id, while a Release
                // reuses the last issued id, so a release names the request it ends. For Main, the
                // first two requests get 1 and 161, and a release after them sends 161. Any other
                // control throws IllegalStateException.
                dispatcher.dispatchToIvi(getAudioType(), request, idProvider.provideId(request.getAudioControl()));
                break;
            case APP:
                AudioFocusResponse response = (AudioFocusResponse) data.get("com.bosch.audiofocus.KEY_AUDIO_FOCUS_RESPONSE");
                // Both entries come from notifyAppAbout; if either is null, the dispatch is logged
                // and dropped.
                ClientId clientId = (ClientId) data.get("com.bosch.audiofocus.KEY_CLIENT_ID");

                if (response == null) {
                    MySpinLogger.logError(logCategory, "AudioFocusStateMachine/onDispatch: KEY_AUDIO_FOCUS_RESPONSE is null");
                    break;
                }
                if (clientId == null) {
                    MySpinLogger.logError(logCategory, "AudioFocusStateMachine/onDispatch: KEY_CLIENT_ID is null");
                    break;
                }

                dispatcher.dispatchToApp(getAudioType(), clientId, response);
                break;
            default:
                MySpinLogger.logDebug(logCategory, "Unhandled target: " + target);
        }
    }
}
