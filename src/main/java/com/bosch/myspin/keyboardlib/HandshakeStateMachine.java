package com.bosch.myspin.keyboardlib;

public class HandshakeStateMachine implements PacketReader {
    private static final MySpinLogger.LogCategory log = MySpinLogger.LogCategory.MySpinProtocol;

    public interface HandshakeListener {
        void onProtocolVersion(ClientProtocolVersion version);
    }
    /**
     * Variable for saving current handshake phase.
     */
    private int phase = 0;
    private HandshakeListener listener;

    /**
     * Instantiate the handshake.
     *
     * @param listener listener notified about the received protocol version
     */
    HandshakeStateMachine(HandshakeListener listener) {
        if (listener == null) {
            throw new IllegalArgumentException("VehicleData must not be null!");
        }
        this.listener = listener;
    }

    /**
     * Start the handshake.
     */
    public void begin() {
        MySpinLogger.logDebug(log, "HandshakeStateMachine/begin");
        // Phase 0 means idle, 1 means running; a second begin() without end() only logs and leaves
        // the phase at 1.
        if (phase == 0) {
            phase = 1; //handshake is running
        } else {
            MySpinLogger.logError(log, "HandshakeStateMachine/Handshake is already running.");
        }
    }

    /**
     * Resets to idle unconditionally, so packets parsed afterwards are logged and not reported.
     */
    public void end() {
        MySpinLogger.logDebug(log, "HandshakeStateMachine/end");
        phase = 0;
    }

    @Override
    public int parse(byte[] buffer, int offset, int length) throws Exception {
        Packet packet = Packet.parse(buffer, offset, length);

        // A null packet consumes 0 bytes.
        if (packet == null) {
            MySpinLogger.logError(log, "HandshakeStateMachine/Can't create packet, bytes converted to null object");
            return 0;
        }
        // A version is reported only while running and only from a handshake request; otherwise the
        // packet size is returned so the caller skips past it.
        if (phase == 1 && packet instanceof HandshakeRequestPacket) {
            HandshakeRequestPacket handshake = (HandshakeRequestPacket) packet;
            // Negative version parts make the ClientProtocolVersion constructor throw, and the
            // exception leaves parse.
            ClientProtocolVersion version = new ClientProtocolVersion(
                    handshake.version.major.getValue(), handshake.version.minor.getValue(), handshake.version.build.getValue());
            listener.onProtocolVersion(version);
        } else {
            MySpinLogger.logError(log, "HandshakeStateMachine/Received in incorrect phase or not a handshake request");
        }

        return packet.getLength();

    }
}
