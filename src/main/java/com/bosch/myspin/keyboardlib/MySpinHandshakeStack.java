/*
 * Acts as the protocol stack while the version handshake runs. When the connection is established,
 * the handshake parser and a 5000 ms timeout detector start; both are attached to the connection
 * manager in the constructor. When the client's handshake request arrives, onProtocolVersion stops
 * the timer, ends the handshake and picks a versioned stack by version code. It then registers the
 * current delegate on that stack, passes it the version and reports it to the StackListener. A
 * timeout or a closed connection reports disconnected to the delegate. Every runtime operation
 * only logs and returns a default value.
 */
package com.bosch.myspin.keyboardlib;

import android.os.Bundle;

import com.bosch.myspin.serverimpl.whitelist.PackageInfo;
import com.bosch.myspin.serversdk.vehicledata.VehicleDataContainer;

import java.util.ArrayList;
import java.util.List;

/**
 * Stack used while the handshake runs: it waits for the client's protocol version, creates the
 * stack of that version, hands it on through StackListener, and only logs every runtime operation.
 */
public class MySpinHandshakeStack implements ProtocolStack, TimeoutDetector.TimeoutListener, HandshakeStateMachine.HandshakeListener {
    private static final MySpinLogger.LogCategory log = MySpinLogger.LogCategory.MySpinProtocol;

    /**
     * The delegate notified about connection state changes
     */
    private ConnectionContext delegate;

    /**
     * The listener which registered for handshake stack to notify some events
     */
    private final StackListener listener;

    /**
     * Uses this object as its listener, so a handshake that stalls for longer than 5000 ms ends in
     * onTimeout.
     */
    private final TimeoutDetector timeoutDetector;
    private final HandshakeStateMachine handshake;
    /**
     * The same connection manager is returned as the receiver by the connection handler and is
     * given to every created stack.
     */
    private final StackConnection connectionManager;

    private final ProtocolSettings connectionHandler = new ProtocolSettings() {

        @Override
        public ProtocolSettings.Receiver onConnectionEstablished(ProtocolSettings.ConnectionType what, boolean usb) {
            MySpinLogger.logDebug(log,
                           "MySpinHandshakeStack/onConnectionEstablished");
            // The phase is set to running before the timer starts. If a handshake is already
            // running, begin only logs an error and the phase stays unchanged.
            handshake.begin();
            enter();

            return connectionManager;
        }

        @Override
        public ProtocolSettings.Receiver onConnectionReestablished(ProtocolSettings.ConnectionType what, boolean usb) {
            // Only the timer is restarted; handshake.begin is not called. If the handshake had
            // already ended, incoming requests are logged and skipped.
            enter();
            return connectionManager;
        }

        @Override
        public void onConnectionClosed() {
            MySpinLogger.logDebug(log, "MySpinHandshakeStack/onConnectionClosed");
            // Resetting the phase to 0 lets the next established connection begin again. The
            // delegate is then told disconnected, and finally the timer is stopped.
            handshake.end();
            dispatchConnected(false);
            stopTimeoutDetector();
        }

        private void enter() {
            // With true, a timeout calls onTimeout and then stops the timer. start creates a Timer
            // only when none exists; otherwise it just resets the activity timestamp and the flag.
            timeoutDetector.start(true);
        }
    };

    public MySpinHandshakeStack(StackListener listener, StackConnection connectionManager) {
        this.listener = listener;

        this.timeoutDetector = new TimeoutDetector(this, 5000);
        this.handshake = new HandshakeStateMachine(this);
        this.connectionManager = connectionManager;
        // The handshake and detector must exist before attach, because the connection manager
        // receives both objects here.
        this.connectionManager.attach(handshake, timeoutDetector);
    }

    @Override
    public synchronized void registerForEvents(ConnectionContext connectionDelegate) {
        // The comparison is by identity. Registering the same delegate again only warns, and
        // passing null clears a previously set delegate.
        if (delegate == connectionDelegate) {
            MySpinLogger.logWarning(log,
                    "MySpinHandshakeStack/Listening for this EventDelegate already started! ["
                            + connectionDelegate + "]");
            return;
        }
        this.delegate = connectionDelegate;
        if (connectionDelegate != null)
            MySpinLogger.logDebug(log, "MySpinHandshakeStack/registerForEvents [hash="
                    + connectionDelegate.hashCode() + "]");
    }

    /**
     * Stop the timeout handling.
     */
    private void stopTimeoutDetector() {
        if (timeoutDetector != null) {
            timeoutDetector.stop();
        }
    }

    /**
     * Logically notify registered listener about changes in connection state.
     *
     * @param connected
     *            new connection state
     */
    private synchronized void dispatchConnected(boolean connected) {
        if (delegate != null) {
            // Runs under the instance lock, so it cannot interleave with registerForEvents
            // swapping the delegate.
            delegate.onConnectionStateChanged(connected);
        }
    }

    /**
     * Only reports disconnected. The handshake phase is not reset here, and TimeoutDetector stops
     * its own timer after this returns.
     */
    @Override
    public void onTimeout() {
        // in handshake state dispatch connection change event to upper layer
        dispatchConnected(false);
    }

    @Override
    public void onProtocolVersion(ClientProtocolVersion version) {
        MySpinLogger.logDebug(log,
                       "MySpinHandshakeStack/Received protocol version from IVI :"
                       + version);
        // The timer is stopped first, so no timeout fires after a successful handshake.
        // handshake.end then resets the phase, so later handshake requests are only logged.
        stopTimeoutDetector();

        handshake.end();

        AbstractMySpinStack stack = createStack(version);
        // On failure the timer is already stopped and the handshake already ended, so this stack
        // dispatches no disconnect. Only the listener hears about it.
        if (stack == null) {
            MySpinLogger.logError(log, "MySpinHandshakeStack/Unsupported protocol version " + version);
            this.listener.onHandshakeFailed();
            return;
        }
        // The new stack reads the connection from here on. It reports to the same delegate and
        // answers the version, which the handshake already consumed, from its init state.
        stack.registerForEvents(delegate);
        // The handshake parser has already consumed the version, so it is replayed into the new
        // stack's state machine.
        stack.stateMachine.onProtocolVersion(version);

        this.listener.onHandshakeCompleted(version, stack);
    }

    /**
     * @return the stack of the version's protocol, or null for a version no stack supports
     */
    private AbstractMySpinStack createStack(ClientProtocolVersion version) {
        // The code joins the decimal digits of the three parts. For example, 1.1.0 gives 110 and
        // selects V11x, 2.0.3 gives 203 and selects V20x, 1.2.10 gives 1210 and selects no stack,
        // and 0.9.9 gives 99, which also selects no stack.
        final int code = version.getVersionCode();
        if (code >= 100 && code < 110) {
            return new MySpinStackV10x(listener, version, connectionManager);
        } else if (code >= 110 && code < 120) {
            return new MySpinStackV11x(listener, version, connectionManager);
        } else if (code >= 120 && code < 130) {
            return new MySpinStackV12x(listener, version, connectionManager);
        } else if (code >= 200 && code < 210) {
            return new MySpinStackV20x(listener, version, connectionManager);
        }
        return null;
    }

    @Override
    public ProtocolSettings getConnectionHandler() {
        // Returns the same handler instance on every call.
        return connectionHandler;
    }

    @Override
    public void initiatePhoneCall(String telephoneNumber, String encodedName) {
        MySpinLogger.logError(log,
                       "MySpinHandshakeStack/initiatePhoneCall is not supported during the handshake is performed!");
    }

    @Override
    public void sendBluetoothInformation(String info) {
        MySpinLogger.logError(log,
                       "MySpinHandshakeStack/sendBluetoothInformation is not supported during the handshake is performed!");
    }

    @Override
    public void sendVoiceControlRequest(int eventType) {
        MySpinLogger.logError(log,
                       "MySpinHandshakeStack/sendVoiceControlRequest is called while handshake is running!");
    }

    @Override
    public void sendVoiceControlResign(int vehicleDataEvent) {
        MySpinLogger.logError(log,
                       "MySpinHandshakeStack/sendVoiceControlResign is called while handshake is running!");
    }

    @Override
    public void setAppConnected(boolean enable) {
        MySpinLogger.logError(log,
                       "MySpinHandshakeStack/setAppConnected is not supported during the handshake is performed!");
    }

    @Override
    public void disconnect(boolean appInitiated) {
        MySpinLogger.logError(log,
                       "MySpinHandshakeStack/disconnect is not supported during the handshake is performed!");

    }

    @Override
    public void sendFrame(byte[] frame, int frameSize) {
        MySpinLogger.logError(log,
                       "MySpinHandshakeStack/sendFrame is not supported during the handshake is performed!");

    }

    @Override
    public Bundle getMySpinClientDataBundle() {
        // Callers get null rather than a bundle during the handshake.
        MySpinLogger.logError(log,
                       "MySpinHandshakeStack/getMySpinClientDataBundle is called while handshake is running!");
        return null;
    }

    @Override
    public String getEventTypeString(int vehicleDataEvent) {
        MySpinLogger.logError(log,
                       "MySpinHandshakeStack/getEventTypeString is not supported during the handshake is performed!");
        return "";
    }

    @Override
    public int handleKeyEvent(int keyEvent, int hardKeyPressType) {
        MySpinLogger.logError(log,
                       "MySpinHandshakeStack/handleKeyEvent is not supported during the handshake is performed!");
        // -1 tells the caller that the key event was not handled.
        return -1;
    }

    @Override
    public boolean hasNavigationCapability() {
        MySpinLogger.logError(log,
                       "MySpinHandshakeStack/hasNavigationCapability is not supported during the handshake is performed!");
        return false;
    }

    @Override
    public void initiateNavigation(double latitude, double longitude, String encodedName) {
        MySpinLogger.logError(log,
                       "MySpinHandshakeStack/initiateNavigation is not supported during the handshake is performed!");
    }

    @Override
    public void initiateNavigation(NavigationTarget routeGuidanceRequestType, String data) {
        MySpinLogger.logError(log,
                       "MySpinHandshakeStack/initiateNavigation is not supported during the handshake is performed!");
    }

    @Override
    public void handlePhoneCallBegins() {
        MySpinLogger.logError(log,
                       "MySpinHandshakeStack/handlePhoneCallBegins is not supported during the handshake is performed!");

    }

    @Override
    public void handlePhoneCallEnds() {
        MySpinLogger.logError(log,
                       "MySpinHandshakeStack/handlePhoneCallEnds is not supported during the handshake is performed!");

    }

    @Override
    public void setPttAvailability(boolean isAvailable) {
        MySpinLogger.logError(log,
                       "MySpinHandshakeStack/setPttAvailability is not supported during the handshake is performed!");

    }

    @Override
    public void setMySpinConnected(boolean disabled) {
        MySpinLogger.logError(log,
                       "MySpinHandshakeStack/setMySpinConnected is not supported during the handshake is performed!");

    }

    @Override
    public void sendVehicleDataFilter(ArrayList<VehicleDataContainer> params) {

        // These later operations log a warning rather than an error.
        MySpinLogger.logWarning(log, "MySpinHandshakeStack/sendVehicleDataFilter is not supported during handshake");
    }

    @Override
    public void sendAudioFocusRequest(int usage, int control, int gain) {

        MySpinLogger.logWarning(log, "MySpinHandshakeStack/sendAudioFocusRequest is not supported during handshake");
    }

    @Override
    public void sendWhitelist(List<PackageInfo> whitelistedApps, String licenseKey) {

        MySpinLogger.logWarning(log, "MySpinHandshakeStack/sendWhitelist is not supported during handshake");
    }

    @Override
    public void sendIcon(IconData iconData, PackageInfo appIconPackageInfo) {

        MySpinLogger.logWarning(log, "MySpinHandshakeStack/sendIcon is not supported during handshake");
    }

    @Override
    public void sendAppLaunchStatus(String packageName, AppLaunchStatus status) {

        MySpinLogger.logWarning(log, "MySpinHandshakeStack/sendAppLaunchStatus is not supported during handshake");
    }

    @Override
    public void sendLauncherAppState(int launcherAppState) {

        MySpinLogger.logWarning(log, "MySpinHandshakeStack/sendLauncherAppState is not supported during handshake");
    }

    @Override
    public void sendStartStopOemData(boolean isOemEnabled) {

        MySpinLogger.logWarning(log, "MySpinHandshakeStack/sendStartStopOemData is not supported during handshake");
    }

    @Override
    public void sendOemData(int dataType, byte[] data) {

        MySpinLogger.logWarning(log, "MySpinHandshakeStack/sendOemData is not supported during handshake");
    }

    /**
     * Told the outcome of the handshake: the negotiated version with the stack that now runs the
     * protocol, or a failure when no stack supports the client's version. The stack reports the
     * begin of its init phase as state 1.
     */
    public interface StackListener {

        public void onHandshakeCompleted(ClientProtocolVersion version, ProtocolStack stack);
        public void onHandshakeFailed();
        public void onStateChanged(int state);
    }
}
