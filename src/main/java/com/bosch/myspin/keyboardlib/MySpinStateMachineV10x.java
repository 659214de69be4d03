/*
 * Runs the 1.0.x handshake as an integer state machine over packets parsed from the connection.
 * parse turns bytes into a packet for handlePacket. In state 1 that method accepts only a
 * handshake request, in state 2 only a handshake response, and in state 3 it passes every packet
 * to the listener. Each changeState call to 2 or 3 sends the server's own packets through the
 * listener, then calls onInitPhaseBegin or onRuntimeBegin. enter or onProtocolVersion starts the
 * machine from state 0, and exit returns it to 0 and ends runtime.
 */
package com.bosch.myspin.keyboardlib;

import com.bosch.myspin.serversdk.MySpinException;

/**
 * This class is a finite state machine responsible for the correct handshake initialisation during
 * the communication start. If the handshake is performed successfully the received packets are
 * dispatched to the listener, otherwise the error is reported through the
 * {@link StateListener#onError(int)} callback.<p>
 * The implementing class is the mySPIN version 1.0.3 supporting version.
 */
public class MySpinStateMachineV10x extends StateMachineBase implements PacketReader {

    private static final MySpinLogger.LogCategory logTag = MySpinLogger.LogCategory.MySpinProtocol;

    /**
     * Built from the handshake request or from the protocol version, completed by the handshake
     * response, and cleared whenever the state changes to 0 or 1.
     */
    private ClientData clientData;

    private StateListener<Packet, ClientData> listener;

    MySpinStateMachineV10x(final StateListener<Packet, ClientData> listener) throws MySpinException {
        super();
        if (null == listener) {
            throw new MySpinException("VehicleData must not be null!!");
        }
        this.listener = listener;
        MySpinLogger.logDebug(logTag, "MySpinStateMachineV10x/MySPIN Protocol version: 1.0.3");
    }

    @Override
    public void enter() {
        MySpinLogger.logDebug(logTag, "MySpinStateMachineV10x/begin");

        // Only a stopped machine can start; a call in any other state reports error 2 to the
        // listener.
        if (0 == state) {
            changeState(1);
        } else {
            listener.onError(2);
        }
    }

    @Override
    public void onProtocolVersion(final ClientProtocolVersion clientProtocolVersion) {
        // The same 100 to 109 range check as the stack constructor.
        if (null == clientProtocolVersion || clientProtocolVersion.getVersionCode() < 100 || clientProtocolVersion.getVersionCode() >= 110) {
            throw new IllegalArgumentException("This stack supports only 1.0.x protocol version!");
        }
        MySpinLogger.logDebug(logTag, "MySpinStateMachineV10x/resume");
        // When the version is already known, the handshake request is skipped and the machine goes
        // from 0 straight to the init phase.
        if (0 == state) {
            clientData = new ClientData(clientProtocolVersion);
            changeState(2);
        } else {
            MySpinLogger.logError(logTag, "MySpinStateMachineV10x/Can't resume the MySpinStateMachine, its already running");
        }
    }

    @Override
    public void exit() {
        MySpinLogger.logDebug(logTag, "MySpinStateMachineV10x/end");
        // Changing to state 0 clears the client data before the listener hears that runtime ended.
        // exit does this from any state.
        changeState(0);
        listener.onRuntimeEnd();
    }

    @Override
    public int parse(final byte[] buffer, final int offset, final int size) throws Exception {
        // Returns the number of bytes consumed by one packet, or 0 when Packet.parse yields no
        // packet.
        final Packet packet = Packet.parse(buffer, offset, size);
        if (null != packet) {
            handlePacket(packet);
            return packet.getLength();
        } else {
            return 0;
        }
    }

    // states: 0 none, 1 waiting for the handshake request, 2 init phase, 3 running
    private void handlePacket(final Packet packet) {
        switch (state) {
            case 0: {
                reportWrongEventType();
                break;
            }
            case 1: {
                final int type = packet.getHeader().type;
                // Only type 1 is accepted here. A request with an invalid version gives error 1
                // and leaves the state at 1.
                if (1 != type) {
                    reportWrongEventType();
                } else {
                    final HandshakeRequestPacket hp = (HandshakeRequestPacket)packet;
                    if (isValidHandshake(hp)) {
                        clientData = new ClientData(hp);
                        changeState(2);
                    } else {
                        listener.onError(1);
                    }
                }
                break;
            }
            case 2: {
                final int type = packet.getHeader().type;
                if (11 != type) {
                    reportWrongEventType();
                } else {
                    final HandshakeResponsePacket hp = (HandshakeResponsePacket)packet;
                    // A response that arrives without prior client data resets the machine to
                    // state 0 instead of starting runtime.
                    if (null != clientData) {
                        clientData.initFromPacket(hp);
                        changeState(3);
                    } else {
                        changeState(0);
                    }
                }
                break;
            }
            case 3: {
                listener.onRuntimePacket(packet);
                break;
            }
            default:{
                MySpinLogger.logWarning(logTag, "MySpinStateMachineV10x/STATE NOT DEFINED");
                break;
            }
        }

    }

    private void changeState(final int toState) {
        final int fromState = state;
        MySpinLogger.logDebug(logTag, "MySpinStateMachineV10x/STATE_CHANGE [" + stateName(fromState) + "] => [" + stateName(toState) + "]");
        state = toState;

        // Entering state 2 sends the init complete packet before onInitPhaseBegin. Entering state
        // 3 hands config and capabilities to sendPacket before onRuntimeBegin runs.
        switch (state) {
            case 0:
                this.clientData = null;
                break;
            case 1:
                this.clientData = null;
                break;
            case 2:
                final InitCompletePacket head = new InitCompletePacket();
                head.command = 1;
                listener.sendPacket(head);

                listener.onInitPhaseBegin();
                break;
            case 3:
                final ConfigPacket config = new ConfigPacket();
                config.command = 1;
                listener.sendPacket(config);

                final CapabilitiesPacket cap = new CapabilitiesPacket();
                // Advertises one static capability with value 1, along with the server name and
                // the flags set below.
                cap.sampleRateFlags = 1;
                cap.serverName.setValue("mySPIN Android Server");
                cap.staticCapabilities.count.setValue(1);
                cap.staticCapabilities.values = new int[1];
                cap.staticCapabilities.values[0] = 1;
                cap.plainwareConfig.flags = 1;
                listener.sendPacket(cap);

                listener.onRuntimeBegin(clientData);
                break;
            default:
                MySpinLogger.logError(logTag, "MySpinStateMachineV10x/Unknown state!");
                break;
        }
    }

    /**
     * Convenient method for verification of the handshake request
     * @param packet the packet which holds the handshake values
     * @return <code>true</code> if the packet holds the version 1.0 or 0.1
     */
    private boolean isValidHandshake(final HandshakeRequestPacket packet) {
        // The && operator binds tighter than ||, so this accepts major 1 with minor 0, or major 0
        // with minor 1. For example, version 1.1 fails both halves.
        return (1 == packet.version.major.getValue()) && (0 == packet.version.minor.getValue()) || (0 == packet.version.major.getValue()) && (1 == packet.version.minor.getValue());
    }
}
