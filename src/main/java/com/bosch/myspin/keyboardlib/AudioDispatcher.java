/*
 * Forwards audio management traffic both ways. Requests from an app go to the head unit over the
 * IVI connection taken from the ConnectionListener. Focus responses and the current audio type go
 * back to one client as an Android Message with a Bundle, sent through the ConnectionContext. Only
 * the two final collaborators are held, so no call order is required.
 */
package com.bosch.myspin.keyboardlib;

import android.os.Bundle;
import android.os.Message;

/**
 * Part of the audio management of the server SDK. The dispatcher sends the audio requests from the app to the ivi
 * and the audio responses and the current audio type to the app.
 */
 public class AudioDispatcher {

     private static final MySpinLogger.LogCategory logCategory = MySpinLogger.LogCategory.AudioManagement;

    private final ConnectionContext messageBridge;
    private final ConnectionListener iviConnection;

    public AudioDispatcher(final ConnectionContext messageBridge, final ConnectionListener iviConnection) {
        this.messageBridge = messageBridge;
        this.iviConnection = iviConnection;
    }

    public void dispatchToIvi(final AudioType audioType, final AudioDispatchRequest request,
                              final int auidoManagerIviConnectionId) {
        MySpinLogger.logDebug(logCategory, "Dispatcher/dispatch to IVI: " + audioType + " request " + request);
        // The request type and audio type are sent as integer codes on the connection id the
        // caller passes in, and the IVI connection is looked up again on each call.
        iviConnection.getIviConnection().send(auidoManagerIviConnectionId, request.getRequestType().getCode(),
                audioType.getCode());
    }

    public void dispatchToApp(final AudioType audioType, final ClientId clientId,
                              AudioFocusResponse audioFocusResponse) {
        MySpinLogger.logDebug(logCategory, "Dispatcher/dispatch to App: " + clientId + " request" + audioType
                + " response: " + audioFocusResponse);

        // Type, status and result code travel as integer codes under fixed keys.
        final Bundle data = new Bundle();
        data.putInt("KEY_AUDIO_TYPE", audioType.getCode());
        data.putInt("KEY_AUDIO_STATUS", audioFocusResponse.getStatus().getCode());
        data.putInt("KEY_AUDIO_REQUEST_RESULT_CODE", audioFocusResponse.getResultCode().getCode());

        final Message message = Message.obtain();
        // Both dispatch methods set the same what value, so only the Bundle keys tell the two
        // message kinds apart.
        message.what = 4;
        
        message.setData(data);
        messageBridge.sendMessageToClient(clientId, message);
    }

    public void dispatchCurrentAudioType(final AudioType audioType, final ClientId clientId) {
        MySpinLogger.logDebug(logCategory, "Dispatcher/dispatch CurrentAudioType to App: " + clientId + "; AudioType: "
                + audioType);

        final Bundle data = new Bundle();
        // This key differs from the audio type key in dispatchToApp, which is what separates this
        // message from a focus response.
        data.putInt("KEY_AUDIO_TYPE_RESPONSE", audioType.getCode());

        final Message message = Message.obtain();
        message.what = 4;
        message.setData(data);

        messageBridge.sendMessageToClient(clientId, message);
    }

}
