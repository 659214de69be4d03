package com.bosch.myspin.keyboardlib;

/**
 * A base class for state machines; each reads the packets of its protocol version.
 */
public abstract class StateMachineBase implements PacketReader {
    /**
     * Logging tag of this class.
     */
    private static final MySpinLogger.LogCategory log = MySpinLogger.LogCategory.MySpinProtocol;

    /**
     * Variable for saving current state.
     */
    protected int state = STATE_NONE;
    /**
     * Generic over the packet type T and the client data type C that a concrete state
     * machine reports to its listener.
     */
    public interface StateListener<T, C> {
        void sendPacket(T packet);
        void onError(int errorCode);
        void onInitPhaseBegin();
        void onRuntimeBegin(C clientData);
        void onRuntimePacket(T packet);
        void onInitPacketReceived(T packet);
        void onRuntimeEnd();
    }
    /**
     * Only logs a warning and changes no state; the log names the current state so the mismatch
     * can be located.
     */
    protected void reportWrongEventType() {
        MySpinLogger.logWarning(log, "MySPinStateMachineBase/Packet has wrong event type in state ["
                + stateName(state) + "]");
    }

    /**
     * Maps a state constant to a readable name for logging; any value outside STATE_NONE to
     * STATE_RUNTIME yields "!unknown state!" instead of throwing.
     */
    protected String stateName(int state2) {
        String strState;
        switch (state2) {
        case STATE_NONE:
            strState = "STATE_NONE";
            break;

        case STATE_HANDSHAKE:
            strState = "STATE_HANDSHAKE";
            break;

        case STATE_INIT:
            strState = "STATE_INIT";
            break;

        case STATE_RUNTIME:
            strState = "STATE_RUNTIME";
            break;

        default:
            strState = "!unknown state!";
            break;
        }
        return strState;
    }
    /**
     * State definition: Idle state
     */
    protected static final int STATE_NONE = 0;
    /**
     * State definition: Is performing a handshake for protocol version negotiation.
     */
    protected static final int STATE_HANDSHAKE = 1;
    /**
     * State definition: Initialisation.
     */
    protected static final int STATE_INIT = 2;
    /**
     * State definition: Runtime.
     */
    protected static final int STATE_RUNTIME = 3;

    public abstract void onProtocolVersion(ClientProtocolVersion version);

    public abstract void enter();

    public abstract void exit();

}
