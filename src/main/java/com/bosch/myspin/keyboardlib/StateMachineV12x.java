package com.bosch.myspin.keyboardlib;

import com.bosch.myspin.keyboardlib.MySpinLogger.LogCategory;

import com.bosch.myspin.serversdk.MySpinException;

/**
 * A class that implements the 1.2.x protocol version.
 */
public class StateMachineV12x extends StateMachineBase implements PacketReader {
    private final static LogCategory logTag = LogCategory.MySpinProtocol;

    /**
     * Current runtime settings of the connected client.
     */
    private ClientDataV12x clientData;
    /**
     * This is the {@link StateListener} which is informed about the state changes
     * and which sends the packets of this state machine.
     */
    private StateListener<PacketV12x, ClientDataV12x> listener;
    /** This flag is used to indicate if a successful ClientInitDone packet was received. */
    private boolean clientInitReceived;
    /** This flag is used to indicate if the ServerInitDone packet was sent. */
    private boolean serverInitDone;

    /**
     * Create a new instance of the {@link StateMachineV12x} class which implements the state machine of MySPIN
     * protocol version 1.2.x.
     *
     * @param listener The listener which the {@link StateMachineV12x} can use.
     * @throws MySpinException if the
     *                                         {@link StateListener} is <b>null</b>.
     */
    /* package */ StateMachineV12x(final StateListener<PacketV12x, ClientDataV12x> listener) throws MySpinException {
        if (listener == null) {
            throw new MySpinException("EventListener must not be null!!");
        }
        this.listener = listener;
        MySpinLogger.logDebug(logTag, "MySpinStateMachineV12x/MySPIN Protocol version: 1.2.0");
    }

    @Override
    public void enter() {
        MySpinLogger.logDebug(logTag, "MySpinStateMachineV12x/begin");
        // Only a stopped machine (state 0) may start waiting for the protocol version. Otherwise
        // error 2 is reported and the state is kept.
        if (state == 0) {
            changeState(1);
        } else {
            listener.onError(2);
        }
    }

    @Override
    public void onProtocolVersion(final ClientProtocolVersion protocolVersion) {
        // Only version codes from 120 up to but not including 130 are accepted. Null or other
        // codes throw before anything changes.
        if (protocolVersion == null || protocolVersion.getVersionCode() < 120
                || protocolVersion.getVersionCode() >= 130) {
            throw new IllegalArgumentException("This stack supports only 1.2.x protocol version!");
        }
        MySpinLogger.logDebug(logTag, "MySpinStateMachineV12x/resume");
        // Resuming builds the client data from the given version and enters state 2, which sends
        // the acknowledge. It only works from state 0, where both init flags are already false.
        if (state == 0) {
            clientData = new ClientDataV12x(protocolVersion);
            changeState(2);
        } else {
            MySpinLogger.logError(logTag, "MySpinStateMachineV12x/Can't resume the MySpinStateMachine, its already running");
        }
    }

    @Override
    public void exit() {
        MySpinLogger.logDebug(logTag, "MySpinStateMachineV12x/end");
        // Returning to state 0 clears the client data and both init flags before onEnd is called.
        changeState(0);
        listener.onRuntimeEnd();
    }

    @Override
    public int parse(final byte[] buffer, final int offset, final int size) throws Exception {
        // When read yields no packet, nothing is handled and 0 bytes are consumed. Otherwise the
        // packet's full length is returned after handling.
        int consumed = 0;
        PacketV12x packet = PacketV12x.read(buffer, offset, size);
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
    private void handlePacket(final PacketV12x aPacket) {
        switch (state) {
            case 0: // not running
                reportWrongEventType();
                break;
            case 1: // waiting for the client protocol version
                if (aPacket.getHeader().type != 1) {
                    reportWrongEventType();
                } else {
                    MySpinLogger.logDebug(logTag, "MySpinStateMachineV12x/handlePacket, Received ClientProtocolVersion");
                    ProtocolVersionPacketV12x protocolVersion = (ProtocolVersionPacketV12x) aPacket;
                    if (isValidProtocolVersion(protocolVersion)) {
                        clientData = new ClientDataV12x(protocolVersion);
                        changeState(2);
                    } else {
                        listener.onError(1);
                    }
                }
                break;
            case 2: // init phase
                switch (aPacket.getHeader().type) {
                    case ClientInitPacketV12x.TYPE:
                        MySpinLogger.logDebug(logTag, "MySpinStateMachineV12x/handlePacket, Received ClientInit");
                        ClientInitPacketV12x packetClientInit = (ClientInitPacketV12x) aPacket;
                        // Without client data the packet's values are dropped, but the server init
                        // sequence below still runs.
                        if (clientData != null) {
                            clientData.initFromClientInit(packetClientInit);
                        }
                        // Responding sets serverInitDone. Runtime then starts here only if
                        // ClientInitDone already arrived, so ClientInit and ClientInitDone may
                        // come in either order.
                        respondToClientInit();
                        checkRuntimeReady();
                        break;
                    case ClientInitDoneV12x.TYPE:
                        MySpinLogger.logDebug(logTag, "MySpinStateMachineV12x/handlePacket, Received ClientInitDone");
                        ClientInitDoneV12x packetClientInitDone = (ClientInitDoneV12x) aPacket;
                        // An unsuccessful ClientInitDone is only logged, and the machine stays in
                        // the init phase.
                        if (packetClientInitDone.successful == 1) {
                            clientInitReceived = true;
                            checkRuntimeReady();
                        } else {
                            MySpinLogger.logDebug(logTag, "MySpinStateMachineV12x/handlePacket, Received ClientInitDone is " +
                                    "invalid (Successful = Flag.FALSE)");
                        }
                        break;
                    case 69:
                        MySpinLogger.logDebug(logTag, "MySpinStateMachineV12x/handlePacket, Received ClientSettings in INIT state");
                        // ClientSettings and ClientVoiceSupportInfo are forwarded during init
                        // without changing state.
                        listener.onInitPacketReceived(aPacket);
                        break;
                    case 61:
                        MySpinLogger.logDebug(logTag, "MySpinStateMachineV12x/handlePacket, Received ClientVoiceSupportInfo in INIT state");
                        listener.onInitPacketReceived(aPacket);
                        break;
                    default:
                        reportWrongEventType();
                }
                break;
            case 3: // runtime
                listener.onRuntimePacket(aPacket);
                break;
            default:
                MySpinLogger.logWarning(logTag, "MySpinStateMachineV12x/STATE NOT DEFINED");
                break;
        }
    }

    /**
     * Change the current State.
     *
     * @param newState The new State the {@link StateMachineV12x} has to change to.
     */
    private void changeState(final int newState) {
        int oldState = state;
        MySpinLogger.logDebug(logTag, "MySpinStateMachineV12x/STATE_CHANGE " + "["
                + stateName(oldState) + "]"
                + " => " + "[" + stateName(newState) + "]");
        // The state is stored before the switch, so callbacks below already observe the new state.
        state = newState;
        switch (state) {
            case 0:
                clientData = null;
                // Both flags are reset when stopping and when restarting, so every session must
                // exchange both init-done packets again.
                clientInitReceived = false;
                serverInitDone = false;
                break;
            case 1:
                clientData = null;
                clientInitReceived = false;
                serverInitDone = false;
                break;
            case 2:
                ServerProtocolAckV12x serverProtocolAck = new ServerProtocolAckV12x();
                serverProtocolAck.successful = 1;
                listener.sendPacket(serverProtocolAck);
                listener.onInitPhaseBegin();
                MySpinLogger.logDebug(logTag, "MySpinStateMachineV12x/changeToState, Sent ServerProtocolAcknowledge");
                break;
            case 3:
                // Runtime requires both a successful ClientInitDone and a sent ServerInitDone.
                // checkRuntimeReady only calls this once both are true.
                if (!clientInitReceived || !serverInitDone) {
                    throw new IllegalStateException(String.format(
                            "Can't change into runtime state before ClientInitDone (%s) was received and " +
                                    "ServerInitDone (%s) has been sent", clientInitReceived, serverInitDone));
                }
                MySpinLogger.logDebug(logTag, "MySpinStateMachineV12x/changeToState, Runtime begin");
                listener.onRuntimeBegin(clientData);
                break;
            default:
                MySpinLogger.logError(logTag, "MySpinStateMachineV12x/Unknown state!");
                break;
        }
    }

    /**
     * Sends the server's init information to the client.
     */
    private void respondToClientInit() {
        // The order is fixed: acknowledge, then ServerInit, then ServerInitDone. The flag is set
        // only after the last packet has been handed to the listener.
        ServerInitAckV12x serverInitAck = new ServerInitAckV12x();
        serverInitAck.successful = 1;
        listener.sendPacket(serverInitAck);
        MySpinLogger.logDebug(logTag, "MySpinStateMachineV12x/respondToClientInit, Sent ServerInitAcknowledge");
        ServerInitV12x reply2 = new ServerInitV12x();
        reply2.serverType = 1;
        reply2.serverName.setValue("mySPIN Android Server");
        // The count must match the single entry written to values below.
        reply2.supportedTypes.count.set(1);
        reply2.supportedTypes.values = new int[1];
        reply2.supportedTypes.values[0] = 1;
        reply2.capabilities = 6;
        reply2.platform.setValue("Android");
        listener.sendPacket(reply2);
        MySpinLogger.logDebug(logTag, "MySpinStateMachineV12x/respondToClientInit, Sent ServerInit");
        ServerInitDoneV12x serverInitDoneMsg = new ServerInitDoneV12x();
        serverInitDoneMsg.successful = 1;
        listener.sendPacket(serverInitDoneMsg);
        serverInitDone = true;
        MySpinLogger.logDebug(logTag, "MySpinStateMachineV12x/respondToClientInit, Sent ServerInitDone");
    }

    /**
     * Checks if the MySPIN runtime can be entered (Server and Client packets exchanged) and changes
     * into the runtime state if that's the case.
     */
    private void checkRuntimeReady() {
        // Both flags must be set, and whichever event completes the pair triggers runtime.
        if (serverInitDone && clientInitReceived) {
            changeState(3);
        }
    }

    /**
     * Check if it is a valid protocol version, i.e. if the client requests version 1.2 or 0.1.
     *
     * @param protocolVersion The packet containing the version the client wants use.
     * @return Flag to indicate if the given connection data have a valid protocol version.
     */
    private boolean isValidProtocolVersion(final ProtocolVersionPacketV12x protocolVersion) {
        // Both 1.2 and 0.1 are accepted; the build number is not checked.
        return (protocolVersion.version.major.get() == 1 && protocolVersion.version.minor.get() == 2)
                || (protocolVersion.version.major.get() == 0 && protocolVersion.version.minor.get() == 1);
    }

}
