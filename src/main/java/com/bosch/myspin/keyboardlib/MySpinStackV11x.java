/*
 * Drives one connection that speaks protocol versions 1.1.x. The constructor checks the version,
 * creates the StateMachineV11x that parses incoming packets, points the transition handler at
 * sendPacket and registers the state machine as the connection's reader. The state machine then
 * calls back as the session moves on. onInitPhaseBegin starts a timeout and reports a state
 * change. onRuntimeBegin stores the client data and builds the frame sender. onRuntimeEnd stops
 * the timeout, clears the client data and marks the stack disconnected. Every outgoing write
 * passes through sendPacket, which posts it to handler, so writes keep their post order; sendFrame
 * needs onRuntimeBegin to have run first.
 */
package com.bosch.myspin.keyboardlib;

import android.os.Bundle;

import com.bosch.myspin.serversdk.MySpinException;

import java.io.IOException;

/**
 * Stack implementation which communicates with a mySPIN client using the protocol versions 1.1.x:
 * handshake and init through {@link StateMachineV11x}, frames and app transitions at runtime.
 */
public class MySpinStackV11x extends AbstractMySpinStack implements StateMachineBase.StateListener<PacketV11x, ClientDataV11x> {

    private static final MySpinLogger.LogCategory logTag = MySpinLogger.LogCategory.MySpinProtocol;

    /**
     * Set by onRuntimeBegin and cleared by onRuntimeEnd; getMySpinClientDataBundle adds client
     * fields only while it is non-null.
     */
    private ClientDataV11x clientData;
    /**
     * Null until the first onRuntimeBegin, which is what makes sendFrame refuse frames sent
     * earlier.
     */
    private BitmapFrameSender frameSender;

    /**
     * @param listener              told when the init phase begins
     * @param clientProtocolVersion the mySPIN protocol version, must be 1.1.x
     * @param connection            the {@link StackConnection} which should be used for communication
     */
    public MySpinStackV11x(final MySpinHandshakeStack.StackListener listener, final ClientProtocolVersion clientProtocolVersion,
                           final StackConnection connection) {
        super(listener, clientProtocolVersion);
        // Accepts version codes 110 through 119: 115 passes, while 109 or 120 throw. Java requires
        // super to run first, so the superclass constructor has already run even for a rejected
        // version.
        if (null == clientProtocolVersion || clientProtocolVersion.getVersionCode() < 110 || clientProtocolVersion.getVersionCode() >= 120) {
            throw new IllegalArgumentException("This stack supports only 1.1.x protocol version!");
        }
        try {
            // The checked MySpinException becomes an unchecked IllegalStateException, so the
            // constructor throws only unchecked exceptions.
            stateMachine = new StateMachineV11x(this);
        } catch (final MySpinException e) {
            throw new IllegalStateException("Can't construct MySpinStackV11x", e);
        }
        // Transition packets go out through sendPacket and so keep the same ordering on handler as
        // every other write.
        transitionHandler = new AppTransitionHandlerV11x(new TransitionHandler.TransitionSender<TransitionPacket>() {
            @Override
            public void send(final TransitionPacket data) {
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
    public void sendPacket(final PacketV11x packet) {
        // Posted instead of written inline, so callers on any thread return at once and packets
        // reach the connection in the order they were posted.
        handler.post(new Runnable() {
            @Override
            public void run() {
                try {
                    // Writes packet.getLength() bytes starting at the beginning of the serialized
                    // array.
                    connection.write(Packet.serialize(packet), 0, packet.getLength());
                } catch (final IOException e) {
                    MySpinLogger.logWarning(logTag, "MySpinStackV11x/failed to transmit a packet ", e);
                    // A failed write ends the connection; there is no retry.
                    setConnected(false);
                }
            }
        });
    }

    @Override
    public void onError(final int errorCode) {
        // Only logged; this callback changes no state of the stack.
        MySpinLogger.logError(logTag, "MySpinStackV11x/StateMachine reports an error [" + errorCode + "]");
    }

    @Override
    public void onInitPhaseBegin() {
        MySpinLogger.logDebug(logTag, "MySpinStackV11x/onInitPhaseBegin");
        // The timeout started here is stopped in onRuntimeEnd.
        startTimeout(2000);
        connectionListener.onStateChanged(1);
    }

    @Override
    public void onRuntimeBegin(final ClientDataV11x clientData) {
        MySpinLogger.logDebug(logTag, "MySpinStackV11x/onRuntimeBegin - ClientData [" + clientData + "]");
        // The frame sender takes the client's screen and format, so it is built before the
        // delegate may ask for frames.
        this.clientData = clientData;
        frameSender = new BitmapFrameSender(clientData);
        if (null != eventDelegate) {
            eventDelegate.onRuntimeBegins();
            // The 1.1.x client has no packet that asks for frames: it shows the phone's screen all along.
            eventDelegate.onFrameRequest(true);
        } else {
            MySpinLogger.logWarning(logTag, "MySpinStackV11x/onRuntimeBegin: No eventDelegate registered!");
        }
    }

    /**
     * The 1.1.x protocol defines no runtime packets from the client besides the ping answers.
     */
    @Override
    public void onRuntimePacket(final PacketV11x packet) {
        MySpinLogger.logDebug(logTag, "MySpinStackV11x/Unhandled packet with type [" + packet.getHeader().type + "] received");
    }

    @Override
    public void onInitPacketReceived(final PacketV11x packet) {
        MySpinLogger.logWarning(logTag, "MySpinStackV11x/onInitPacketReceived protocol 1.1.x does not expect any additional packets during INIT phase, will ignore the packet");
    }

    @Override
    public void onRuntimeEnd() {
        MySpinLogger.logDebug(logTag, "MySpinStackV11x/onRuntimeEnd");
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
     * Sends a frame; a compression mode of 0 claims the client's frame compression.
     */
    @Override
    public void sendFrame(final byte[] frame, final int compressionMode) {
        // Both checks matter: frameSender is null before the first onRuntimeBegin, and a null
        // frame is logged and dropped instead of being encoded.
        if (null != frame && null != frameSender) {
            sendPacket(frameSender.encodeFrame(frame, compressionMode));
        } else {
            MySpinLogger.logError(logTag, "MySpinStackV11x/Attempted bitmap send went wrong due to a null stream or before runtime.");
        }
    }

    @Override
    public Bundle getMySpinClientDataBundle() {
        // Extends the superclass bundle. The field is copied to a local first, so a concurrent
        // onRuntimeEnd cannot set it to null halfway through the block.
        final Bundle ret = super.getMySpinClientDataBundle();
        final ClientDataV11x data = clientData;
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
            ret.putInt("com.bosch.myspin.clientdata.KEY_COMPRESSION_SUPPORTED", data.getSupportedCompressions());
            ret.putInt("com.bosch.myspin.clientdata.KEY_COMPRESSIONTYPE", data.getFrameCompression());
            ret.putInt("com.bosch.myspin.clientdata.KEY_PIXELENDIANESS", data.getPixelEndianness());
            ret.putInt("com.bosch.myspin.clientdata.KEY_PIXELFORMAT", data.getPixelFormat());
            // Each of the four flag getters maps onto exactly one capability key; keys not written
            // here are simply absent from the bundle.
            ret.putBoolean("com.bosch.myspin.clientdata.KEY_HAS_PHONE_CALL_CAPABILITY", data.isFlagOne());
            ret.putBoolean("com.bosch.myspin.clientdata.KEY_HAS_ROUTEGUIDANCE_CAPABILITY", data.isFlagTwo());
            ret.putBoolean("com.bosch.myspin.clientdata.KEY_HAS_POSITIONINFORMATION_CAPABILITY", data.isFlagEight());
            ret.putBoolean("com.bosch.myspin.clientdata.KEY_HAS_AUDIOHANDLING_CAPABILITY", data.isFlagSixteen());
        }
        return ret;
    }
}
