/*
 * Interface through which the protocol stacks hand head-unit events to the service and through
 * which the service reaches client apps. Most methods are abstract. The defaults turn a lost
 * connection into onDeviceDisconnected(false), and they send visibility both to the current
 * IviConnection and to onFrameRequest. The key layout, Bluetooth status and push-to-talk defaults
 * only log. Implementations may override any default.
 */
package com.bosch.myspin.keyboardlib;

import android.content.Context;
import android.os.Bundle;
import android.os.Message;

import com.bosch.myspin.serversdk.focuscontrol.MySpinFocusControlEvent;

/**
 * The service side of a connection: the events of the head unit, and the messages to the client
 * apps.
 */
public interface ConnectionContext {

    Context getContext();

    /** Sends a message to the messenger of the given client app. */
    void sendMessageToClient(ClientId client, Message message);

    /** The runtime phase of the protocol has begun. */
    void onRuntimeBegins();

    /** The connection has ended. */
    void onDeviceDisconnected(boolean disconnectedByUser);

    /**
     * The handshake stack reports a lost connection (a timeout or a closed link) this way.
     */
    default void onConnectionStateChanged(boolean connected) {
        // A report of true does nothing here; only a loss is forwarded, and it is always marked as
        // not caused by the user.
        if (!connected) {
            onDeviceDisconnected(false);
        }
    }

    void onTouchEvent(int[] type, int[] x, int[] y, int[] uniqueId, int touches);

    void onKeyEvent(int keyEventAction, int softKey);

    /**
     * The head unit wants a frame: the next new one if incremental, else the current one again.
     */
    void onFrameRequest(boolean incremental);

    /**
     * The head unit shows (true) or hides the phone's screen: the frames follow each other only
     * while it is shown.
     */
    default void onUiVisibility(boolean visible) {
        // Goes to whatever IviConnection ConnectionListener holds at that moment. Then
        // visible=true asks for incremental frames, while false asks for the current frame again.
        ConnectionListener.getInstance().getIviConnection().setUiVisible(visible);
        onFrameRequest(visible);
    }

    /** The Bluetooth address of the head unit. */
    void onEndpointMacAddress(String bluetoothDevice);

    void onPhoneCallStatusChanged(int state);

    void onFocusControlEvent(MySpinFocusControlEvent event);

    void onFocusRequest();

    VehicleDataManager getVehicleDataManager();

    void onAudioResponse(int requestId, AudioStatus status, AudioResultCode resultCode);

    void onAudioTypeRequest(AudioType audioType);

    void handleVoiceSessionStatus(int sessionState, int sessionConstraint);

    void handleVoiceSupportInfo(int supportState, int supportConstraint);

    /** The client data of the head unit has changed. */
    void onClientDataRequest(int command);

    void onIviVersionInfo(Bundle versionInfo);

    void onWhitelistRequest();

    void onAppIconRequest(IconData iconData);

    void onAppStartRequest(String packageName);

    void onIviStartOemData();

    void onOemData(int dataId, byte[] data);

    void onOpenLauncherRequest();

    void onDisconnectRequest();

    void onStartRequest();

    void onStopRequest();

    /**
     * The layout of the hard keys of the head unit; the service lays out nothing by it.
     */
    default void onKeyLayoutReceived(int[] indices, int[] tops, int[] widths, int[] lefts, int count) {
        // Only count is logged; the arrays are ignored.
        MySpinLogger.logDebug(MySpinLogger.LogCategory.MySpinProtocol, "ConnectionContext/onKeyLayoutReceived keys: " + count);
    }

    /**
     * The Bluetooth device the head unit is connected with; the service does not act on it.
     */
    default void onBluetoothStatus(String deviceName) {
        // The name is concatenated into the log, so a null name is logged as the text null.
        MySpinLogger.logDebug(MySpinLogger.LogCategory.MySpinProtocol, "ConnectionContext/onBluetoothStatus " + deviceName);
    }

    /**
     * The push-to-talk key of the head unit was clicked; the service does not act on it.
     */
    default void onPushToTalk() {
        MySpinLogger.logDebug(MySpinLogger.LogCategory.MySpinProtocol, "ConnectionContext/onPushToTalk");
    }
}
