package com.bosch.myspin.keyboardlib;

/**
 * A protocol state machine able to handle <b>V2.0.x</b> MySPIN communication.
 * It requires custom <i>Packet</i> and <i>ClientData</i> implementations.
 */
public class MySpinStateMachineV20x extends StateMachineBase implements PacketReader {
    private static final MySpinLogger.LogCategory logCategory = MySpinLogger.LogCategory.MySpinProtocol;

    /**
     * Client data instance which is filled into different properties during initialization state.
     */
    private ClientDataV20x clientData;

    /** Flag to indicate whether ClientInitDone has been received during init process */
    private boolean clientInitReceived;

    /** Flag to indicate whether ServerInitDone has been sent during init process */
    private boolean serverInitDone;

    /** Event listener to report protocol progress */
    private StateListener<Packet2, ClientDataV20x> eventListener;

    /**
     * Creates a new state machine object according to the provided V2.0.x
     * MySPIN protocol version.
     *
     * @param listener
     *        event listener to report changes to components interested
     * @throws com.bosch.myspin.serversdk.MySpinException if the provided eventListener reference is NULL
     */
    MySpinStateMachineV20x(StateListener<Packet2, ClientDataV20x> listener) throws com.bosch.myspin.serversdk.MySpinException {
        if (listener == null) {
            throw new com.bosch.myspin.serversdk.MySpinException("EventListener must not be null!!");
        }
        eventListener = listener;
        MySpinLogger.logDebug(logCategory, "MySpinStateMachineV20x/MySPIN Protocol version: 2.0.0");
    }

    @Override
    public void enter() {
        MySpinLogger.logDebug(logCategory, "MySpinStateMachineV20x/begin");
        // enter is only valid from state 0. Calling it while running reports error 2 and leaves
        // the state unchanged.
        if (0 == state) { // calling enter() after calling exit() restarts the state machine
            changeState(1);
        } else {
            eventListener.onError(2);
        }
    }

    /** {@inheritDoc} */
    @Override
    public void onProtocolVersion(final ClientProtocolVersion version) {
        // The version number must be in the range 200 to 209. A null version is rejected before
        // the state is looked at.
        if ((version == null) || version.getVersionCode() < 200 || version.getVersionCode() >= 210) {
            throw new IllegalArgumentException(
                    "This stack supports only 2.0.x protocol version!");
        }
        MySpinLogger.logDebug(logCategory, "MySpinStateMachineV20x/resume");
        // This path goes from state 0 straight to init (2) and skips the handshake state.
        // ClientDataV20x is created before changeState, so state 2 can rely on it.
        if (0 == state) {
            // create the client data object with the version data we received
            // from the client
            clientData = new ClientDataV20x(version);
            // change into init state to send first server data to client
            // based on the protocol version
            changeState(2);
        } else {
            MySpinLogger.logError(logCategory,
                    "MySpinStateMachineV20x/Can't resume the MySpinStateMachine, its already running");
        }
    }

    @Override
    public void exit() {
        MySpinLogger.logDebug(logCategory, "MySpinStateMachineV20x/end");
        // exit has no state check. It always resets the state and drops clientData, then notifies
        // the listener.
        changeState(0);
        eventListener.onRuntimeEnd();
    }

    @Override
    public int parse(final byte[] data, final int offset, final int dataLength) throws Exception {
        // A return value of 0 means no packet was taken from the buffer and no bytes were
        // consumed.
        Packet2 packet = Packet2.parse(data, offset, dataLength);
        if (packet != null) {
            dispatchPacket(packet);
            return packet.getLength();
        }

        return 0;
    }

    /**
     * Dispatches the received packet according to the current protocol state.
     *
     * @param packet
     *            the received packet
     */
    private void dispatchPacket(final Packet2 packet) {
        switch (state) {
        case 0:
            // No packets are accepted while stopped.
            reportWrongEventType();
            break;

        case 1:
            handleHandshakePacket(packet);
            break;

        case 2:
            handleInitPacket(packet);
            break;

        case 3:
            eventListener.onRuntimePacket(packet);
            break;

        default:
            MySpinLogger.logWarning(logCategory, "MySpinStateMachineV20x/STATE NOT DEFINED");
            break;
        }
    }

    /**
     * Handles received packets when in handshake state. Only protocol version packet is allowed when in this state,
     * sending any other packet type to server during handshake results in protocol error.
     * @param packet The packet received from client and to be analyzed by server
     */
    private void handleHandshakePacket(final Packet2 packet) {
        if (1 == packet.getHeader().type) {
            MySpinLogger.logDebug(logCategory, "MySpinStateMachineV20x/handlePacketInHandshakeState, Received ClientProtocolVersion");
            // This cast depends on id 1 always being parsed as a ClientProtocolVersionPacket.
            ClientProtocolVersionPacket versionPacket = (ClientProtocolVersionPacket) packet;
            if (isValidClientProtocolVersion(versionPacket)) {
                // create the client data object with the version data we
                // received from the client
                clientData = new ClientDataV20x(versionPacket);
                // change into init state to send first server data to client
                // based on the protocol version
                changeState(2);
            } else {
                // we do not support any other client protocol version
                eventListener.onError(1);
            }
        } else {
            reportWrongEventType();
        }
    }

    /**
     * Handles received packets when in init state. Only ClientInit, ClientInitDone, ClientSettings and
     * ClientVoiceSupportInfo packets are allowed in this state, any other packet type is reported as wrong event.
     * @param packet The packet received from client and to be analyzed by server
     */
    private void handleInitPacket(final Packet2 packet) {
        switch (packet.getHeader().type) {
        case 11: // packet id for ClientInit
            MySpinLogger.logDebug(logCategory, "MySpinStateMachineV20x/handlePacketInInitState, Received ClientInit");
            ClientInitPacket clientInitPacket = (ClientInitPacket) packet;
            // ServerInit is sent even when clientData is null.
            if (clientData != null) {
                clientData.applyClientInit(clientInitPacket);
            }
            // sendServerInit sets serverInitDone, so runtime can only start after ClientInit.
            // ClientInitDone may arrive before or after ClientInit; whichever comes last triggers
            // the runtime state.
            sendServerInit();
            // Check if we can change to runtime
            checkRuntimeReady();
            break;
        case 17: // packet id for ClientInitDone
            MySpinLogger.logDebug(logCategory, "MySpinStateMachineV20x/handlePacketInInitState, Received ClientInitDone");

            ClientInitDonePacket cInitDonePacket = (ClientInitDonePacket) packet;
            // An unsuccessful ClientInitDone is only logged. The machine stays in init, and no
            // error is reported.
            if (cInitDonePacket.successful == 1) {
                clientInitReceived = true;
                checkRuntimeReady();
            } else {
                MySpinLogger.logDebug(logCategory, "MySpinStateMachineV20x/handlePacketInInitState, Received ClientInitDone is invalid (Successful = Flag.FALSE)");
            }

            break;
        case 69: // packet id for ClientSettings
            MySpinLogger.logDebug(logCategory, "MySpinStateMachineV20x/handlePacketInInitState, Received ClientSettings in INIT state");
            eventListener.onInitPacketReceived(packet);
            break;

        case 61: // packet id for ClientVoiceSupportInfo
            MySpinLogger.logDebug(logCategory, "MySpinStateMachineV20x/handlePacketInInitState, Received ClientVoiceSupportInfo in INIT state");
            eventListener.onInitPacketReceived(packet);
            break;
        default:
            reportWrongEventType();
        }
    }

    /**
     * Changes the state machine's internal state. The state machine will inform the notification listener about
     * important events and perform certain preparations for each state.
     * In the runtime state the state machine will inform the registered listener about packets received
     * from client which do not belong to the handshake or init completion process.
     * @param newState The state into which the state machine is to change
     */
    private void changeState(final int newState) {
        int oldState = state;
        MySpinLogger.logDebug(logCategory, "MySpinStateMachineV20x/STATE_CHANGE ["
                + stateName(oldState) + "] => [" + stateName(newState) + "]");
        // state is assigned before the actions run, so the listener callbacks below already see
        // the new state.
        switch (state = newState) {
        case 1:
        // Entering the handshake state or the stopped state clears all init progress, so a restart
        // begins with a fresh ClientDataV20x.
        case 0:
            // remove previously created client data object
            clientData = null;
            // reset init properties
            clientInitReceived = false;
            serverInitDone = false;
            break;
        case 2:
            // send first packet to client, this is the server's version packet
            ServerProtocolAcknowledgePacket responseVersionPacket = new ServerProtocolAcknowledgePacket();
            responseVersionPacket.successful = 1;
            eventListener.sendPacket(responseVersionPacket);
            MySpinLogger.logDebug(logCategory, "MySpinStateMachineV20x/changeToState, Sent ServerProtocolAcknowledge");

            // The acknowledge packet is sent before the listener is told.
            eventListener.onInitPhaseBegin();
            break;
        case 3:
            // verify if we are able to change into runtime
            if (clientInitReceived == false || serverInitDone == false) {
                throw new IllegalStateException(String.format("" +
                        "Can't change into runtime state before ClientInitDone (%s) was received and ServerInitDone (%s) has been sent",
                        clientInitReceived, serverInitDone));
            }
            MySpinLogger.logDebug(logCategory, "MySpinStateMachineV20x/changeToState, Runtime begin");
            eventListener.onRuntimeBegin(clientData);
            break;
        default:
            MySpinLogger.logError(logCategory, "MySpinStateMachineV20x/Unknown state!");
            break;
        }
    }

    /**
     * Responds to the Client Init packet by sending the first server init packet.
     * Both packets (ClientInit and ServerInit) are distinguished by same packet ID, but with different packet content.
     */
    private void sendServerInit() {
        // first Acknowledge packet
        ServerInitAcknowledgePacket acknowledgeMessage = new ServerInitAcknowledgePacket();
        // The packets go out in a fixed order: acknowledge, ServerInit, ServerInitDone.
        // serverInitDone becomes true only after the last of them has been sent.
        acknowledgeMessage.successful = 1;
        eventListener.sendPacket(acknowledgeMessage);
        MySpinLogger.logDebug(logCategory, "MySpinStateMachineV20x/respondToClientInit, Sent ServerInitAcknowledge");

        ServerInitPacket serverInitMessage = new ServerInitPacket();
        // set the supported server protocol versions
        serverInitMessage.supportedVersions.major.setValue(1);
        serverInitMessage.supportedVersions.minors = new int[1];
        serverInitMessage.supportedVersions.minors[0] = 1;

        // set source device type
        serverInitMessage.sourceDeviceType = 14;
        serverInitMessage.platformName.setValue("Android");

        eventListener.sendPacket(serverInitMessage);
        MySpinLogger.logDebug(logCategory, "MySpinStateMachineV20x/respondToClientInit, Sent ServerInit");

        ServerInitDonePacket serverDoneMessage = new ServerInitDonePacket();
        serverDoneMessage.successful = 1;
        eventListener.sendPacket(serverDoneMessage);
        serverInitDone = true;
        MySpinLogger.logDebug(logCategory, "MySpinStateMachineV20x/respondToClientInit, Sent ServerInitDone");

    }

    /**
     * This method checks if runtime may be entered (both ClientInitDone received and ServerInitDone sent)
     */
    private void checkRuntimeReady() {
        // Both conditions are required, so a call made before the other side is done does nothing.
        if (serverInitDone && clientInitReceived) {
            changeState(3);
        }
    }

    /**
     * Check if the given version is 2.0.x or 0.1.x
     * @param versionPacket new protocol version from the remote connector
     */
    private boolean isValidClientProtocolVersion(final ClientProtocolVersionPacket versionPacket) {
        // && binds tighter than ||, so this accepts exactly 2.0 or 0.1. The build number is
        // ignored.
        return versionPacket.version.major.getValue() == 2 && versionPacket.version.minor.getValue() == 0
                || versionPacket.version.major.getValue() == 0 && versionPacket.version.minor.getValue() == 1;
    }
}
