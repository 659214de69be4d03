package com.bosch.myspin.keyboardlib;

import com.bosch.myspin.keyboardlib.MySpinLogger.LogCategory;

import com.bosch.myspin.serversdk.MySpinException;

/**
 * A class that implements the 1.1.x protocol version.
 */
public class StateMachineV11x extends StateMachineBase implements PacketReader {
    /**
     * All log output of this state machine goes to the MySpinProtocol category.
     */
    private final static LogCategory logTag = LogCategory.MySpinProtocol;

    /**
     * Current runtime settings of the connected client.
     */
    private ClientDataV11x clientState;
    /**
     * This is the {@link StateListener} which is informed about the state changes
     * and which sends the packets of this state machine.
     */
    private StateListener<PacketV11x, ClientDataV11x> listener;

    /**
     * Create a new instance of the {@link StateMachineV11x} class which implements the state machine of MySPIN
     * protocol version 1.1.x.
     *
     * @param listener The listener which the {@link StateMachineV11x} can use.
     * @throws MySpinException if the
     *                                         {@link StateListener} is <b>null</b>.
     */
    /* package */StateMachineV11x(final StateListener<PacketV11x, ClientDataV11x> listener)
            throws MySpinException {
        if (listener == null) {
            throw new MySpinException("EventListener must not be null!!");
        }
        this.listener = listener;
        MySpinLogger.logDebug(logTag, "MySpinStateMachineV11x/MySPIN Protocol version: 1.1.3");
    }

    @Override
    public void enter() {
        MySpinLogger.logDebug(logTag, "MySpinStateMachineV11x/begin");
        // Only a stopped machine (state 0) may start and wait for the client protocol version. In
        // any other state it reports error 2 to the listener and keeps its state.
        if (state == 0) {
            changeState(1);
        } else {
            listener.onError(2);
        }
    }

    @Override
    public void onProtocolVersion(final ClientProtocolVersion protocolVersion) {
        // Only version codes from 110 up to but not including 120 are accepted. Null or any other
        // code throws before any state or client data is touched.
        if (protocolVersion == null || protocolVersion.getVersionCode() < 110
                || protocolVersion.getVersionCode() >= 120) {
            throw new IllegalArgumentException("This stack supports only 1.1.x protocol version!");
        }
        MySpinLogger.logDebug(logTag, "MySpinStateMachineV11x/resume");
        // Resuming skips the ProtocolVersion packet: the client data comes from the given version,
        // and state 2 sends the acknowledge at once. This only happens from state 0; otherwise the
        // call is logged and ignored.
        if (state == 0) {
            clientState = new ClientDataV11x(protocolVersion);
            changeState(2);
        } else {
            MySpinLogger.logError(logTag, "MySpinStateMachineV11x/Can't resume the MySpinStateMachine, its already running");
        }
    }

    @Override
    public void exit() {
        MySpinLogger.logDebug(logTag, "MySpinStateMachineV11x/end");
        // The state change clears clientState before the listener hears of the end, so onEnd never
        // sees stale client data.
        changeState(0);
        listener.onRuntimeEnd();
    }

    @Override
    public int parse(final byte[] buffer, final int offset, final int size) throws Exception {
        // When read yields no packet, nothing is handled and 0 bytes are reported as consumed.
        // Otherwise the packet is handled first, then its full length is returned.
        int consumed = 0;
        PacketV11x packet = PacketV11x.read(buffer, offset, size);
        if (packet != null) {
            handlePacket(packet);
            consumed = packet.getLength();
        }
        return consumed;
    }

    /**
     * Handle the received packet regarding the current state.
     *
     * @param aPacket The received packet to handle.
     */
    private void handlePacket(final PacketV11x aPacket) {
        switch (state) {
            case 0: // not running
                reportWrongEventType();
                break;
            case 1: // waiting for the client protocol version
                if (aPacket.getHeader().type != 1) {
                    reportWrongEventType();
                } else {
                    ConnectionData protocolVersion = (ConnectionData) aPacket;
                    if (isValidProtocolVersion(protocolVersion)) {
                        clientState = new ClientDataV11x(protocolVersion);
                        changeState(2);
                    } else {
                        listener.onError(1);
                    }
                }
                break;
            case 2: // waiting for the client init
                if (aPacket.getHeader().type != 11) {
                    reportWrongEventType();
                } else {
                    PacketClientInit packetClientInit = (PacketClientInit) aPacket;
                    // State 2 can be reached without client data; in that case the machine drops
                    // back to stopped instead of entering runtime.
                    if (clientState != null) {
                        clientState.applyInit(packetClientInit);
                        // The init must be applied first, because entering state 3 sends
                        // ServerInit and passes clientState to onRuntimeBegin.
                        changeState(3);
                    } else {
                        changeState(0);
                    }
                }
                break;
            case 3: // runtime
                // In runtime every packet is forwarded without a type check.
                listener.onRuntimePacket(aPacket);
                break;
            default:
                MySpinLogger.logWarning(logTag, "MySpinStateMachineV11x/STATE NOT DEFINED");
                break;
        }
    }

    /**
     * Change the current State.
     *
     * @param newState The new State the {@link StateMachineV11x} has to change to.
     */
    private void changeState(final int newState) {
        int oldState = state;
        MySpinLogger.logDebug(logTag, "MySpinStateMachineV11x/STATE_CHANGE " + "["
                + stateName(oldState) + "]"
                + " => " + "[" + stateName(newState) + "]");
        // The state is stored before the switch, so listener callbacks triggered below already
        // observe the new state.
        state = newState;
        switch (state) {
            case 0:
                clientState = null;
                break;
            case 1:
                clientState = null;
                break;
            case 2:
                // Entering state 2 always sends a positive acknowledge, then notifies the listener
                // that it was sent.
                ServerProtocolAckV11x reply1 = new ServerProtocolAckV11x();
                reply1.successful = 1;
                listener.sendPacket(reply1);
                listener.onInitPhaseBegin();
                break;
            case 3:
                ServerInitV11x reply2 = new ServerInitV11x();
                reply2.serverType = 1;
                reply2.serverName.setValue("mySPIN Android Server");
                // The count must match the single entry written to values below.
                reply2.supportedTypes.count.set(1);
                reply2.supportedTypes.values = new int[1];
                reply2.supportedTypes.values[0] = 1;
                reply2.capabilities = 2;
                reply2.platform.setValue("Android");
                listener.sendPacket(reply2);
                listener.onRuntimeBegin(clientState);
                break;
            default:
                MySpinLogger.logError(logTag, "MySpinStateMachineV11x/Unknown state!");
                break;
        }
    }

    /**
     * Check if it is a valid protocol version, i.e. if the client requests version 1.1 or 0.1.
     *
     * @return Flag to indicate if the given connection data have a valid protocol version.
     */
    private boolean isValidProtocolVersion(final ConnectionData aConnectionData) {
        // Both 1.1 and 0.1 are accepted; the build number is not checked.
        return (aConnectionData.version.major.get() == 1 && aConnectionData.version.minor.get() == 1)
                || (aConnectionData.version.major.get() == 0 && aConnectionData.version.minor.get() == 1);
    }

}
