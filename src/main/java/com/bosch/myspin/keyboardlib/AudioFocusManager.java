/*
 * Routes audio focus traffic between connected apps and the IVI for four audio types: Main, Chime,
 * Announcement and CriticalAnnouncement. onDeviceConnected builds one AudioFocusStateMachine per
 * type and registers it with the AudioActionAdapter. App requests and IVI responses are then
 * queued into that adapter, which holds those machines as handlers. Before onDeviceConnected, and
 * again after onDeviceDisconnected, the machines map is empty, and requests, responses and client
 * unregistrations are only logged and dropped. Queries for the current audio type bypass the queue
 * and are answered directly through the AudioDispatcher.
 */
package com.bosch.myspin.keyboardlib;

import java.util.ArrayList;
import java.util.EnumMap;
import java.util.Locale;
import java.util.Map;

/**
 * Responsible for managing incoming requests for audio from apps and the IVI.
 */
public class AudioFocusManager {

    private static final MySpinLogger.LogCategory logCategory = MySpinLogger.LogCategory.AudioManagement;

    /**
     * Represents audio focus state listener API.
     */
    public interface AudioFocusListener {
        /**
         * Checks whether audio is in OPENED state.
         * @return just a flag of state.
         */
        boolean isOpened();
    }

    /**
     * Queue that receives every request and response; onDeviceConnected registers each machine
     * with it as the handler for the machine's audio type, and onDeviceDisconnected removes them
     * again.
     */
    private final AudioActionAdapter requestHandler;

    /**
     * Filled only on connect and emptied on disconnect; requestAudio, onResponseFromIVI and
     * onClientUnregistered treat an empty map as "no device connected".
     */
    private final Map<AudioType, AudioFocusStateMachine> machines = new EnumMap<AudioType, AudioFocusStateMachine>(AudioType.class);

    /**
     * One dispatcher is shared by all four machines created in onDeviceConnected, so IVI and app
     * dispatches of every type go through the same object.
     */
    private final AudioDispatcher dispatcher;

    /**
     * Full constructor
     *
     * @param adapter which receives requests and responses.
     * @param dispatcher {@link AudioDispatcher} real implementation.
     */
    AudioFocusManager(AudioActionAdapter adapter, AudioDispatcher dispatcher) {
        // create builds a fresh adapter and dispatcher; this constructor lets code in the package
        // supply its own pair instead.
        this.dispatcher = dispatcher;
        requestHandler = adapter;
    }

    /**
     * Factory method for {@link AudioFocusManager}
     * @param connectionContext passed to the {@link AudioDispatcher}.
     * @param listener passed to the {@link AudioDispatcher}.
     * @return {@link AudioFocusManager}
     */
    public static AudioFocusManager create(ConnectionContext connectionContext, ConnectionListener listener) {
        MySpinLogger.logDebug(logCategory, "AudioFocusManager/createAudioFocusManager");
        AudioActionAdapter adapter = new AudioActionAdapter();
        AudioDispatcher dispatcher = new AudioDispatcher(connectionContext, listener);
        return  new AudioFocusManager(adapter, dispatcher);
    }

    /**
     * Entry point for app requests. A CurrentAudioType control is answered at once by
     * handleCurrentAudioType and ignores audioType. Any other control is queued in the adapter,
     * except for the Ignore, Undefined and Silent types, which are logged and dropped.
     */
    public void requestAudio(ClientId clientId, AudioRequestType audioControl, AudioType audioType) {
        // With no machines there is no connected device, so the request is discarded rather than
        // kept for later.
        if (machines.isEmpty()) {
            MySpinLogger.logWarning(logCategory, "AudioFocusManager/" + String.format("onRequestFromClient: %s skipped! Wasn't inited!", clientId));
            return;
        }

        MySpinLogger.logDebug(logCategory, String.format(Locale.getDefault(),
                "AudioFocusManager/onRequestFromClient clientId: %s, control: %s, type: %s, ", clientId, audioControl, audioType));

        if (!audioControl.equals(AudioRequestType.CurrentAudioType)) {

            if (audioType == AudioType.Ignore || audioType == AudioType.Undefined || audioType == AudioType.Silent) {
                MySpinLogger.logError(logCategory, "AudioFocusManager/" + String.format("onRequestFromClient() unsupported audio type: %s", audioType));
                return;
            }
            requestHandler.addRequest(clientId, audioControl, audioType);

        } else {
            handleCurrentAudioType(clientId);
            MySpinLogger.logDebug(logCategory, "AudioFocusManager/onRequestFromClient CurrentAudioType!");
        }
    }

    /**
     * Handles request for current audio type.
     *
     * @param clientId which sent the request.
     */
    private void handleCurrentAudioType(ClientId clientId) {
        // Silent is the answer when none of the four types reports active. The checks run in the
        // order Main, CriticalAnnouncement, Announcement, Chime, so if Main and Chime are both
        // active the reply is Main.
        AudioType audioType = AudioType.Silent;

        if (requestHandler.getCurrentAudioStatus(AudioType.Main)) {
            audioType = AudioType.Main;
        } else if (requestHandler.getCurrentAudioStatus(AudioType.CriticalAnnouncement)) {
            audioType = AudioType.CriticalAnnouncement;
        } else if (requestHandler.getCurrentAudioStatus(AudioType.Announcement)) {
            audioType = AudioType.Announcement;
        } else if (requestHandler.getCurrentAudioStatus(AudioType.Chime)) {
            audioType = AudioType.Chime;
        }

        MySpinLogger.logInfo(logCategory, String.format("AudioFocusManager/handleCurrentAudioType(%s): -> type: %s", clientId, audioType));

        dispatcher.dispatchCurrentAudioType(audioType, clientId);

    }

    /**
     * requestId is an id issued by an AudioTypeIdProvider, and typeForId recovers the type as
     * requestId % 160. For example, 321 gives 1, which is Main. A remainder outside 1 to 4 throws
     * IllegalStateException.
     */
    public void onResponseFromIVI(int requestId, AudioStatus audioStatus, AudioResultCode audioResultCode) {
        if (machines.isEmpty()) {
            MySpinLogger.logWarning(logCategory, "AudioFocusManager/" + String.format("onResponseFromIVI: %s skipped! Wasn't inited!", requestId));
            return;
        }

        MySpinLogger.logDebug(logCategory, String.format("%s onResponseFromIVI RequestId: %s AudioStatus: %s AudioRequestResultCode: %s",
                "AudioFocusManager/", requestId, audioStatus.name(), audioResultCode.name()));

        requestHandler.addResponse(AudioTypeIdProvider.typeForId(requestId), audioStatus, audioResultCode);
    }

    /**
     * Must run before any request or response is accepted. Each machine starts in a fresh IDLE
     * state with an empty request list and is registered with the adapter under its own type, so
     * adapter traffic for that type reaches it.
     */
    public void onDeviceConnected() {
        MySpinLogger.logDebug(logCategory, "AudioFocusManager/onDeviceConnected");

        machines.put(AudioType.Main, new AudioFocusStateMachine(AudioType.Main, dispatcher));
        machines.put(AudioType.Chime, new AudioFocusStateMachine(AudioType.Chime, dispatcher));
        machines.put(AudioType.Announcement, new AudioFocusStateMachine(AudioType.Announcement, dispatcher));
        machines.put(AudioType.CriticalAnnouncement, new AudioFocusStateMachine(AudioType.CriticalAnnouncement, dispatcher));

        for (AudioFocusStateMachine machine : machines.values()) {
            MySpinLogger.logDebug(logCategory, "Start audio focus machine: " + machine.getAudioType());

            machine.start(AudioFocusStateType.IDLE.createState(), new ArrayList<AudioDispatchRequest>());

            requestHandler.putHandler(machine.getAudioType(), machine);
        }
    }

    /**
     * Each handler is unregistered before its machine is stopped. The map is then emptied, so
     * later requests, responses and unregistrations are dropped until the next connect.
     */
    public void onDeviceDisconnected() {
        MySpinLogger.logDebug(logCategory, "AudioFocusManager/onDeviceDisconnected");

        for (AudioFocusStateMachine machine : machines.values()) {
            requestHandler.removeHandler(machine.getAudioType());
            machine.stop();
        }

        machines.clear();
    }

    /**
     * Only logs an error, as it is not expected to be called.
     *
     * @param type requested AudioType
     */
    public void handleAudioTypeRequest(AudioType type) {
        // this function should never be used
        MySpinLogger.logError(logCategory, String.format("%s handleAudioTypeRequest [%s] should never be invoked", "AudioFocusManager/", type));
    }

    /**
     * We need to generate releaseAudio requests for a clientId which unregistered
     *
     * @param clientId the unregistered client id
     */
    public void onClientUnregistered(ClientId clientId) {
        MySpinLogger.logDebug(logCategory, String.format("%s onClientUnregistered: %s", "AudioFocusManager/", clientId));

        if (machines.isEmpty()) {
            MySpinLogger.logWarning(logCategory, String.format("%s onClientUnregistered: %s skipped! Wasn't inited!", "AudioFocusManager/", clientId));
            return;
        }

        // A Release is queued for every type, whether or not the client ever requested it.
        // IdleState and ReleasingState reply Close. OpenedState replies Close and may give the
        // focus back to the IVI. RequestingState replies only for requests it holds.
        requestHandler.addRequest(clientId, AudioRequestType.Release, AudioType.Main);
        requestHandler.addRequest(clientId, AudioRequestType.Release, AudioType.Chime);
        requestHandler.addRequest(clientId, AudioRequestType.Release, AudioType.Announcement);
        requestHandler.addRequest(clientId, AudioRequestType.Release, AudioType.CriticalAnnouncement);
    }
}
