/*
 * Plays the head unit against MySpinHandshakeStack, one protocol version per test. Each test
 * serializes a version packet and then init packets into the Receiver that onConnectionEstablished
 * returns, and reads everything the phone writes back out of PhoneOutput with that version's
 * parser. A dynamic proxy implements ConnectionContext and records each call as its name followed
 * by its arguments in calls; await takes matching calls out by name. The listener stores the stack
 * chosen by the handshake, or a failure flag, and the state changes. After each test the
 * connection of whichever stack is current gets closed.
 */
package com.bosch.myspin.keyboardlib;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.os.Bundle;
import android.view.KeyEvent;

import com.bosch.myspin.serversdk.focuscontrol.MySpinFocusControlEvent;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * Per protocol version, the handshake through {@link MySpinHandshakeStack} over an in-memory byte
 * stream, from the head unit's first packet to the begin of the runtime, and the runtime packets the
 * stack turns into {@link ConnectionContext} calls.
 */
@RunWith(RobolectricTestRunner.class)
@Config(sdk = 35, application = android.app.Application.class)
public class ProtocolStackTest {

    /**
     * Receives every byte the phone writes and returns them as parsed packets in the order they
     * were written.
     */
    private final PhoneOutput phone = new PhoneOutput();
    /**
     * Guarded by its own monitor: the proxy adds to the list and notifies, and await waits on the
     * same lock.
     */
    private final List<Object[]> calls = new ArrayList<>();
    private final List<Integer> states = new ArrayList<>();
    /**
     * Volatile because the listener may set it on a thread other than the test's.
     */
    private volatile ProtocolStack negotiated;
    private volatile boolean failed;
    private ProtocolSettings.Receiver headUnit;
    private MySpinHandshakeStack handshakeStack;

    @Before
    public void connect() {
        ConnectionContext context = (ConnectionContext) Proxy.newProxyInstance(getClass().getClassLoader(),
                new Class<?>[]{ConnectionContext.class}, (proxy, method, args) -> {
                    switch (method.getName()) {
                        case "hashCode":
                            return System.identityHashCode(proxy);
                        case "equals":
                            return proxy == args[0];
                        case "toString":
                        // These calls return null and are not recorded, so they never show up
                        // among the calls a test waits for.
                        case "getVehicleDataManager":
                        case "getContext":
                            return null;
                        default:
                            synchronized (calls) {
                                // Slot 0 holds the method name and the arguments follow in order,
                                // so await("onKeyEvent") returns, for example, {"onKeyEvent", 2,
                                // 1}.
                                Object[] call = new Object[1 + (args == null ? 0 : args.length)];
                                call[0] = method.getName();
                                if (args != null) {
                                    System.arraycopy(args, 0, call, 1, args.length);
                                }
                                calls.add(call);
                                calls.notifyAll();
                            }
                            return null;
                    }
                });
        MySpinHandshakeStack.StackListener listener = new MySpinHandshakeStack.StackListener() {
            @Override
            public void onHandshakeCompleted(ClientProtocolVersion version, ProtocolStack stack) {
                negotiated = stack;
            }

            @Override
            public void onHandshakeFailed() {
                failed = true;
            }

            @Override
            public void onStateChanged(int state) {
                states.add(state);
            }
        };
        // Everything the stack sends goes through StackConnection to PhoneOutput, which the test
        // reads with next.
        handshakeStack = new MySpinHandshakeStack(listener, new StackConnection(phone));
        handshakeStack.registerForEvents(context);
        // The Receiver returned here is the only way the test's head-unit packets reach the stack.
        headUnit = handshakeStack.getConnectionHandler().onConnectionEstablished(ProtocolSettings.ConnectionType.NETWORK, false);
    }

    @After
    public void close() {
        // Once a handshake succeeds, the negotiated stack owns the connection; before that, the
        // handshake stack still does.
        ProtocolStack stack = negotiated != null ? negotiated : handshakeStack;
        stack.getConnectionHandler().onConnectionClosed();
    }

    @Test
    public void version10HandshakeAndRuntime() throws Exception {
        HandshakeRequestPacket version = new HandshakeRequestPacket();
        setVersion(version.version.major, version.version.minor, version.version.build, 1, 0, 3);
        // Arrives in two pieces, so the stack must put the packet back together before it can read
        // the version.
        sendInPieces(version);
        // Asserted straight after the send, which requires the version stack to be chosen before
        // onDataReceived returns.
        assertTrue(negotiated instanceof MySpinStackV10x);
        assertEquals(1, ((InitCompletePacket) next(Packet::parseServerPacket)).command);

        HandshakeResponsePacket response = new HandshakeResponsePacket();
        response.name.setValue("Head unit");
        response.screenWidth.setValue(800);
        response.screenHeight.setValue(480);
        response.pixelFormat = 2;
        response.pixelEndianess = 2;
        response.capabilities.value = 3;
        send(response);
        // The phone's replies must arrive in this order: the config packet, then the capabilities,
        // then the UTC time.
        assertEquals(1, ((ConfigPacket) next(Packet::parseServerPacket)).command);
        assertEquals("mySPIN Android Server", ((CapabilitiesPacket) next(Packet::parseServerPacket)).serverName.getValue());
        assertEquals(4, ((UtcTimePacket) next(Packet::parseServerPacket)).command);
        await("onRuntimeBegins");
        // Exactly one state change, to 1, happens on the way to the runtime.
        assertEquals(List.of(1), states);

        SoftKeyPacket key = new SoftKeyPacket();
        key.eventType = 2;
        key.keyNumber = 1;
        send(key);
        assertArrayEquals(new Object[]{"onKeyEvent", 2, 1}, await("onKeyEvent"));
        // The key the head unit sent comes back as an onKeyEvent call with the same values, and
        // handleKeyEvent returns 1 for that key.
        assertEquals(1, negotiated.handleKeyEvent(2, 1));
        TouchStatePacket touch = new TouchStatePacket();
        touch.state = 1;
        send(touch);
        // A touch state of 1 reports the car's UI as visible.
        assertEquals(true, await("onUiVisibility")[1]);
        send(new FocusGainPacket());
        assertEquals(1, ((FocusGrantPacket) next(Packet::parseServerPacket)).role);
        CustomMessagePacket custom = new CustomMessagePacket();
        custom.messageType = 2;
        custom.message.setValue("4.7");
        send(custom);
        assertEquals("4.7", ((Bundle) await("onIviVersionInfo")[1]).getString("com.bosch.myspin.EXTRA_IVI_MAINMICRO_VERSION"));

        Bundle clientData = negotiated.getMySpinClientDataBundle();
        // The width comes from the handshake response, 800.
        assertEquals(800, clientData.getInt("com.bosch.myspin.clientdata.KEY_SCREEN_WIDTH"));
        assertTrue(clientData.getBoolean("com.bosch.myspin.clientdata.KEY_HAS_PHONE_CALL_CAPABILITY"));
        negotiated.initiatePhoneCall("0711", "Office");
        assertEquals("0711", ((PhoneCallPacket) next(Packet::parseServerPacket)).phoneNumber.getValue());
        negotiated.sendFrame(new byte[]{1, 2, 3}, 0);
        FrameUpdatePacket frame = (FrameUpdatePacket) next(Packet::parseServerPacket);
        // The frame covers the full screen width of 800 that the head unit sent in its handshake
        // response.
        assertEquals(800, frame.body.rectangles[0].bounds.width.getValue());
        assertArrayEquals(new byte[]{1, 2, 3}, frame.body.rectangles[0].data);
    }

    @Test
    public void version11HandshakeAndRuntime() throws Exception {
        ConnectionData version = new ConnectionData();
        // Version 1.1.0 is sent in one piece and is expected to select MySpinStackV11x.
        setVersion(version.version.major, version.version.minor, version.version.build, 1, 1, 0);
        send(version);
        assertTrue(negotiated instanceof MySpinStackV11x);
        assertEquals(1, ((ServerProtocolAckV11x) next(PacketV11x::readServerPacket)).successful);

        PacketClientInit init = new PacketClientInit();
        init.name.setValue("Head unit");
        init.screenWidth.setValue(400);
        init.screenHeight.setValue(240);
        init.capabilities = 2;
        init.supportedCompressions = 2;
        init.frameFormat.pixelFormat = 3;
        init.frameFormat.pixelEndianness = 2;
        init.frameFormat.pixelFormatDescriptor.value = 3;
        send(init);
        ServerInitV11x serverInit = (ServerInitV11x) next(PacketV11x::readServerPacket);
        assertEquals("Android", serverInit.platform.getValue());
        assertEquals(2, serverInit.capabilities);
        await("onRuntimeBegins");
        assertTrue(negotiated.getMySpinClientDataBundle().getBoolean("com.bosch.myspin.clientdata.KEY_HAS_ROUTEGUIDANCE_CAPABILITY"));

        negotiated.sendFrame(new byte[]{9}, 0);
        FrameData frame = ((FrameSenderBase) next(PacketV11x::readServerPacket)).body.frames[0];
        assertEquals(400, frame.area.width.getValue());
        // The frame's compression type, 2, is the value the init packet offered as supported.
        assertEquals(2, frame.format.compressionType);
        negotiated.setAppConnected(false);
        TransitionPacket transition = (TransitionPacket) next(PacketV11x::readServerPacket);
        assertEquals(2, transition.command);
        // setAppConnected(false) must produce a transition with command 2 and state 1.
        assertEquals(1, transition.state.getValue());

        negotiated.disconnect(true);
        // disconnect(true) reaches the context as onDeviceDisconnected with true.
        assertEquals(true, await("onDeviceDisconnected")[1]);
    }

    @Test
    public void version12HandshakeWithInitDoneFirst() throws Exception {
        ProtocolVersionPacketV12x version = new ProtocolVersionPacketV12x();
        setVersion(version.version.major, version.version.minor, version.version.build, 1, 2, 0);
        send(version);
        assertTrue(negotiated instanceof MySpinStackV12x);
        assertEquals(1, ((ServerProtocolAckV12x) next(PacketV12x::readServerPacket)).successful);

        ClientInitDoneV12x done = new ClientInitDoneV12x();
        // The client's init-done arrives before its init, so the stack must accept that order.
        done.successful = 1;
        send(done);
        ClientInitPacketV12x init = new ClientInitPacketV12x();
        init.clientName.setValue("Head unit");
        init.screenWidth.set(640);
        init.screenHeight.set(480);
        init.supportedCompressions = 4;
        init.frameInfo.pixelFormat = 2;
        init.focusControl.keyCodes = new int[]{12, 14, 20, 21};
        send(init);
        // The phone's replies to the init come in order: the acknowledgement, then its own init,
        // then its init-done.
        assertEquals(1, ((ServerInitAckV12x) next(PacketV12x::readServerPacket)).successful);
        assertEquals(6, ((ServerInitV12x) next(PacketV12x::readServerPacket)).capabilities);
        assertEquals(1, ((ServerInitDoneV12x) next(PacketV12x::readServerPacket)).successful);
        await("onRuntimeBegins");
        // The focus control key codes sent in the init make the stack report focus control
        // capability 1.
        assertEquals(1, negotiated.getMySpinClientDataBundle().getInt("com.bosch.myspin.clientdata.KEY_FOCUS_CONTROL_CAPABILITY"));

        negotiated.sendFrame(new byte[]{5, 6}, 0);
        FrameV12x frame = ((FrameStreamPacketV12x) next(PacketV12x::readServerPacket)).frameStream.frames[0];
        assertEquals(640, frame.area.width.get());
        // The frame uses compression 4, the value the init offered as supported.
        assertEquals(4, frame.format.compression);
    }

    @Test
    public void version20HandshakeAndRuntime() throws Exception {
        ClientProtocolVersionPacket version = new ClientProtocolVersionPacket();
        setVersion(version.version.major, version.version.minor, version.version.build, 2, 0, 1);
        send(version);
        assertTrue(negotiated instanceof MySpinStackV20x);
        assertEquals(1, ((ServerProtocolAcknowledgePacket) next(Packet2::parseServerPacket)).successful);

        ClientInitPacket init = new ClientInitPacket();
        init.name.setValue("Head unit");
        init.screenWidth.setValue(800);
        init.screenHeight.setValue(480);
        init.capabilities = 3;
        init.supportedCompressions = 2;
        init.frameFormat.pixelFormat = 3;
        init.keyCodes.codes = new int[]{12, 14, 30, 31, 32, 33};
        send(init);
        assertEquals(1, ((ServerInitAcknowledgePacket) next(Packet2::parseServerPacket)).successful);
        ServerInitPacket serverInit = (ServerInitPacket) next(Packet2::parseServerPacket);
        assertEquals("Android", serverInit.platformName.getValue());
        // The server's init lists only minor version 1 as supported.
        assertArrayEquals(new int[]{1}, serverInit.supportedVersions.minors);
        // The phone sends its init-done before the client's, and the runtime begins only after the
        // client's arrives.
        assertEquals(1, ((ServerInitDonePacket) next(Packet2::parseServerPacket)).successful);
        ClientInitDonePacket done = new ClientInitDonePacket();
        done.successful = 1;
        send(done);
        await("onRuntimeBegins");
        // Two system info packets follow the start of the runtime, with flags 4 and then 6.
        assertEquals(4, ((SystemInfoPacket) next(Packet2::parseServerPacket)).infoFlag.value);
        assertEquals(6, ((SystemInfoPacket) next(Packet2::parseServerPacket)).infoFlag.value);

        MultiTouchPacket touch = new MultiTouchPacket();
        touch.touches.count.setValue(1);
        TouchPointField point = new TouchPointField();
        point.id.setValue(7);
        point.x.setValue(10);
        point.y.setValue(20);
        point.state = 1;
        touch.touches.points = new TouchPointField[]{point};
        send(touch);
        Object[] touchCall = await("onTouchEvent");
        // The touch call carries the point's x at argument 2 and its id, 7, at argument 4;
        // argument 1 starts with 0 and the last argument is 1.
        assertEquals(0, ((int[]) touchCall[1])[0]);
        assertEquals(10, ((int[]) touchCall[2])[0]);
        assertEquals(7, ((int[]) touchCall[4])[0]);
        assertEquals(1, touchCall[5]);

        ClientCustomDataPacket knob = new ClientCustomDataPacket();
        knob.eventType = 5;
        knob.dataType.value = 4;
        knob.data = new byte[]{12};
        send(knob);
        MySpinFocusControlEvent focus = (MySpinFocusControlEvent) await("onFocusControlEvent")[1];
        assertEquals(1011, focus.getAction());
        // The data byte 12 reaches the context as a focus event with action 1011 and the Enter key
        // code.
        assertEquals(KeyEvent.KEYCODE_ENTER, focus.getKeyCode());

        OverrideCompressionPacket override = new OverrideCompressionPacket();
        override.compressionType = 1;
        send(override);
        // The override is passed to the context as a client data request with the value 1, and the
        // phone then acknowledges it with status 1.
        assertEquals(1, await("onClientDataRequest")[1]);
        assertEquals(1, ((OverrideCompressionAckPacket) next(Packet2::parseServerPacket)).status);
        IviResponsePacket audio = new IviResponsePacket();
        audio.requestId.setValue(161);
        audio.status = 1;
        send(audio);
        // Status 1 on request 161 is passed on as an Open audio response with result code 0.
        assertArrayEquals(new Object[]{"onAudioResponse", 161, AudioStatus.Open, AudioResultCode.fromValue(0)}, await("onAudioResponse"));

        negotiated.initiateNavigation(48.5, 9.25, "Home");
        NavigationPacket navigation = (NavigationPacket) next(Packet2::parseServerPacket);
        assertEquals(1, navigation.navigationType);
        // The coordinate is sent as a mantissa with a power-of-ten scale: 48.5 × 10^6 =
        // 48,500,000, with scale −6.
        assertEquals(48500000L, navigation.coordinates.latitude.mantissa.getValue());
        assertEquals(-6, navigation.coordinates.latitude.scale.value);
        negotiated.sendOemData(3, new byte[]{4, 2});
        assertArrayEquals(new byte[]{4, 2}, ((OemDataPacket) next(Packet2::parseServerPacket)).data);
    }

    @Test
    public void unknownVersionFailsHandshake() throws Exception {
        HandshakeRequestPacket version = new HandshakeRequestPacket();
        setVersion(version.version.major, version.version.minor, version.version.build, 3, 0, 0);
        send(version);
        // A version 3.0.0 request makes the handshake fail, so no stack is ever chosen.
        assertTrue(failed);
        assertEquals(null, negotiated);
    }

    /**
     * Takes the packet's three version fields and sets them to major, minor and build in that
     * order.
     */
    private static void setVersion(Object major, Object minor, Object build, int ma, int mi, int bu) {
        set(major, ma);
        set(minor, mi);
        set(build, bu);
    }

    private static void set(Object value, int v) {
        // Version fields are either IntField or IntValueV11x, depending on the packet type; any
        // other type fails the cast.
        if (value instanceof IntField) {
            ((IntField) value).setValue(v);
        } else {
            ((IntValueV11x) value).set(v);
        }
    }

    private void send(Packet packet) throws IOException {
        byte[] bytes = Packet.serialize(packet);
        // The whole packet arrives in one call.
        headUnit.onDataReceived(bytes, bytes.length);
    }

    /** Sends the packet in two pieces, the first shorter than the header. */
    private void sendInPieces(Packet packet) throws IOException {
        // For example, a 20-byte packet is delivered as 3 bytes and then the remaining 17.
        byte[] bytes = Packet.serialize(packet);
        headUnit.onDataReceived(bytes, 3);
        byte[] rest = new byte[bytes.length - 3];
        System.arraycopy(bytes, 3, rest, 0, rest.length);
        headUnit.onDataReceived(rest, rest.length);
    }

    private Object[] await(String method) throws InterruptedException {
        // A single deadline covers the whole wait, so repeated wakeups do not stretch it beyond 5
        // s.
        long end = System.currentTimeMillis() + 5000;
        synchronized (calls) {
            while (true) {
                for (Iterator<Object[]> it = calls.iterator(); it.hasNext(); ) {
                    Object[] call = it.next();
                    if (call[0].equals(method)) {
                        // The first matching call in arrival order is removed, so the next await
                        // of the same name returns a later call.
                        it.remove();
                        return call;
                    }
                }
                long left = end - System.currentTimeMillis();
                if (left <= 0) {
                    fail("No call of " + method + ", calls: " + calls.size());
                }
                // Waiting releases the lock, so the proxy can add calls, and the loop rescans
                // after every wakeup.
                calls.wait(left);
            }
        }
    }

    private Packet next(PacketParser parser) throws Exception {
        Packet packet = phone.next(parser);
        // A null means nothing arrived within 5 s, which fails the test.
        assertNotNull(packet);
        return packet;
    }

    /**
     * Matches the static parse methods of each version, so tests pass them in as method
     * references.
     */
    private interface PacketParser {
        Packet parse(byte[] buffer, int offset, int length) throws IOException;
    }

    /** The head unit's end of the link: what the phone wrote, read back packet by packet. */
    private static final class PhoneOutput extends OutputStream {
        private final ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        /**
         * Offset of the first byte that has not been parsed yet; bytes keeps everything ever
         * written.
         */
        private int read;

        @Override
        public synchronized void write(int b) {
            bytes.write(b);
            notifyAll();
        }

        @Override
        public synchronized void write(byte[] b, int off, int len) {
            bytes.write(b, off, len);
            notifyAll();
        }

        /** The next packet the phone sent, pings skipped. */
        synchronized Packet next(PacketParser parser) throws Exception {
            long end = System.currentTimeMillis() + 5000;
            while (true) {
                // Parses from the saved offset over a copy of all bytes. A null from the parser is
                // treated as an incomplete packet, and the loop waits for more writes.
                byte[] all = bytes.toByteArray();
                Packet packet = parser.parse(all, read, all.length - read);
                if (packet != null) {
                    // Moves the offset past this packet before checking its type, so a ping is
                    // consumed and never returned.
                    read += packet.getLength();
                    if (packet.getHeader().type != PingPacket.TYPE) {
                        return packet;
                    }
                    continue;
                }
                long left = end - System.currentTimeMillis();
                if (left <= 0) {
                    return null;
                }
                // Waiting releases the lock, so the write methods can add bytes and wake this
                // loop; after 5 s, null is returned.
                wait(left);
            }
        }
    }
}
