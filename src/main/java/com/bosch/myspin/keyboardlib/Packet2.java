/*
 * Applies Packet's reflective reader and writer to the 2.0.x type numbers. parse and
 * parseServerPacket choose one of two tables and hand it, with Unknown2, to Packet.read; toBytes
 * is serialize itself. Keeping these tables apart from Packet's lets one number mean different
 * classes in each protocol, and within a protocol on each side.
 */
package com.bosch.myspin.keyboardlib;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

/**
 * A packet of the 2.0.x protocol, laid out as described in {@link Packet}. Types: client
 * 1 ClientProtocolVersion, 11 ClientInit, 17 ClientInitDone, 21 PixelFormat, 23 OverrideCompression,
 * 25 UiVisibility, 31 SoftKey, 33 MultiTouch, 35 ClientState, 37 PositionInfo, 51 PhoneCallStatus,
 * 55 TimestampedData, 59 IviResponse, 61 VoiceSupportInfo, 63 VoiceSessionStatus, 65 AudioType,
 * 67 ClientCustomData, 69 ClientSettings, 71 ClientEvent, 73 BluetoothStatus, 129 PingAck,
 * 161 OemData, 162 Request; phone 2 ServerProtocolAcknowledge, 10 ServerInitAcknowledge,
 * 11 ServerInit, 18 ServerInitDone, 22 IgnoredStateA, 24 OverrideCompressionAck, 26 IgnoredStateB,
 * 28 FrameStream, 30 AppTransitionMessage, 32 FocusControlState, 34 State, 40 SystemInfo,
 * 42 VehicleDataFilter, 44 AudioFocus, 46 Navigation, 52 PhoneCall, 64 VoiceControl,
 * 74 WhitelistRequest, 76 Icon, 78 AppLaunch, 128 Ping, 161 OemData, 162 Request.
 */
public abstract class Packet2 extends Packet {

    /**
     * Filled once in the static initializer and then only read; the map's type accepts only
     * Packet2 subclasses.
     */
    private static final Map<Integer, Class<? extends Packet2>> clientPackets = new HashMap<>();
    private static final Map<Integer, Class<? extends Packet2>> serverPackets = new HashMap<>();

    static {
        clientPackets.put(ClientProtocolVersionPacket.TYPE, ClientProtocolVersionPacket.class);
        clientPackets.put(ClientInitPacket.TYPE, ClientInitPacket.class);
        clientPackets.put(ClientInitDonePacket.TYPE, ClientInitDonePacket.class);
        clientPackets.put(PixelFormatPacket.TYPE, PixelFormatPacket.class);
        clientPackets.put(OverrideCompressionPacket.TYPE, OverrideCompressionPacket.class);
        clientPackets.put(UiVisibilityPacket.TYPE, UiVisibilityPacket.class);
        // SoftKey, ClientState, PositionInfo, PhoneCallStatus and PingAck are also in Packet's
        // 1.0.x client table, so both parse methods return the same classes for them.
        clientPackets.put(SoftKeyPacket.TYPE, SoftKeyPacket.class);
        clientPackets.put(MultiTouchPacket.TYPE, MultiTouchPacket.class);
        clientPackets.put(ClientStatePacket.TYPE, ClientStatePacket.class);
        clientPackets.put(PositionInfoPacket.TYPE, PositionInfoPacket.class);
        clientPackets.put(PhoneCallStatusPacket.TYPE, PhoneCallStatusPacket.class);
        clientPackets.put(TimestampedDataPacket.TYPE, TimestampedDataPacket.class);
        clientPackets.put(IviResponsePacket.TYPE, IviResponsePacket.class);
        clientPackets.put(VoiceSupportInfoPacket.TYPE, VoiceSupportInfoPacket.class);
        clientPackets.put(VoiceSessionStatusPacket.TYPE, VoiceSessionStatusPacket.class);
        clientPackets.put(AudioTypePacket.TYPE, AudioTypePacket.class);
        clientPackets.put(ClientCustomDataPacket.TYPE, ClientCustomDataPacket.class);
        clientPackets.put(ClientSettingsPacket.TYPE, ClientSettingsPacket.class);
        clientPackets.put(ClientEventPacket.TYPE, ClientEventPacket.class);
        clientPackets.put(BluetoothStatusPacket.TYPE, BluetoothStatusPacket.class);
        clientPackets.put(PingAckPacket.TYPE, PingAckPacket.class);
        // Types 161 and 162 are in both tables, so these classes parse from either side.
        clientPackets.put(OemDataPacket.TYPE, OemDataPacket.class);
        clientPackets.put(RequestPacket.TYPE, RequestPacket.class);

        // Type 11 is ServerInit here but ClientInit in the client table; only the caller's choice
        // of parse method decides which.
        serverPackets.put(ServerProtocolAcknowledgePacket.TYPE, ServerProtocolAcknowledgePacket.class);
        serverPackets.put(ServerInitAcknowledgePacket.TYPE, ServerInitAcknowledgePacket.class);
        serverPackets.put(ServerInitPacket.TYPE, ServerInitPacket.class);
        serverPackets.put(ServerInitDonePacket.TYPE, ServerInitDonePacket.class);
        serverPackets.put(IgnoredStateAPacket.TYPE, IgnoredStateAPacket.class);
        serverPackets.put(OverrideCompressionAckPacket.TYPE, OverrideCompressionAckPacket.class);
        serverPackets.put(IgnoredStateBPacket.TYPE, IgnoredStateBPacket.class);
        serverPackets.put(FrameStreamPacketV20x.TYPE, FrameStreamPacketV20x.class);
        serverPackets.put(AppTransitionMessageV20x.TYPE, AppTransitionMessageV20x.class);
        serverPackets.put(FocusControlStatePacket.TYPE, FocusControlStatePacket.class);
        serverPackets.put(StatePacket.TYPE, StatePacket.class);
        serverPackets.put(SystemInfoPacket.TYPE, SystemInfoPacket.class);
        serverPackets.put(VehicleDataFilterPacket.TYPE, VehicleDataFilterPacket.class);
        serverPackets.put(AudioFocusPacket.TYPE, AudioFocusPacket.class);
        serverPackets.put(NavigationPacket.TYPE, NavigationPacket.class);
        // PhoneCall, VoiceControl and Ping share their classes with Packet's 1.0.x phone table.
        serverPackets.put(PhoneCallPacket.TYPE, PhoneCallPacket.class);
        serverPackets.put(VoiceControlPacket.TYPE, VoiceControlPacket.class);
        serverPackets.put(WhitelistRequestPacket.TYPE, WhitelistRequestPacket.class);
        serverPackets.put(IconPacket.TYPE, IconPacket.class);
        serverPackets.put(AppLaunchPacket.TYPE, AppLaunchPacket.class);
        serverPackets.put(PingPacket.TYPE, PingPacket.class);
        serverPackets.put(OemDataPacket.TYPE, OemDataPacket.class);
        serverPackets.put(RequestPacket.TYPE, RequestPacket.class);
    }

    /**
     * Passes the type to Packet, which keeps it in the private header.
     */
    protected Packet2(int type) {
        super(type);
    }

    /**
     * @return the packet's size in bytes, header included, as last parsed or serialized
     */
    public int getSize() {
        // Same value as getLength, header plus payload: 6 plus 10 gives 16 after serializing a
        // 10-byte payload.
        return getLength();
    }

    /**
     * Reads one 2.0.x packet sent by the client.
     *
     * @return the packet, or null while the buffer does not yet hold all of it
     */
    public static Packet2 parse(byte[] buffer, int offset, int length) throws IOException {
        // Returns a Packet2, so unknown types come back as Unknown2 rather than as Packet's
        // Unknown.
        return read(buffer, offset, length, clientPackets, Unknown2.class);
    }

    /**
     * Reads one 2.0.x packet sent by the phone, the counterpart of {@link #parse}.
     */
    public static Packet2 parseServerPacket(byte[] buffer, int offset, int length) throws IOException {
        // As with parse, null means wait for more bytes, and a negative payload length throws
        // IOException.
        return read(buffer, offset, length, serverPackets, Unknown2.class);
    }

    /**
     * Lays the packet out as header and payload and updates its size.
     */
    public static byte[] toBytes(Packet2 packet) throws IOException {
        // There is no 2.0.x-specific encoding: the bytes and the header update come from
        // Packet.serialize.
        return serialize(packet);
    }

    /**
     * Its type starts at 0 and read replaces it with the received type; it has no fields, so
     * nothing is written after the header.
     */
    static final class Unknown2 extends Packet2 {
        Unknown2() {
            super(0);
        }
    }
}
