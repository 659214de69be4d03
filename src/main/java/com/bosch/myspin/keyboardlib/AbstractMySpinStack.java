/*
 * Holds what every protocol version's stack shares. That is a sender thread with a handler that
 * writes packets in order, a timeout detector with a self-rescheduling ping task, and a connected
 * flag whose changes are reported once to the registered delegate. A subclass must set
 * stateMachine, transitionHandler and connection before protocolSettings or startTimeout are used,
 * since those dereference them directly. The lock on this instance guards connected and the
 * delegate handoff, and delegate callbacks are made outside that lock. Operations a protocol
 * version lacks fall through to notSupported, which only logs a warning.
 */
package com.bosch.myspin.keyboardlib;

import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;

import com.bosch.myspin.serverimpl.whitelist.PackageInfo;
import com.bosch.myspin.serversdk.vehicledata.VehicleDataContainer;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.TimeZone;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Base of the stacks of the protocol versions: it owns the sender thread, the timeout with its
 * pings, the connection state and the app transitions. A subclass creates the state machine, the
 * transition handler and registers the state machine as reader of the connection. Operations a
 * protocol version does not have are only logged here; the subclasses override those they have.
 */
public abstract class AbstractMySpinStack implements ProtocolStack, TimeoutDetector.TimeoutListener,
        TransitionHandler.TransitionListener {
    private static final MySpinLogger.LogCategory log = MySpinLogger.LogCategory.MySpinProtocol;

    protected StateMachineBase stateMachine;
    protected TransitionHandler transitionHandler;
    /**
     * Serialized packets go out through this connection, and startTimeout attaches the state
     * machine to it as reader.
     */
    protected StackConnection connection;
    /** Read timeout handed to the connection with the reader; 0, the stack runs its own timeout. */
    protected int readTimeout = 0;
    /** Writes the packets, in the order they are posted. */
    protected Handler handler;
    /**
     * Volatile so readers outside the lock see the latest delegate. Callers copy it to a local
     * first so the null check and the call use the same value.
     */
    protected volatile ConnectionContext eventDelegate;
    protected final MySpinHandshakeStack.StackListener connectionListener;
    /** When set, the next UI visibility packet reports hidden whatever it carries. */
    protected boolean uiVisibleHasBeenForcedExternally;
    /** Counter of the next ping; the client acknowledges each ping with its counter. */
    protected final AtomicInteger pingCounter = new AtomicInteger();
    /** Client versions received at runtime, handed on with the client data. */
    protected final Bundle extras = new Bundle();
    /**
     * These callbacks connect the transport's lifecycle to this stack. The state machine is
     * entered only on a first connection, not on a re-established one, and it is exited when the
     * connection closes.
     */
    protected final ProtocolSettings protocolSettings = new ProtocolSettings() {
        @Override
        public Receiver onConnectionEstablished(ConnectionType type, boolean usb) {
            stateMachine.enter();
            return connection;
        }

        @Override
        public Receiver onConnectionReestablished(ConnectionType type, boolean usb) {
            return connection;
        }

        @Override
        public void onConnectionClosed() {
            MySpinLogger.logDebug(log, "AbstractMySpinStack/onConnectionClosed");
            stateMachine.exit();
            // Quitting the sender looper ends the ping chain and every later post. quitSafely
            // still runs the messages already due, so a packet queued just before the close is
            // still written.
            handler.getLooper().quitSafely();
        }
    };

    private final ClientProtocolVersion protocolVersion;
    /**
     * The thread is started in the constructor so its looper exists when the handler is created.
     */
    private final HandlerThread senderThread = new HandlerThread("mySPIN:StackSender");
    private TimeoutDetector timeoutDetector;
    private int pingInterval;
    /**
     * Starts true, so the first setConnected(false) or disconnect is treated as a change and
     * reported.
     */
    private boolean connected = true;

    /**
     * Runs on the sender thread, after any packet writes posted before it. Each run sends one ping
     * and then posts itself again while connected.
     */
    private final Runnable pingTask = new Runnable() {
        @Override
        public void run() {
            PingPacket ping = new PingPacket();
            // getAndIncrement gives the first ping counter 0, then 1, 2 and so on, and the client
            // echoes these values back.
            ping.counter.setValue(pingCounter.getAndIncrement());
            try {
                if (connection != null) {
                    connection.write(Packet.serialize(ping), 0, ping.getLength());
                }
            } catch (IOException e) {
                MySpinLogger.logWarning(log, "AbstractMySpinStack/failed to transmit a ping ", e);
                // A failed write marks the connection lost. This stops the timeout and removes
                // queued pings, and the check below then keeps this run from rescheduling.
                setConnected(false);
            }
            // The connected flag is read under the same lock setConnected and disconnect write it
            // with, so a ping is never reposted after the loss has been recorded.
            synchronized (AbstractMySpinStack.this) {
                if (connected) {
                    handler.postDelayed(this, pingInterval);
                }
            }
        }
    };

    /**
     * @param connectionListener told when the init phase begins
     * @param protocolVersion    the version negotiated in the handshake
     */
    protected AbstractMySpinStack(MySpinHandshakeStack.StackListener connectionListener, ClientProtocolVersion protocolVersion) {
        this.connectionListener = connectionListener;
        this.protocolVersion = protocolVersion;
        senderThread.start();
        handler = new Handler(senderThread.getLooper());
    }

    @Override
    public synchronized void registerForEvents(ConnectionContext connectionDelegate) {
        MySpinLogger.logDebug(log, "AbstractMySpinStack/registerForEvents " + protocolVersion);
        eventDelegate = connectionDelegate;
    }

    @Override
    public void setAppConnected(boolean enable) {
        transitionHandler.setAppActive(enable);
    }

    @Override
    public void setMySpinConnected(boolean disabled) {
        transitionHandler.setInactive(disabled);
    }

    /**
     * Ends the protocol and reports the disconnection, with who initiated it, to the delegate.
     */
    @Override
    public void disconnect(boolean appInitiated) {
        MySpinLogger.logInfo(log, "AbstractMySpinStack/disconnect, app initiated: " + appInitiated);
        final boolean wasConnected;
        final ConnectionContext delegate;
        // The flag is tested and cleared in one locked step, so when several threads disconnect at
        // once only the first sees wasConnected true and reports the disconnection.
        synchronized (this) {
            wasConnected = connected;
            connected = false;
            delegate = eventDelegate;
        }
        // The end of the runtime finds the connection already marked lost, so only this call
        // reports it.
        stateMachine.exit();
        if (wasConnected && delegate != null) {
            delegate.onDeviceDisconnected(appInitiated);
        }
    }

    @Override
    public void onTransitionEvent(TransitionHandler.TransitionEvent event) {
        MySpinLogger.logDebug(log, "AbstractMySpinStack/transition event sent: " + event);
    }

    @Override
    public void onTimeout() {
        MySpinLogger.logWarning(log, "AbstractMySpinStack/client did not answer within the timeout");
        setConnected(false);
    }

    /**
     * Starts the timeout: the client has to send something within the given time, and pings are
     * sent at half that interval so an idle client answers.
     */
    protected void startTimeout(int timeout) {
        // The detector is created once and reused; later calls only change its timeout value.
        if (timeoutDetector == null) {
            timeoutDetector = new TimeoutDetector(this, timeout);
        } else {
            timeoutDetector.setTimeoutValue(timeout);
        }
        // The cast needs the subclass's state machine to implement PacketReader; otherwise this
        // throws ClassCastException.
        connection.attach((PacketReader) stateMachine, timeoutDetector);
        timeoutDetector.start(true);
        // Pings go out at half the timeout, so an idle client answers in time. For example, 4000
        // ms gives a ping every 2000 ms; a timeout of 0 or 1 gives 0, which is raised to 1 ms.
        pingInterval = Math.max(1, timeout / 2);
        // Removing pending pings first keeps a single ping chain when the timeout is restarted.
        handler.removeCallbacks(pingTask);
        handler.post(pingTask);
    }

    protected void stopTimeout() {
        // The detector is only stopped if startTimeout has created one; the ping removal happens
        // either way.
        if (timeoutDetector != null) {
            timeoutDetector.stop();
        }
        handler.removeCallbacks(pingTask);
    }

    /**
     * Reports a change of the connection state to the registered delegate; a lost connection also
     * stops the timeout.
     */
    protected void setConnected(boolean connected) {
        ConnectionContext delegate;
        synchronized (this) {
            // Returns early when the state is unchanged, so the delegate hears each change only
            // once and the timeout is not stopped twice.
            if (this.connected == connected) {
                return;
            }
            this.connected = connected;
            delegate = eventDelegate;
        }
        // Only a loss stops the timeout; regaining the connection does not restart it, which is
        // left to startTimeout.
        if (!connected) {
            stopTimeout();
        }
        if (delegate != null) {
            delegate.onConnectionStateChanged(connected);
        }
    }

    protected long getUtcTime() {
        return System.currentTimeMillis();
    }

    /**
     * @return the UTC time shifted by the device's time zone offset at that time
     */
    protected long getLocalTime() {
        long utc = getUtcTime();
        // getOffset takes the instant, so daylight saving at that moment counts. In a zone one
        // hour ahead of UTC, 3600000 ms is added.
        return utc + TimeZone.getDefault().getOffset(utc);
    }

    /**
     * Hands the client versions received so far to the delegate.
     */
    protected void onIviInfoUpdated() {
        ConnectionContext delegate = eventDelegate;
        if (delegate != null) {
            // A copy is handed on, so later additions to extras do not change the bundle the
            // delegate already holds.
            delegate.onIviVersionInfo(new Bundle(extras));
        }
    }

    /**
     * Codes 1 to 3 (home, back, menu) map to themselves on a release (event type 2); anything else
     * gives 0.
     */
    @Override
    public int handleKeyEvent(int eventType, int keyNumber) {
        if (eventType == 2 && keyNumber >= 1 && keyNumber <= 3) {
            return keyNumber;
        }
        return 0;
    }

    @Override
    public String getEventTypeString(int eventType) {
        switch (eventType) {
            case 1:
                return "pressed";
            case 2:
                return "released";
            default:
                return "unknown event type";
        }
    }

    @Override
    public boolean hasNavigationCapability() {
        return false;
    }

    /**
     * Sets the focus control state that the next {@link #sendFocusControlRequest()} sends.
     */
    public void setFocusControlState(int focusControlAction) {
        notSupported("setFocusControlState");
    }

    public void sendFocusControlRequest() {
        notSupported("sendFocusControlRequest");
    }

    @Override
    public void initiatePhoneCall(String phoneNumber, String callerName) {
        notSupported("initiatePhoneCall");
    }

    @Override
    public void sendBluetoothInformation(String info) {
        notSupported("sendBluetoothInformation");
    }

    @Override
    public void sendVoiceControlRequest(int type) {
        notSupported("sendVoiceControlRequest");
    }

    @Override
    public void sendVoiceControlResign(int type) {
        notSupported("sendVoiceControlResign");
    }

    @Override
    public void initiateNavigation(double latitude, double longitude, String description) {
        notSupported("initiateNavigation");
    }

    @Override
    public void initiateNavigation(NavigationTarget target, String description) {
        notSupported("initiateNavigation");
    }

    @Override
    public void handlePhoneCallBegins() {
        notSupported("handlePhoneCallBegins");
    }

    @Override
    public void handlePhoneCallEnds() {
        notSupported("handlePhoneCallEnds");
    }

    @Override
    public void setPttAvailability(boolean isAvailable) {
        notSupported("setPttAvailability");
    }

    @Override
    public void sendVehicleDataFilter(ArrayList<VehicleDataContainer> filter) {
        notSupported("sendVehicleDataFilter");
    }

    @Override
    public void sendAudioFocusRequest(int requestId, int requestType, int timeout) {
        notSupported("sendAudioFocusRequest");
    }

    @Override
    public void sendWhitelist(List<PackageInfo> whitelistedApps, String language) {
        notSupported("sendWhitelist");
    }

    @Override
    public void sendIcon(IconData iconData, PackageInfo packageInfo) {
        notSupported("sendIcon");
    }

    @Override
    public void sendAppLaunchStatus(String packageName, AppLaunchStatus status) {
        notSupported("sendAppLaunchStatus");
    }

    @Override
    public void sendLauncherAppState(int launcherAppState) {
        notSupported("sendLauncherAppState");
    }

    @Override
    public void sendStartStopOemData(boolean started) {
        notSupported("sendStartStopOemData");
    }

    @Override
    public void sendOemData(int key, byte[] data) {
        notSupported("sendOemData");
    }

    /**
     * The only effect of an unsupported operation: a warning naming the operation and this stack's
     * protocol version.
     */
    private void notSupported(String operation) {
        MySpinLogger.logWarning(log, "AbstractMySpinStack/" + operation + " is not supported by protocol " + protocolVersion);
    }

    /**
     * @return a copy of the client versions received so far; subclasses add the client data
     */
    @Override
    public Bundle getMySpinClientDataBundle() {
        return new Bundle(extras);
    }
}
