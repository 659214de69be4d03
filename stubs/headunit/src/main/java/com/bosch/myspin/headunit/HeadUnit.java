// Stand-in for the car head unit (the vehicle's infotainment system), a device this machine lacks.
package com.bosch.myspin.headunit;

import com.bosch.myspin.keyboardlib.AudioFocusPacket;
import com.bosch.myspin.keyboardlib.ClientCustomDataPacket;
import com.bosch.myspin.keyboardlib.ClientEventPacket;
import com.bosch.myspin.keyboardlib.ClientInitDonePacket;
import com.bosch.myspin.keyboardlib.ClientInitDoneV12x;
import com.bosch.myspin.keyboardlib.ClientInitPacket;
import com.bosch.myspin.keyboardlib.ClientInitPacketV12x;
import com.bosch.myspin.keyboardlib.ClientProtocolVersionPacket;
import com.bosch.myspin.keyboardlib.ClientSettingsPacket;
import com.bosch.myspin.keyboardlib.ClientStatePacket;
import com.bosch.myspin.keyboardlib.ConnectionData;
import com.bosch.myspin.keyboardlib.FixedPointNumber;
import com.bosch.myspin.keyboardlib.FrameData;
import com.bosch.myspin.keyboardlib.FrameRectangle;
import com.bosch.myspin.keyboardlib.FrameSenderBase;
import com.bosch.myspin.keyboardlib.FrameStreamPacketV12x;
import com.bosch.myspin.keyboardlib.FrameStreamPacketV20x;
import com.bosch.myspin.keyboardlib.FrameUpdatePacket;
import com.bosch.myspin.keyboardlib.FrameV12x;
import com.bosch.myspin.keyboardlib.HandshakeRequestPacket;
import com.bosch.myspin.keyboardlib.HandshakeResponsePacket;
import com.bosch.myspin.keyboardlib.IconPacket;
import com.bosch.myspin.keyboardlib.InitCompletePacket;
import com.bosch.myspin.keyboardlib.IviResponsePacket;
import com.bosch.myspin.keyboardlib.MultiTouchPacket;
import com.bosch.myspin.keyboardlib.NavigationPacket;
import com.bosch.myspin.keyboardlib.OverrideCompressionPacket;
import com.bosch.myspin.keyboardlib.Packet;
import com.bosch.myspin.keyboardlib.Packet2;
import com.bosch.myspin.keyboardlib.PacketClientInit;
import com.bosch.myspin.keyboardlib.PacketV11x;
import com.bosch.myspin.keyboardlib.PacketV12x;
import com.bosch.myspin.keyboardlib.PhoneCallPacket;
import com.bosch.myspin.keyboardlib.PhoneCallStatusPacket;
import com.bosch.myspin.keyboardlib.PingAckPacket;
import com.bosch.myspin.keyboardlib.PingPacket;
import com.bosch.myspin.keyboardlib.PositionInfoPacket;
import com.bosch.myspin.keyboardlib.ProtocolVersionPacketV12x;
import com.bosch.myspin.keyboardlib.ServerInitDonePacket;
import com.bosch.myspin.keyboardlib.ServerInitDoneV12x;
import com.bosch.myspin.keyboardlib.ServerInitV11x;
import com.bosch.myspin.keyboardlib.ServerProtocolAckV11x;
import com.bosch.myspin.keyboardlib.ServerProtocolAckV12x;
import com.bosch.myspin.keyboardlib.ServerProtocolAcknowledgePacket;
import com.bosch.myspin.keyboardlib.SoftKeyPacket;
import com.bosch.myspin.keyboardlib.StatePacket;
import com.bosch.myspin.keyboardlib.TimestampedDataPacket;
import com.bosch.myspin.keyboardlib.TouchPointField;
import com.bosch.myspin.keyboardlib.TouchStatePacket;
import com.bosch.myspin.keyboardlib.UiVisibilityPacket;
import com.bosch.myspin.keyboardlib.UtcTimePacket;
import com.bosch.myspin.keyboardlib.VehicleDataFilterPacket;
import com.bosch.myspin.keyboardlib.WhitelistEntry;
import com.bosch.myspin.keyboardlib.WhitelistRequestPacket;

import java.io.ByteArrayOutputStream;
import java.io.Closeable;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;
import java.util.zip.DataFormatException;
import java.util.zip.Inflater;

/**
 * Stand-in for the car head unit (the vehicle's infotainment system), a device this machine lacks.
 * It announces itself on 127.0.0.1 with the UDP broadcast the app's ConnectionDetectorService
 * listens for (JSON with hostname, port, version and identification, see BroadcastMessage), listens
 * on the announced TCP port for the phone's connection and plays the head unit's side of the
 * handshake of one protocol version (1.0.x, 1.1.x, 1.2.x or 2.0.x). Then it sends what a user in
 * the car does, one script step at a time, and prints every packet the phone sends with its type
 * and size, answering pings and audio focus requests. Bytes are framed with the app's own packet
 * classes (see {@link Packet}), so both ends lay packets out alike.
 * <p>
 * Steps: {@code touch X Y [X Y ...]} (a finger at each point, pressed and released back to back),
 * {@code home}, {@code back}, {@code menu},
 * {@code knob ok|back|cw|ccw|up|down|left|right [press|release|click|longpress]},
 * {@code visible on|off}, {@code moving}, {@code parked}, {@code night}, {@code day},
 * {@code position NMEA}, {@code data KEY JSON}, {@code call STATUS}, {@code language CODE},
 * {@code icon PACKAGE [WIDTH HEIGHT]}, {@code compression TYPE}, {@code wait MS}, {@code disconnect}.
 * <p>
 * Standalone: {@code HeadUnit [--version 2.0.x] [--port 4711] [--script FILE] [STEP ...]}; it waits
 * 30 s for the phone, which needs the app's detector running on this machine.
 */
public final class HeadUnit implements Closeable {

    /** Default UDP port of the detector (string resource mys_default_udp_listener_port). */
    public static final int DEFAULT_UDP_PORT = 4711;

    private static final int WIDTH = 800;
    private static final int HEIGHT = 480;

    private final int major;
    private final int minor;
    private final int build;
    /** Capabilities announced in the handshake: phone calls (0x1), navigation (0x2), two-wheeler (0x200). */
    private final int capabilities;
    /** The identification of the broadcast, accepted by the app's accessory whitelist. */
    private static final String IDENTIFICATION =
            "{\"manufacturer\":\"Bosch\",\"model\":\"Stand-in\",\"vendor\":\"Bosch\",\"version\":\"1\"}";
    /** Frame compression offered: ZLIB (2); a bit mask from 1.1.x on, the single type in 1.0.x. */
    private static final int COMPRESSIONS = 2;
    /** Received packets kept for {@link #take}. */
    private static final int KEPT = 200;

    private final List<Packet> received = new ArrayList<>();
    private ServerSocket server;
    private volatile Socket socket;
    private OutputStream out;
    private volatile boolean connected;

    /**
     * @param version the protocol version to speak: 1.0.x, 1.1.x, 1.2.x or 2.0.x (or with a build
     *                number instead of x)
     */
    public HeadUnit(String version) {
        this(version, false);
    }

    /**
     * @param version    see {@link #HeadUnit(String)}
     * @param twoWheeler true for the head unit of a two-wheeler
     */
    public HeadUnit(String version, boolean twoWheeler) {
        capabilities = twoWheeler ? 0x203 : 3;
        String[] parts = version.split("\\.");
        major = Integer.parseInt(parts[0]);
        minor = Integer.parseInt(parts[1]);
        build = parts.length > 2 && !"x".equals(parts[2]) ? Integer.parseInt(parts[2]) : 0;
        int code = major * 10 + minor;
        if (code != 10 && code != 11 && code != 12 && code != 20) {
            throw new IllegalArgumentException("Unsupported protocol version " + version);
        }
    }

    /**
     * Opens the TCP port on 127.0.0.1 and announces it to the detector: the broadcast is repeated
     * every half second, as a head unit does, until the phone connects.
     */
    public void announce(int udpPort) throws IOException {
        server = new ServerSocket(0, 1, InetAddress.getLoopbackAddress());
        String broadcast = "{\"hostname\":\"127.0.0.1\",\"port\":" + server.getLocalPort() + ",\"version\":1,"
                + "\"identification\":" + IDENTIFICATION + "}";
        byte[] bytes = broadcast.getBytes(StandardCharsets.UTF_8);
        DatagramSocket udp = new DatagramSocket();
        print("-> UDP 127.0.0.1:" + udpPort + " " + broadcast);
        Thread announcer = new Thread(() -> {
            try {
                while (socket == null && !server.isClosed()) {
                    udp.send(new DatagramPacket(bytes, bytes.length, InetAddress.getLoopbackAddress(), udpPort));
                    Thread.sleep(500);
                }
            } catch (IOException | InterruptedException e) {
                print("broadcast ended: " + e.getMessage());
            } finally {
                udp.close();
            }
        }, "HeadUnit:broadcast");
        announcer.setDaemon(true);
        announcer.start();
    }

    /**
     * Accepts the phone's connection, starts reading and sends the protocol version.
     *
     * @param timeoutMs how long to wait for the phone
     */
    public void accept(int timeoutMs) throws IOException {
        server.setSoTimeout(timeoutMs);
        socket = server.accept();
        server.close();
        out = socket.getOutputStream();
        print("accepted phone " + socket.getRemoteSocketAddress() + ", protocol " + major + "." + minor + "." + build);
        Thread reader = new Thread(this::read, "HeadUnit:reader");
        reader.setDaemon(true);
        reader.start();
        send(versionPacket());
    }

    /**
     * @return true once the handshake is done and until the link ends
     */
    public boolean isConnected() {
        return connected;
    }

    /**
     * Removes and returns the first received packet of the type, null if none came yet.
     */
    public <T extends Packet> T take(Class<T> type) {
        synchronized (received) {
            for (Iterator<Packet> it = received.iterator(); it.hasNext(); ) {
                Packet packet = it.next();
                if (type.isInstance(packet)) {
                    it.remove();
                    return type.cast(packet);
                }
            }
        }
        return null;
    }

    /**
     * Sends packets to the phone, back to back in one write.
     */
    public void send(Packet... packets) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        for (Packet packet : packets) {
            byte[] one = Packet.serialize(packet);
            bytes.write(one);
            if (!(packet instanceof PingAckPacket)) {
                print("-> " + packet.getClass().getSimpleName() + " type " + packet.getHeader().type + ", " + one.length + " bytes");
            }
        }
        synchronized (this) {
            out.write(bytes.toByteArray());
            out.flush();
        }
    }

    /**
     * Runs one script step: what a user in the car does (see the class comment).
     */
    public void step(String line) throws IOException, InterruptedException {
        String[] words = line.trim().split("\\s+", 3);
        String arg1 = words.length > 1 ? words[1] : "";
        String arg2 = words.length > 2 ? words[2] : "";
        print("step: " + line.trim());
        switch (words[0]) {
            case "wait":
                Thread.sleep(Long.parseLong(arg1));
                return;
            case "disconnect":
                close();
                return;
            case "home":
            case "back":
            case "menu":
                if (runtime("1.0", "2.0")) {
                    int key = Arrays.asList("home", "back", "menu").indexOf(words[0]) + 1;
                    send(softKey(1, key));
                    send(softKey(2, key));
                }
                return;
            case "visible":
                if (minor == 0 && major == 1) {
                    TouchStatePacket state = new TouchStatePacket();
                    state.state = "on".equals(arg1) ? 1 : 0;
                    send(state);
                } else if (runtime("1.0", "2.0")) {
                    UiVisibilityPacket visibility = new UiVisibilityPacket();
                    visibility.visibility = "on".equals(arg1) ? 1 : 0;
                    send(visibility);
                }
                return;
            case "moving":
            case "parked":
                if (runtime("1.0", "2.0")) {
                    send(clientState(1, "moving".equals(words[0]) ? 1 : 0));
                }
                return;
            case "night":
            case "day":
                if (runtime("1.0", "2.0")) {
                    send(clientState(2, "night".equals(words[0]) ? 1 : 0));
                }
                return;
            case "position":
                if (runtime("1.0", "2.0")) {
                    PositionInfoPacket position = new PositionInfoPacket();
                    position.nmea.setValue(line.trim().substring("position".length()).trim());
                    send(position);
                }
                return;
            case "call":
                if (runtime("1.0", "2.0")) {
                    PhoneCallStatusPacket call = new PhoneCallStatusPacket();
                    call.status = Integer.parseInt(arg1);
                    send(call);
                }
                return;
            case "touch":
                if (runtime("2.0")) {
                    int[] xy = Arrays.stream(line.trim().split("\\s+")).skip(1).mapToInt(Integer::parseInt).toArray();
                    send(touch(1, xy), touch(2, xy));
                }
                return;
            case "knob":
                if (runtime("2.0")) {
                    send(knob(arg1, arg2.isEmpty() ? "click" : arg2));
                }
                return;
            case "data":
                if (runtime("2.0")) {
                    TimestampedDataPacket data = new TimestampedDataPacket();
                    data.key.setValue(Integer.parseInt(arg1));
                    data.value.setValue(arg2);
                    send(data);
                }
                return;
            case "language":
                if (runtime("2.0")) {
                    ClientSettingsPacket settings = new ClientSettingsPacket();
                    settings.language = arg1.getBytes(StandardCharsets.UTF_8);
                    send(settings);
                }
                return;
            case "icon":
                if (runtime("2.0")) {
                    String[] size = arg2.isEmpty() ? new String[]{"64", "64"} : arg2.split("\\s+");
                    ClientEventPacket icon = new ClientEventPacket();
                    icon.requestType.setValue(3);
                    icon.name.setValue(arg1);
                    icon.iconInfo.width = Integer.parseInt(size[0]);
                    icon.iconInfo.height = Integer.parseInt(size[1]);
                    send(icon);
                }
                return;
            case "compression":
                if (runtime("2.0")) {
                    OverrideCompressionPacket override = new OverrideCompressionPacket();
                    override.compressionType = Integer.parseInt(arg1);
                    send(override);
                }
                return;
            default:
                throw new IllegalArgumentException("Unknown step: " + line);
        }
    }

    /**
     * Ends the link: closes the connection and the listening port.
     */
    @Override
    public void close() throws IOException {
        connected = false;
        if (server != null) {
            server.close();
        }
        if (socket != null) {
            socket.close();
        }
    }

    /**
     * @return the data of a ZLIB compressed frame, inflated
     */
    public static byte[] inflate(byte[] data) throws DataFormatException {
        Inflater inflater = new Inflater();
        inflater.setInput(data);
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        byte[] chunk = new byte[16384];
        while (!inflater.finished()) {
            int n = inflater.inflate(chunk);
            if (n == 0 && (inflater.needsInput() || inflater.needsDictionary())) {
                throw new DataFormatException("Incomplete ZLIB data");
            }
            bytes.write(chunk, 0, n);
        }
        inflater.end();
        return bytes.toByteArray();
    }

    /**
     * Runs the stand-in: announce, accept, handshake, then the steps; prints until the phone is gone.
     */
    public static void main(String[] args) throws Exception {
        String version = "2.0.x";
        int port = DEFAULT_UDP_PORT;
        List<String> steps = new ArrayList<>();
        for (int i = 0; i < args.length; i++) {
            if ("--version".equals(args[i])) {
                version = args[++i];
            } else if ("--port".equals(args[i])) {
                port = Integer.parseInt(args[++i]);
            } else if ("--script".equals(args[i])) {
                for (String line : Files.readAllLines(Paths.get(args[++i]))) {
                    if (!line.trim().isEmpty() && !line.trim().startsWith("#")) {
                        steps.add(line);
                    }
                }
            } else {
                steps.add(args[i]);
            }
        }
        try (HeadUnit headUnit = new HeadUnit(version)) {
            headUnit.announce(port);
            headUnit.accept(30000);
            long end = System.currentTimeMillis() + 10000;
            while (!headUnit.isConnected() && System.currentTimeMillis() < end) {
                Thread.sleep(50);
            }
            for (String step : steps) {
                headUnit.step(step);
            }
            Thread.sleep(1000);
        }
    }

    private Packet versionPacket() {
        if (major == 2) {
            ClientProtocolVersionPacket packet = new ClientProtocolVersionPacket();
            packet.version.major.setValue(major);
            packet.version.minor.setValue(minor);
            packet.version.build.setValue(build);
            return packet;
        } else if (minor == 2) {
            ProtocolVersionPacketV12x packet = new ProtocolVersionPacketV12x();
            packet.version.major.set(major);
            packet.version.minor.set(minor);
            packet.version.build.set(build);
            return packet;
        } else if (minor == 1) {
            ConnectionData packet = new ConnectionData();
            packet.version.major.set(major);
            packet.version.minor.set(minor);
            packet.version.build.set(build);
            return packet;
        }
        HandshakeRequestPacket packet = new HandshakeRequestPacket();
        packet.version.major.setValue(major);
        packet.version.minor.setValue(minor);
        packet.version.build.setValue(build);
        return packet;
    }

    /**
     * The head unit's side of the handshake and runtime: answers what the phone sent.
     */
    private void answer(Packet packet) throws IOException {
        // Only the handshake, pings and audio focus requests get an answer here. Navigation
        // targets, numbers to dial and other requests from the phone are printed and kept for take
        // but never carried out, although the capabilities sent in the handshake announce phone
        // calls and navigation. A head unit that announces those capabilities acts on such
        // requests.
        if (packet.getHeader().type == PingPacket.TYPE) {
            PingAckPacket ack = new PingAckPacket();
            ack.counter.setValue(((PingPacket) packet).counter.getValue());
            send(ack);
        } else if (packet instanceof InitCompletePacket) {
            HandshakeResponsePacket response = new HandshakeResponsePacket();
            response.name.setValue("Stand-in head unit");
            response.screenWidth.setValue(WIDTH);
            response.screenHeight.setValue(HEIGHT);
            response.compressionType = COMPRESSIONS;
            response.pixelFormat = 2;
            response.pixelEndianess = 2;
            response.capabilities.value = capabilities;
            send(response);
        } else if (packet instanceof UtcTimePacket || packet instanceof ServerInitV11x) {
            connected(true);
        } else if (packet instanceof ServerProtocolAckV11x) {
            PacketClientInit init = new PacketClientInit();
            init.name.setValue("Stand-in head unit");
            init.screenWidth.setValue(WIDTH);
            init.screenHeight.setValue(HEIGHT);
            init.capabilities = capabilities;
            init.supportedCompressions = COMPRESSIONS;
            init.frameFormat.pixelFormat = 3;
            init.frameFormat.pixelEndianness = 2;
            init.frameFormat.pixelFormatDescriptor.value = 3;
            send(init);
        } else if (packet instanceof ServerProtocolAckV12x) {
            ClientInitPacketV12x init = new ClientInitPacketV12x();
            init.clientName.setValue("Stand-in head unit");
            init.screenWidth.set(WIDTH);
            init.screenHeight.set(HEIGHT);
            init.capabilities = capabilities;
            init.supportedCompressions = COMPRESSIONS;
            init.frameInfo.pixelFormat = 3;
            init.focusControl.keyCodes = new int[]{12, 14, 20, 21};
            send(init);
        } else if (packet instanceof ServerInitDoneV12x) {
            ClientInitDoneV12x done = new ClientInitDoneV12x();
            done.successful = 1;
            send(done);
            connected(true);
        } else if (packet instanceof ServerProtocolAcknowledgePacket) {
            ClientInitPacket init = new ClientInitPacket();
            init.name.setValue("Stand-in head unit");
            init.screenWidth.setValue(WIDTH);
            init.screenHeight.setValue(HEIGHT);
            init.capabilities = capabilities;
            init.supportedCompressions = COMPRESSIONS;
            init.frameFormat.pixelFormat = 3;
            init.keyCodes.codes = new int[]{12, 14, 20, 21, 30, 31, 32, 33};
            send(init);
        } else if (packet instanceof ServerInitDonePacket) {
            ClientInitDonePacket done = new ClientInitDonePacket();
            done.successful = 1;
            send(done);
            connected(true);
        } else if (packet instanceof AudioFocusPacket) {
            // The car grants a request (1) and closes on a release (5); it has no other answers.
            AudioFocusPacket request = (AudioFocusPacket) packet;
            if (request.requestType == 1 || request.requestType == 5) {
                IviResponsePacket response = new IviResponsePacket();
                response.requestId.setValue(request.requestId.getValue());
                response.status = request.requestType == 1 ? 1 : 2;
                send(response);
            }
        }
    }

    private void connected(boolean value) {
        connected = value;
        print(value ? "CONNECTED (protocol " + major + "." + minor + "." + build + ")" : "DISCONNECTED");
    }

    /** Reads the phone's packets until the connection ends. */
    private void read() {
        ByteArrayOutputStream buffer = new ByteArrayOutputStream();
        byte[] chunk = new byte[65536];
        try {
            InputStream in = socket.getInputStream();
            int n;
            while ((n = in.read(chunk)) >= 0) {
                buffer.write(chunk, 0, n);
                byte[] all = buffer.toByteArray();
                int offset = 0;
                Packet packet;
                while ((packet = parse(all, offset, all.length - offset)) != null) {
                    offset += packet.getLength();
                    if (packet.getHeader().type == PingPacket.TYPE && !(packet instanceof PingPacket)) {
                        packet = Packet2.parseServerPacket(all, offset - packet.getLength(), packet.getLength());
                    }
                    if (!(packet instanceof PingPacket)) {
                        print("<- " + describe(packet));
                    }
                    answer(packet);
                    if (!(packet instanceof PingPacket)) {
                        synchronized (received) {
                            received.add(packet);
                            if (received.size() > KEPT) {
                                received.remove(0);
                            }
                        }
                    }
                }
                buffer.reset();
                buffer.write(all, offset, all.length - offset);
            }
        } catch (IOException e) {
            print("link ended: " + e.getMessage());
        }
        if (connected) {
            connected(false);
        }
    }

    private Packet parse(byte[] buffer, int offset, int length) throws IOException {
        if (major == 2) {
            return Packet2.parseServerPacket(buffer, offset, length);
        } else if (minor == 2) {
            return PacketV12x.readServerPacket(buffer, offset, length);
        } else if (minor == 1) {
            return PacketV11x.readServerPacket(buffer, offset, length);
        }
        return Packet.parseServerPacket(buffer, offset, length);
    }

    /** A line telling what the phone sent: name, type, size and the content a driver would see. */
    private String describe(Packet packet) {
        String text = packet.getClass().getSimpleName() + " type " + packet.getHeader().type + ", " + packet.getLength() + " bytes";
        // Frames are only described as text here: their size, pixel format, compression and
        // inflated length. They are never drawn, unlike on a head unit, which shows the phone's
        // screen on its display.
        if (packet instanceof FrameStreamPacketV20x) {
            for (FrameV12x frame : ((FrameStreamPacketV20x) packet).frameStream.frames) {
                text += "; " + frame(frame);
            }
        } else if (packet instanceof FrameStreamPacketV12x) {
            for (FrameV12x frame : ((FrameStreamPacketV12x) packet).frameStream.frames) {
                text += "; " + frame(frame);
            }
        } else if (packet instanceof FrameSenderBase) {
            for (FrameData frame : ((FrameSenderBase) packet).body.frames) {
                text += "; frame " + frame.area.width.getValue() + "x" + frame.area.height.getValue() + " pixel format "
                        + frame.format.pixelFormat + ", compression " + frame.format.compressionType + ", "
                        + data(frame.data, frame.format.compressionType);
            }
        } else if (packet instanceof FrameUpdatePacket) {
            for (FrameRectangle frame : ((FrameUpdatePacket) packet).body.rectangles) {
                text += "; frame " + frame.bounds.width.getValue() + "x" + frame.bounds.height.getValue()
                        + ", compression " + COMPRESSIONS + ", " + data(frame.data, COMPRESSIONS);
            }
        } else if (packet instanceof WhitelistRequestPacket) {
            for (WhitelistEntry entry : ((WhitelistRequestPacket) packet).whitelist.entries) {
                text += "\n     app " + entry.index.getValue() + " " + entry.identifier.getValue() + " \""
                        + entry.displayName.getValue() + "\" state " + entry.state;
            }
        } else if (packet instanceof IconPacket) {
            IconPacket icon = (IconPacket) packet;
            text += "; icon of " + icon.identifier.getValue() + ", format " + icon.format + ", "
                    + (icon.data == null ? 0 : icon.data.length) + " bytes";
        } else if (packet instanceof AudioFocusPacket) {
            AudioFocusPacket audio = (AudioFocusPacket) packet;
            text += "; audio focus request " + audio.requestId.getValue() + ", request type " + audio.requestType
                    + ", audio type " + audio.timeout;
        } else if (packet instanceof NavigationPacket) {
            NavigationPacket navigation = (NavigationPacket) packet;
            text += "; navigate to " + (navigation.navigationType == 1
                    ? decimal(navigation.coordinates.latitude) + ", " + decimal(navigation.coordinates.longitude)
                    : navigation.destination.street.getValue() + " " + navigation.destination.houseNumber.getValue()
                    + ", " + navigation.destination.city.getValue())
                    + " \"" + navigation.description.getValue() + "\"";
        } else if (packet instanceof PhoneCallPacket) {
            text += "; dial " + ((PhoneCallPacket) packet).phoneNumber.getValue() + " ("
                    + ((PhoneCallPacket) packet).callerName.getValue() + ")";
        } else if (packet instanceof StatePacket) {
            text += "; state " + ((StatePacket) packet).stateType + " = " + ((StatePacket) packet).value.getValue();
        } else if (packet instanceof VehicleDataFilterPacket) {
            text += "; vehicle data keys " + Arrays.toString(((VehicleDataFilterPacket) packet).keys);
        }
        return text;
    }

    private static String frame(FrameV12x frame) {
        return "frame " + frame.area.width.get() + "x" + frame.area.height.get() + " pixel format " + frame.format.pixelFormat
                + ", compression " + frame.format.compression + ", " + data(frame.data, frame.format.compression);
    }

    private static String data(byte[] data, int compression) {
        int size = data == null ? 0 : data.length;
        if (compression != 2 || size == 0) {
            return size + " bytes";
        }
        try {
            return size + " bytes ZLIB, " + inflate(data).length + " inflated";
        } catch (DataFormatException e) {
            return size + " bytes, not ZLIB data";
        }
    }

    private static double decimal(FixedPointNumber number) {
        return number.mantissa.getValue() * Math.pow(10, number.scale.value);
    }

    private boolean runtime(String... versions) {
        if (!Arrays.asList(versions).contains(major + "." + minor)) {
            print("   (protocol " + major + "." + minor + ".x has no packet for this step)");
            return false;
        }
        return true;
    }

    private static SoftKeyPacket softKey(int eventType, int key) {
        SoftKeyPacket packet = new SoftKeyPacket();
        packet.eventType = eventType;
        packet.keyNumber = key;
        return packet;
    }

    private static ClientStatePacket clientState(int type, int value) {
        ClientStatePacket packet = new ClientStatePacket();
        packet.stateType = type;
        packet.value.setValue(value);
        return packet;
    }

    /** One packet with a finger (ids 1, 2...) at each X Y pair, all in the state: 1 pressed, 2 released. */
    private static MultiTouchPacket touch(int state, int... xy) {
        MultiTouchPacket packet = new MultiTouchPacket();
        packet.touches.points = new TouchPointField[xy.length / 2];
        for (int i = 0; i < packet.touches.points.length; i++) {
            TouchPointField point = new TouchPointField();
            point.id.setValue(i + 1);
            point.x.setValue(xy[2 * i]);
            point.y.setValue(xy[2 * i + 1]);
            point.state = state;
            packet.touches.points[i] = point;
        }
        packet.touches.count.setValue(packet.touches.points.length);
        return packet;
    }

    /** A key event of the rotary knob: key codes 12 ok, 14 back, 20/21 turns, 30-33 pushes. */
    private static ClientCustomDataPacket knob(String key, String action) {
        List<String> keys = Arrays.asList("ok", "back", "cw", "ccw", "up", "down", "left", "right");
        int[] codes = {12, 14, 20, 21, 30, 31, 32, 33};
        List<String> actions = Arrays.asList("press", "release", "longpress", "click");
        ClientCustomDataPacket packet = new ClientCustomDataPacket();
        packet.eventType = 5;
        packet.dataType.value = (short) (actions.indexOf(action) + 1);
        packet.data = new byte[]{(byte) codes[keys.indexOf(key)]};
        packet.dataLength.value = packet.data.length;
        return packet;
    }

    private static void print(String line) {
        System.out.println("[head unit] " + line);
    }
}
