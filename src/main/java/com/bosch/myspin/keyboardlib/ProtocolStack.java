/*
 * Contract of a protocol stack as the rest of the app sees it. The app registers a
 * ConnectionContext for the client's events and gives the ProtocolSettings from
 * getConnectionHandler to the transport. It then drives the session through the send and initiate
 * calls, such as phone calls, navigation, voice control, audio focus, vehicle data filters, app
 * whitelist and icons, and OEM data. Some calls report phone state changes to the client rather
 * than send requests: app shown, screen disabled, call begins and ends, and PTT availability.
 * getMySpinClientDataBundle returns null until the handshake has finished, so callers must handle
 * null.
 */
package com.bosch.myspin.keyboardlib;

import android.os.Bundle;

import com.bosch.myspin.serverimpl.whitelist.PackageInfo;
import com.bosch.myspin.serversdk.vehicledata.VehicleDataContainer;

import java.util.ArrayList;
import java.util.List;

/**
 * The operations of a protocol stack towards the client: first {@link MySpinHandshakeStack}, then
 * the stack of the negotiated protocol version, which reports the client's events to the
 * registered {@link ConnectionContext}.
 */
public interface ProtocolStack {

    /**
     * The context passed here receives the client's events; each stack in the chain reports to it.
     */
    void registerForEvents(ConnectionContext connectionDelegate);

    /**
     * @return the handler the transport reports the link's life cycle to
     */
    ProtocolSettings getConnectionHandler();

    void initiatePhoneCall(String phoneNumber, String callerName);

    void sendBluetoothInformation(String info);

    void sendVoiceControlRequest(int type);

    void sendVoiceControlResign(int type);

    /**
     * Whether an app is shown on the phone; a change is reported to the client as an app
     * transition.
     */
    void setAppConnected(boolean enable);

    void disconnect(boolean appInitiated);

    /**
     * Sends one screen frame; compressionMode is passed through unchanged with the frame.
     */
    void sendFrame(byte[] frame, int compressionMode);

    /**
     * @return the client data for apps, or null while the handshake runs
     */
    Bundle getMySpinClientDataBundle();

    String getEventTypeString(int eventType);

    /**
     * @return the soft key the client's key event stands for: 1 home, 2 back, 3 menu, 0 none
     */
    int handleKeyEvent(int eventType, int keyNumber);

    /**
     * Callers can check this before calling either initiateNavigation overload.
     */
    boolean hasNavigationCapability();

    void initiateNavigation(double latitude, double longitude, String description);

    void initiateNavigation(NavigationTarget target, String description);

    void handlePhoneCallBegins();

    void handlePhoneCallEnds();

    void setPttAvailability(boolean isAvailable);

    /**
     * Whether the phone's screen is disabled; reported to the client as an inactive period.
     */
    void setMySpinConnected(boolean disabled);

    void sendVehicleDataFilter(ArrayList<VehicleDataContainer> filter);

    void sendAudioFocusRequest(int requestId, int requestType, int timeout);

    void sendWhitelist(List<PackageInfo> whitelistedApps, String language);

    void sendIcon(IconData iconData, PackageInfo packageInfo);

    void sendAppLaunchStatus(String packageName, AppLaunchStatus status);

    void sendLauncherAppState(int launcherAppState);

    /**
     * Pairs with the OEM data exchange that RequestPacket types 6 and 7 start and stop.
     */
    void sendStartStopOemData(boolean started);

    void sendOemData(int key, byte[] data);
}
