/*
 * Drives one connection that speaks protocol versions 1.2.x. The constructor checks the version,
 * creates the StateMachineV12x that parses incoming packets, points the transition handler at
 * sendPacket and registers the state machine as the connection's reader. The state machine then
 * reports each phase. onInitPhaseBegin starts a timeout and reports a state change. onRuntimeBegin
 * stores the client data and builds a FrameStreamWriterV12x. onRuntimeEnd stops the timeout,
 * clears the client data and marks the stack disconnected. Every outgoing packet, frames included,
 * is posted to handler by sendPacket, so writes keep their post order; sendFrame needs
 * onRuntimeBegin to have run first.
 */
package com.bosch.myspin.keyboardlib;

import android.os.Bundle;

import com.bosch.myspin.serversdk.MySpinException;

import java.io.IOException;

/**
 * Stack implementation which communicates with a mySPIN client using the protocol versions 1.2.x:
 * handshake and init through {@link StateMachineV12x}, frame streams and app transitions at runtime.
 */
public class MySpinStackV12x extends AbstractMySpinStack implements StateMachineBase.StateListener<PacketV12x, ClientDataV12x> {

    private static final MySpinLogger.LogCategory logTag = MySpinLogger.LogCategory.MySpinProtocol;

    /**
     * Set by onRuntimeBegin and cleared by onRuntimeEnd; getMySpinClientDataBundle adds client
     * fields only while it is non-null.
     */
    private ClientDataV12x clientData;
    /**
     * Null until the first onRuntimeBegin, which is what makes sendFrame refuse frames sent
     * earlier.
     */
    private FrameStreamWriterV12x frameSender;

    /**
     * @param listener              told when the init phase begins
     * @param clientProtocolVersion the mySPIN protocol version, must be 1.2.x
     * @param connection            the {@link StackConnection} which should be used for communication
     */
    public MySpinStackV12x(final MySpinHandshakeStack.StackListener listener, final ClientProtocolVersion clientProtocolVersion,
                           final StackConnection connection) {
        super(listener, clientProtocolVersion);
        // Accepts version codes 120 through 129: 125 passes, while 119 or 130 throw. Java requires
        // super to run first, so the superclass constructor has already run even for a rejected
        // version.
        if (null == clientProtocolVersion || clientProtocolVersion.getVersionCode() < 120 || clientProtocolVersion.getVersionCode() >= 130) {
            throw new IllegalArgumentException("This stack supports only 1.2.x protocol version!");
        }
        try {
            // The checked MySpinException becomes an unchecked IllegalStateException, so the
            // constructor throws only unchecked exceptions.
            stateMachine = new StateMachineV12x(this);
        } catch (final MySpinException e) {
            throw new IllegalStateException("Can't construct MySpinStackV12x", e);
        }
        // Transition messages are sent through sendPacket and so keep the same ordering on handler
        // as every other write.
        transitionHandler = new TransitionHandlerV12x(new TransitionHandler.TransitionSender<AppTransitionMessageV12x>() {
            @Override
            public void send(final AppTransitionMessageV12x data) {
                sendPacket(data);
            }
        });
        transitionHandler.register(this);
        this.connection = connection;
        // Registered last, so the reader is attached only once stateMachine, the transition
        // handler and connection are all in place; readTimeout is supplied by the superclass.
        this.connection.registerReader((PacketReader) stateMachine, readTimeout);
    }

    @Override
    public void sendPacket(final PacketV12x packet) {
        // Posted instead of written inline, so callers on any thread return at once and packets
        // reach the connection in the order they were posted.
        handler.post(new Runnable() {
            @Override
            public void run() {
                try {
                    connection.write(Packet.serialize(packet), 0, packet.getLength());
                } catch (final IOException e) {
                    MySpinLogger.logWarning(logTag, "MySpinStackV12x/failed to transmit a packet ", e);
                    // A failed write ends the connection; there is no retry.
                    setConnected(false);
                }
            }
        });
    }

    @Override
    public void onError(final int errorCode) {
        // Only logged; this callback changes no state of the stack.
        MySpinLogger.logError(logTag, "MySpinStackV12x/StateMachine reports an error [" + errorCode + "]");
    }

    @Override
    public void onInitPhaseBegin() {
        MySpinLogger.logDebug(logTag, "MySpinStackV12x/onInitPhaseBegin");
        // The timeout started here is stopped in onRuntimeEnd.
        startTimeout(2000);
        connectionListener.onStateChanged(1);
    }

    @Override
    public void onRuntimeBegin(final ClientDataV12x clientData) {
        MySpinLogger.logDebug(logTag, "MySpinStackV12x/onRuntimeBegin - ClientData [" + clientData + "]");
        // The frame sender takes the client's screen and format, so it is built before the
        // delegate may ask for frames.
        this.clientData = clientData;
        frameSender = new FrameStreamWriterV12x(clientData);
        if (null != eventDelegate) {
            eventDelegate.onRuntimeBegins();
            // The 1.2.x client has no packet that asks for frames: it shows the phone's screen all along.
            eventDelegate.onFrameRequest(true);
        } else {
            MySpinLogger.logWarning(logTag, "MySpinStackV12x/onRuntimeBegin: No eventDelegate registered!");
        }
    }

    /**
     * The 1.2.x protocol defines no runtime packets from the client besides the ping answers.
     */
    @Override
    public void onRuntimePacket(final PacketV12x packet) {
        MySpinLogger.logDebug(logTag, "MySpinStackV12x/Unhandled packet with type [" + packet.getHeader().type + "] received");
    }

    /**
     * Client settings (69) and voice support info (61) may come during the init phase; the
     * 1.2.x protocol defines no content for them here, so they are only logged.
     */
    @Override
    public void onInitPacketReceived(final PacketV12x packet) {
        MySpinLogger.logDebug(logTag, "MySpinStackV12x/onInitPacketReceived packet with type [" + packet.getHeader().type + "] ignored");
    }

    @Override
    public void onRuntimeEnd() {
        MySpinLogger.logDebug(logTag, "MySpinStackV12x/onRuntimeEnd");
        stopTimeout();
        // Cleared so that getMySpinClientDataBundle stops adding client fields once the session is
        // over.
        clientData = null;
        setConnected(false);
    }

    @Override
    public ProtocolSettings getConnectionHandler() {
        return protocolSettings;
    }

    /**
     * Sends a frame; the compression claimed for it follows {@link PixelFormatUtil#frameCompression}.
     */
    @Override
    public void sendFrame(final byte[] frame, final int compressionMode) {
        // Both checks matter: frameSender is null before the first onRuntimeBegin, and a null
        // frame is logged and dropped instead of being written.
        if (null != frame && null != frameSender) {
            // setFrame returns the packet to send, and it is queued on handler like every other
            // packet.
            sendPacket(frameSender.setFrame(frame, compressionMode));
        } else {
            MySpinLogger.logError(logTag, "MySpinStackV12x/Attempted bitmap send went wrong due to a null stream or before runtime.");
        }
    }

    @Override
    public Bundle getMySpinClientDataBundle() {
        // Extends the superclass bundle. The field is copied to a local first, so a concurrent
        // onRuntimeEnd cannot set it to null halfway through the block.
        final Bundle ret = super.getMySpinClientDataBundle();
        final ClientDataV12x data = clientData;
        if (null != data) {
            ret.putString("com.bosch.myspin.clientdata.KEY_NAME", data.getName());
            ret.putInt("com.bosch.myspin.clientdata.KEY_PROTOCOL_VERSION_MAJOR", data.getMajor());
            ret.putInt("com.bosch.myspin.clientdata.KEY_PROTOCOL_VERSION_MINOR", data.getMinor());
            ret.putInt("com.bosch.myspin.clientdata.KEY_PROTOCOL_VERSION_REVISION", data.getBuild());
            ret.putInt("com.bosch.myspin.clientdata.KEY_SCREEN_WIDTH", data.getScreenWidth());
            ret.putInt("com.bosch.myspin.clientdata.KEY_SCREEN_HEIGHT", data.getScreenHeight());
            ret.putInt("com.bosch.myspin.clientdata.KEY_PHYSICAL_WIDTH", data.getPhysicalWidth());
            ret.putInt("com.bosch.myspin.clientdata.KEY_PHYSICAL_HEIGHT", data.getPhysicalHeight());
            ret.putInt("com.bosch.myspin.clientdata.KEY_COMPRESSION_OVERRIDE", data.getOverrideCompression());
            ret.putInt("com.bosch.myspin.clientdata.KEY_COMPRESSIONTYPE", data.getFrameCompression());
            ret.putInt("com.bosch.myspin.clientdata.KEY_PIXELENDIANESS", data.getPixelEndianness());
            ret.putInt("com.bosch.myspin.clientdata.KEY_PIXELFORMAT", data.getPixelFormat());
            // Capability flags come from ClientDataV12x's named getters. Unlike the 1.1.x stack,
            // this bundle has no KEY_COMPRESSION_SUPPORTED entry.
            ret.putBoolean("com.bosch.myspin.clientdata.KEY_HAS_PHONE_CALL_CAPABILITY", data.hasPhoneCallCapability());
            ret.putBoolean("com.bosch.myspin.clientdata.KEY_HAS_ROUTEGUIDANCE_CAPABILITY", data.hasNavigateToCapability());
            ret.putBoolean("com.bosch.myspin.clientdata.KEY_HAS_POSITIONINFORMATION_CAPABILITY", data.hasPositionCapability());
            ret.putBoolean("com.bosch.myspin.clientdata.KEY_HAS_AUDIOHANDLING_CAPABILITY", data.hasAudioHandling());
            // The focus-control and vehicle-type keys are written only by this stack, so a reader
            // of the bundle must expect them to be missing when another stack produced it.
            ret.putInt("com.bosch.myspin.clientdata.KEY_FOCUS_CONTROL_CAPABILITY", data.getFocusControlCapability());
            ret.putBoolean("com.bosch.myspin.clientdata.KEY_REQUIRES_FOCUS_CONTROL", data.requiresFocusControl());
            ret.putBoolean("com.bosch.myspin.clientdata.KEY_IS_TWO_WHEELER", data.isTwoWheeler());
            ret.putBoolean("com.bosch.myspin.clientdata.KEY_IS_OTHER_VEHICLE", data.isOtherVehicle());
        }
        return ret;
    }
}
