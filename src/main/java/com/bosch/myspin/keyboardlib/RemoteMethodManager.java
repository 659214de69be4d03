/*
 * Dispatches requests from SDK clients by message id: handleMethod handles one-way calls and
 * handleReturnMethod handles calls that answer with a Bundle. Every request must carry the package
 * name key, and the ClientId is built from that name and the pid, which defaults to 0. Message 1
 * registers an AppMessenger in the messengers set, which sendMessageToClient later searches to
 * reach a client. onAppClientUnregistered removes that entry later through the Handler. The other
 * ids are forwarded to the audio, vehicle data, voice control, navigation, PTT, OEM data and app
 * event collaborators.
 */
package com.bosch.myspin.keyboardlib;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;

import com.bosch.myspin.serverimpl.service.AppEventListener;
import com.bosch.myspin.serverimpl.service.ClientDisconnectHandler;

import java.util.HashSet;
import java.util.Set;

/**
 * This class handles incoming SDK messages and forwards them to the appropriate procedure manager.
 */
public class RemoteMethodManager {
    private static final MySpinLogger.LogCategory logCategory = MySpinLogger.LogCategory.MySpinProxy;

    /**
     * Set of all {@link AppMessenger}, addressed methods will be forwarded to the appropriate {@link AppMessenger}.
     */
    private final Set<AppMessenger> messengers = new HashSet<>();

    /**
     * Used to remove the {@link AppMessenger} asynchronously.
     */
    private final Handler handler = new Handler();

    /**
     * Manager responsible for disconnected application cleanup
     */
    private final ClientDisconnectHandler remoteExceptionManager;

    /**
     * Manager responsible for the audio functionality.
     */
    private final AudioFocusManager audioFocusManager;

    /**
     * Manager responsible for the vehicle data functionality.
     */
    private final VehicleDataManager vehicleDataFeature;

    /**
     * Provides request/send navigation to location and address methods.
     */
    private final NavigateToHandler navigateToHandler;


    /**
     * Manager responsible for the voice control functionality.
     */
    private final VoiceControlManager voiceControlFeature;

    /**
     * Callbacks that handle specified events.
     */
    private final AppEventListener appEventListener;

    /**
     * Callbacks that handle PTT event
     */
    private final FocusControl pttManager;

    /**
     * Handles OEM Data call
     */
    private final OemDataManager oemDataManager;

    /**
     * Default constructor.
     *
     * @param remoteExceptionManager instance of {@link ClientDisconnectHandler}
     * @param audioFocusManager      manager responsible for the audio functionality.
     * @param vehicleDataFeature     manager responsible for the vehicle data functionality.
     * @param navigateToHandler      provides request/send navigation to location and address methods.
     * @param voiceControlFeature    manager responsible for the voice control functionality.
     * @param appEventListener       listener to react on specific SDK events.
     * @param pttManager             handles PTT (Push To Talk) SDK event.
     * @param oemDataManager         handles OEM Data (Original Equipment Manufacturer) SDK event.
     */
    public RemoteMethodManager(ClientDisconnectHandler remoteExceptionManager,
                        AudioFocusManager audioFocusManager,
                        VehicleDataManager vehicleDataFeature,
                        NavigateToHandler navigateToHandler,
                        VoiceControlManager voiceControlFeature,
                        AppEventListener appEventListener,
                        FocusControl pttManager,
                        OemDataManager oemDataManager) {
        // Every collaborator is required; a null one fails construction immediately instead of
        // failing later inside a dispatch.
        if (remoteExceptionManager == null) {
            throw new IllegalArgumentException("RemoteExceptionManager must not be null!");
        }
        this.remoteExceptionManager = remoteExceptionManager;

        if (audioFocusManager == null) {
            throw new IllegalArgumentException("AudioFocusManager must not be null!");
        }
        this.audioFocusManager = audioFocusManager;

        if (vehicleDataFeature == null) {
            throw new IllegalArgumentException("VehicleDataFeature must not be null!");
        }
        this.vehicleDataFeature = vehicleDataFeature;

        if (navigateToHandler == null) {
            throw new IllegalArgumentException("NavigateToHandler must not be null!");
        }
        this.navigateToHandler = navigateToHandler;

        if (voiceControlFeature == null) {
            throw new IllegalArgumentException("VoiceControlFeature must not be null!");
        }
        this.voiceControlFeature = voiceControlFeature;

        if (appEventListener == null) {
            throw new IllegalArgumentException("AppEventListener must not be null!");
        }
        this.appEventListener = appEventListener;

        if (pttManager == null) {
            throw new IllegalArgumentException("PttManager must not be null!");
        }
        this.pttManager = pttManager;

        if (oemDataManager == null) {
            throw new IllegalArgumentException("OemDataManager must not be null!");
        }
        this.oemDataManager = oemDataManager;
    }

    /**
     * Store a {@link Messenger} to send messages to the SDK.
     *
     * @param appMessenger the {@link AppMessenger} to send the data back to the client.
     */
    private void addSdkMessageHandler(AppMessenger appMessenger) {
        MySpinLogger.logDebug(logCategory, "RemoteMethodManager/addSdkMessageHandler: add messenger for package: " + appMessenger.getClientId() + " hash: " + appMessenger.hashCode());
        // HashSet.add does not replace an equal element, so a second messenger from the same
        // ClientId is discarded.
        messengers.add(appMessenger);
    }

    /**
     * Sends the message to the {@link Messenger} of the given client. If no messenger is found for the
     * client, a log will be printed.
     *
     * @param clientId the client id of the receiver.
     * @param message   message that will be sent to the {@link Messenger}
     */
    public void sendMessageToClient(ClientId clientId, Message message) {
        MySpinLogger.logDebug(logCategory, "RemoteMethodManager/sendMessageToClient[" + clientId + "] message " + message.toString());
        if (clientId == null) {
            return;
        }

        // Iterates over a copy so that additions, or the removal posted to the Handler, cannot
        // disturb the loop.
        final Set<AppMessenger> privateMessagerLinkedToClientId = new HashSet<>(messengers);
        for (AppMessenger messenger : privateMessagerLinkedToClientId) {
            MySpinLogger.logDebug(logCategory, "RemoteMethodManager/sendMessageToClient iterating:  " + messenger.getClientId() );
            // Returns after the first successful send. On RemoteException the disconnect handler
            // is notified and the loop continues; since at most one messenger matches, the warning
            // below is then logged as well.
            if (clientId.equals(messenger.getClientId())) {
                try {
                    messenger.send(message);
                    return;
                } catch (RemoteException e) {
                    MySpinLogger.logError(logCategory, "RemoteMethodManager/sendMessageToClient occurred RemoteException", e);
                    remoteExceptionManager.onRemoteException(messenger.getClientId());
                }
            }
        }

        MySpinLogger.logWarning(logCategory, "No messenger found for package name: " + clientId);
    }

    /**
     * Handles incoming messages from SDK.
     *
     * @param messageId the message id.
     * @param data      the received data.
     */
    public void handleMethod(int messageId, Bundle data) {
        MySpinLogger.logDebug(logCategory, "RemoteMethodManager/handleMethod Message from SDK received: [" + messageId + "]");
        // Only the package name is mandatory; a missing pid becomes 0 in the ClientId.
        if (data == null || (!data.containsKey("com.bosch.myspin.KEY_PACKAGE_NAME"))) {
            MySpinLogger.logError(logCategory, "RemoteMethodManager/handleMethod Invalid data! Did not handle the message!");
            return;
        }

        final ClientId clientId = new ClientId(data.getString("com.bosch.myspin.KEY_PACKAGE_NAME", ""), data.getInt("com.bosch.myspin.KEY_PID", 0));
        MySpinLogger.logDebug(logCategory, "RemoteMethodManager/handleMethod for " + clientId);
        switch (messageId) {
            // Registers the client's reply channel, which sendMessageToClient needs before any
            // message can reach that client.
            case 1:
                if (data.containsKey("com.bosch.myspin.KEY_SDK_MESSENGER")) {
                    Messenger receivedMessenger = data.getParcelable("com.bosch.myspin.KEY_SDK_MESSENGER");
                    if (receivedMessenger != null) {
                        addSdkMessageHandler(new AppMessenger(clientId, receivedMessenger.getBinder()));
                    } else {
                        MySpinLogger.logError(logCategory, "RemoteMethodManager/handleMethod Received messenger must not be null!");
                    }
                } else {
                    MySpinLogger.logError(logCategory, "RemoteMethodManager/handleMethod Received data is incomplete! METHOD_SET_SDK_MESSAGE_HANDLER");
                }
                break;
            case 3:
                if (data.containsKey("KEY_AUDIO_CONTROL")) {
                    AudioRequestType requestType = AudioRequestType.fromCode(data.getInt("KEY_AUDIO_CONTROL"));
                    // A missing audio type falls back to the Undefined code; only the request type
                    // key is required.
                    int audioType = data.getInt("KEY_AUDIO_TYPE", AudioType.Undefined.getCode());
                    audioFocusManager.requestAudio(clientId, requestType, AudioType.fromCode(audioType));
                } else {
                    MySpinLogger.logWarning(logCategory, "RemoteMethodManager/handleMethod Data not complete!");
                }
                break;
            case 6:
                if (data.containsKey("KEY_VOICE_CONTROL_MESSENGER")) {
                    Messenger receivedMessenger = data.getParcelable("KEY_VOICE_CONTROL_MESSENGER");
                    if (receivedMessenger != null) {
                        voiceControlFeature.addVoiceControlMessenger(new VoiceControlMessenger(receivedMessenger), clientId);
                    } else {
                        MySpinLogger.logError(logCategory, "RemoteMethodManager/METHOD_SET_VOICE_CONTROL_MESSENGER receivedMessenger is null");
                    }
                } else {
                    MySpinLogger.logError(logCategory, "RemoteMethodManager/handleMethod missing key: METHOD_SET_VOICE_CONTROL_MESSENGER");
                }
                break;
            case 4:
                // A missing vehicle data messenger ends the call silently with no log, unlike the
                // other cases.
                Messenger receivedMessenger = data.getParcelable("com.bosch.myspin.KEY_VEHICLE_DATA_MESSENGER");
                if (receivedMessenger == null) {
                    return;
                }
                vehicleDataFeature.addVehicleDataHandler(VehicleDataManager.MessengerVersion.MESSENGER_V130, new AppMessenger(clientId, receivedMessenger.getBinder()));
                break;
            case 17:
                if (data.containsKey("KEY_VOICE_CONTROL_REQUEST_TYPE")) {
                    int requestType = data.getInt("KEY_VOICE_CONTROL_REQUEST_TYPE");
                    voiceControlFeature.requestVoiceControl(requestType, clientId);
                } else {
                    MySpinLogger.logError(logCategory, "RemoteMethodManager/handleMethod missing key: METHOD_REQUEST_VOICE_CONTROL");
                }
                break;
            case 18:
                if (data.containsKey("KEY_VOICE_CONTROL_RESIGN_TYPE")) {
                    int requestType = data.getInt("KEY_VOICE_CONTROL_RESIGN_TYPE");
                    voiceControlFeature.resignVoiceControl(requestType, clientId);
                } else {
                    MySpinLogger.logError(logCategory, "RemoteMethodManager/handleMethod missing key: METHOD_RESIGN_VOICE_CONTROL");
                }
                break;
            case 19:
                MySpinLogger.logDebug(logCategory, "RemoteMethodManager/handleMethod METHOD_OPEN_LAUNCHER requested by the app: " +
                        clientId.getPackageName().getPackageName());
                appEventListener.openLauncher();
                break;
            case 20:
                MySpinLogger.logDebug(logCategory, "RemoteMethodManager/handleMethod METHOD_INITIATE_PHONE_CALL requested by the app: " +
                        clientId.getPackageName().getPackageName());
                // The whole request bundle is passed through unchecked; reading the call details
                // is left to the listener.
                appEventListener.initiatePhoneCall(data);
                break;
            case 21:
                MySpinLogger.logDebug(logCategory, "RemoteMethodManager/handleMethod METHOD_SET_LAUNCHER_APP_STATE requested by the app: " +
                        clientId.getPackageName().getPackageName());
                if (data.containsKey("com.bosch.myspin.KEY_LAUNCHER_APP_STATE")) {
                    int state = data.getInt("com.bosch.myspin.KEY_LAUNCHER_APP_STATE");
                    appEventListener.setLauncherAppState(clientId, state);
                } else {
                    MySpinLogger.logError(logCategory, "RemoteMethodManager/handleMethod missing key: KEY_LAUNCHER_APP_STATE");
                }
                break;
            case 22:
                MySpinLogger.logDebug(logCategory, "RemoteMethodManager/handleMethod METHOD_DISCONNECT");
                // Needs nothing but the package name; any client that sends this id triggers the
                // disconnect.
                appEventListener.disconnect();
                break;
            case 23:
                MySpinLogger.logDebug(logCategory, "RemoteMethodManager/handleMethod METHOD_CAN_HANDLE_PTT_EVENT requested by the app: " +
                        clientId.getPackageName().getPackageName());
                // The bundle is forwarded without key checks.
                pttManager.onCanHandlePttEvent(clientId, data);
                break;
            case 24:
                MySpinLogger.logDebug(logCategory, "RemoteMethodManager/handleMethod METHOD_SEND_START_STOP_OEM_DATA called by the oemDataApp: " +
                        clientId.getPackageName().getPackageName());
                if (data.containsKey("KEY_START_STOP_OEM_DATA")) {
                    boolean startOemData = data.getBoolean("KEY_START_STOP_OEM_DATA");
                    // Authorization is checked inside the OEM data manager, not here.
                    oemDataManager.onAppStartStopOemData(clientId, startOemData);
                } else {
                    MySpinLogger.logError(logCategory, "RemoteMethodManager/handleMethod missing key: KEY_START_STOP_OEM_DATA");
                }
                break;
            default:
                MySpinLogger.logError(logCategory, "RemoteMethodManager/handleMethod Unknown message received! " + messageId);
                break;
        }
    }

    /**
    * Handles incoming return messages from SDK.
    *
    * @param messageId the message id.
    * @param data      the received data.
    */
   public Bundle handleReturnMethod(int messageId, Bundle data) {
        MySpinLogger.logDebug(logCategory, "RemoteMethodManager/handleReturnMethod Message from SDK received: [" + messageId + "]");

        // Invalid input yields an empty Bundle rather than null, so callers always receive a
        // Bundle.
        if (data == null || (!data.containsKey("com.bosch.myspin.KEY_PACKAGE_NAME"))) {
            MySpinLogger.logError(logCategory, "RemoteMethodManager/handleReturnMethod Invalid data! Did not handle the message!");
            return new Bundle();
        }

        final ClientId clientId = new ClientId(data.getString("com.bosch.myspin.KEY_PACKAGE_NAME", ""), data.getInt("com.bosch.myspin.KEY_PID", 0));

        switch (messageId) {
            case 8:
                // The navigation cases return the handler's own result bundle and do not use the
                // ClientId.
                return navigateToHandler.getNavigateToStateBundle();
            case 9:
                return navigateToHandler.handleNavigateToLocation(data);
            case 16:
                return navigateToHandler.handleNavigateToAddress(data);
            case 25:
                final byte[] oemData = data.getByteArray("KEY_OEM_DATA_ARRAY");
                // Both the byte array and the key are required; without them nothing is sent and
                // an empty Bundle is returned.
                if (oemData != null && data.containsKey("KEY_OEM_DATA_KEY")) {
                    final int oemDataKey = data.getInt("KEY_OEM_DATA_KEY");
                    oemDataManager.onAppSendOemData(clientId, oemDataKey, oemData);
                } else {
                    MySpinLogger.logError(logCategory, "RemoteMethodManager/handleMethod missing key: KEY_START_STOP_OEM_DATA");
                }
                break;
            default:
                MySpinLogger.logError(logCategory, "RemoteMethodManager/handleReturnMethod Unknown message received! " + messageId);
        }
        // One-way ids and unknown ids both answer with an empty Bundle.
        return new Bundle();
   }

    /**
     * Is called when an application is unregistered
     *
     * @param clientId Identifies the corresponding client.
     */
    public void onAppClientUnregistered(final ClientId clientId) {
        MySpinLogger.logDebug(logCategory, "RemoteMethodManager/onAppClientUnregistered " + clientId);
        // Removal is posted to the Handler's thread, so until it runs sendMessageToClient can
        // still find and use this client's messenger.
        this.handler.post(new Runnable() {
            @Override
            public void run() {
                AppMessenger foundMessenger = null;
                for (AppMessenger messenger : messengers) {
                    // At most one messenger can match because of the set's ClientId equality, so
                    // the loop stops at the first match.
                    if (messenger.getClientId().equals(clientId)) {
                        foundMessenger = messenger;
                        break;
                    }
                }

                if (foundMessenger != null) {
                    messengers.remove(foundMessenger);
                    MySpinLogger.logDebug(logCategory, "RemoteMethodManager/onAppClientUnregistered, removed the messenger");
                }
            }
        });
    }
}
