/*
 * Forwards the service's calls to a ProtocolStack, which may be null while no head unit is
 * connected. Nearly every call first asks hasStack, which logs a warning naming the operation and
 * drops the call when the stack is missing. Queries fall back to neutral answers instead, such as
 * null, 0, "" or false. The connection also keeps one piece of its own state, the head unit's
 * screen visibility, which gates sendFrame. disconnect reports to the ConnectionContext directly
 * when there is no stack, so callers always get a disconnect event.
 */
package com.bosch.myspin.keyboardlib;

import android.os.Bundle;

import com.bosch.myspin.serverimpl.whitelist.PackageInfo;
import com.bosch.myspin.serversdk.vehicledata.VehicleDataContainer;

import java.util.ArrayList;
import java.util.List;

/**
 * The link from the service to the protocol stack of the connected head unit: the calls of the
 * service go to the stack under the stack's names. (The stack reports the events of the head unit
 * to the {@link ConnectionContext} it is registered with.) Without a stack, before a connection and
 * after it, the calls are dropped with a warning.
 */
public class IviConnection {
    /**
     * Every warning of this class is logged under the protocol category.
     */
    static final MySpinLogger.LogCategory logCategory = MySpinLogger.LogCategory.MySpinProtocol;

    private final ProtocolStack stack;
    private final ConnectionContext context;
    /** Whether the head unit shows the phone's screen, as it last said; shown until it says. */
    private volatile boolean uiVisible = true;

    /**
     * A null stack is allowed, and the class then runs in its "no connection" mode for its whole
     * life because the field is final.
     */
    public IviConnection(ProtocolStack stack, ConnectionContext context) {
        this.stack = stack;
        this.context = context;
    }

    /**
     * Returns whether a stack exists, and for a missing stack it logs "IviConnection/<operation>
     * dropped, no connection" before returning false.
     */
    private boolean hasStack(String operation) {
        if (stack == null) {
            MySpinLogger.logWarning(logCategory, "IviConnection/" + operation + " dropped, no connection");
            return false;
        }
        return true;
    }

    public void sendVoiceControlRequest(int constraint) {
        if (hasStack("sendVoiceControlRequest")) {
            stack.sendVoiceControlRequest(constraint);
        }
    }

    public void sendVoiceControlResign(int constraint) {
        if (hasStack("sendVoiceControlResign")) {
            stack.sendVoiceControlResign(constraint);
        }
    }

    /**
     * Tells the head unit whether the phone asks for the display, as focus control state 1 or 0.
     */
    public void sendDisplayRequest(boolean displayRequested) {
        // A null stack fails this instanceof test as well, so both a missing stack and a stack of
        // another kind end in the warning branch.
        if (stack instanceof AbstractMySpinStack) {
            AbstractMySpinStack versionStack = (AbstractMySpinStack) stack;
            // The state is set before the request is sent, so the request carries it, for example
            // true gives state 1.
            versionStack.setFocusControlState(displayRequested ? 1 : 0);
            versionStack.sendFocusControlRequest();
        } else {
            MySpinLogger.logWarning(logCategory, "IviConnection/sendDisplayRequest dropped, no protocol runs");
        }
    }

    public void sendStartStopOemData(boolean started) {
        if (hasStack("sendStartStopOemData")) {
            stack.sendStartStopOemData(started);
        }
    }

    public void sendOemData(int dataId, byte[] data) {
        if (hasStack("sendOemData")) {
            stack.sendOemData(dataId, data);
        }
    }

    /**
     * Ends the connection.
     *
     * @param byUser true if the user asked for it
     */
    public void disconnect(boolean byUser) {
        // Without a stack the context is told at once, so a disconnect still reaches the listeners
        // even when no connection was made.
        if (stack != null) {
            stack.disconnect(byUser);
        } else {
            context.onDeviceDisconnected(byUser);
        }
    }

    /**
     * Returns the client data of the head unit (screen, capabilities, compression...), or null
     * while there is none.
     */
    public Bundle getClientData() {
        return stack == null ? null : stack.getMySpinClientDataBundle();
    }

    /**
     * Sends a frame of the foreground app, then asks for the next new frame: the protocol has no
     * request of its own, so frames follow each other at the rate the app delivers them. While the
     * head unit hides the phone's screen, frames are dropped and none is asked for.
     *
     * @param frame the encoded frame
     * @param flags the flags the app gave with the frame: its compression mode
     */
    public void sendFrame(byte[] frame, int flags) {
        // Visibility is checked first, so while the screen is hidden the frame is dropped without
        // a warning and no follow-up frame is asked for.
        if (uiVisible && hasStack("sendFrame")) {
            stack.sendFrame(frame, flags);
            // Each frame that is sent triggers the request for the next one, and that request is
            // what keeps the frame stream going.
            context.onFrameRequest(true);
        }
    }

    /** The head unit shows (true) or hides the phone's screen. */
    void setUiVisible(boolean visible) {
        // This is written from the event side and read by sendFrame on another thread, which is
        // why the field is volatile.
        uiVisible = visible;
    }

    /** Tells the head unit whether a client app is in the foreground. */
    public void setAppActive(boolean active) {
        if (hasStack("setAppActive")) {
            stack.setAppConnected(active);
        }
    }

    /**
     * Tells the head unit whether the phone's screen is lit; a dark screen is an inactive period.
     */
    public void setBacklight(boolean on) {
        if (hasStack("setBacklight")) {
            // The flag is inverted: a lit screen sends false and a dark screen sends true.
            stack.setMySpinConnected(!on);
        }
    }

    /**
     * Maps a soft key event of the head unit: 1 HOME, 2 BACK, 3 MENU, 0 none.
     */
    public int mapSoftKey(int keyEventAction, int softKey) {
        // Without a stack the answer is 0, meaning no soft key.
        return stack == null ? 0 : stack.handleKeyEvent(keyEventAction, softKey);
    }

    public String getKeyActionName(int keyEventAction) {
        // Returns an empty name when there is no stack.
        return stack == null ? "" : stack.getEventTypeString(keyEventAction);
    }

    public void sendVehicleDataFilter(ArrayList<VehicleDataContainer> filter) {
        if (hasStack("sendVehicleDataFilter")) {
            stack.sendVehicleDataFilter(filter);
        }
    }

    public void sendBluetoothInfo(String info) {
        if (hasStack("sendBluetoothInfo")) {
            stack.sendBluetoothInformation(info);
        }
    }

    public void sendWhitelist(List<PackageInfo> whitelist, String language) {
        if (hasStack("sendWhitelist")) {
            stack.sendWhitelist(whitelist, language);
        }
    }

    public void sendAppIcon(IconData iconData, PackageInfo packageInfo) {
        if (hasStack("sendAppIcon")) {
            stack.sendIcon(iconData, packageInfo);
        }
    }

    public void sendAppStartStatus(String packageName, AppLaunchStatus status) {
        if (hasStack("sendAppStartStatus")) {
            stack.sendAppLaunchStatus(packageName, status);
        }
    }

    public void sendLauncherAppState(int state) {
        if (hasStack("sendLauncherAppState")) {
            stack.sendLauncherAppState(state);
        }
    }

    /**
     * Asks the head unit to call the given number.
     */
    public void sendPhoneCallRequest(String name, String phoneNumber) {
        if (hasStack("sendPhoneCallRequest")) {
            // The stack takes the number before the name, which is the reverse of this method's
            // parameters.
            stack.initiatePhoneCall(phoneNumber, name);
        }
    }

    /**
     * Answers a start request of the head unit. The protocol stacks offer no message for it, so
     * the answer is only logged.
     */
    public void sendStartRequest() {
        // This is a warning only: nothing goes to the head unit, and the method does not depend on
        // whether a stack exists.
        MySpinLogger.logWarning(logCategory, "IviConnection/sendStartRequest is not supported by the protocol stack");
    }

    /**
     * Answers a stop request of the head unit. The protocol stacks offer no message for it, so
     * the answer is only logged.
     */
    public void sendStopRequest() {
        MySpinLogger.logWarning(logCategory, "IviConnection/sendStopRequest is not supported by the protocol stack");
    }

    /**
     * Sends an audio focus request.
     *
     * @param requestId id of the request (counter * 160 + stream slot)
     * @param requestType code of the {@link AudioRequestType}
     * @param audioType code of the {@link AudioType}
     */
    public void send(int requestId, int requestType, int audioType) {
        // The ids and codes are passed through unchanged, and they are not checked here.
        if (hasStack("send")) {
            stack.sendAudioFocusRequest(requestId, requestType, audioType);
        }
    }

    /** True if the head unit has a navigation that takes destinations. */
    public boolean hasNavigationCapability() {
        // The && short-circuits, so the stack is only asked when it exists.
        return stack != null && stack.hasNavigationCapability();
    }

    public void navigateTo(double longitude, double latitude, String description) {
        if (hasStack("navigateTo")) {
            // The stack takes latitude before longitude, which is the reverse of this method's
            // parameter order.
            stack.initiateNavigation(latitude, longitude, description);
        }
    }

    public void navigateTo(NavigationTarget target, String description) {
        if (hasStack("navigateTo")) {
            stack.initiateNavigation(target, description);
        }
    }
}
