/*
 * Picks the packet class for a 1.2.x packet by its type number and the side that sent it, in the
 * same way as PacketV11x. Static tables filled when the class loads map type numbers to classes,
 * and each read method hands one table to Packet's read with UnknownV12x as the fallback class.
 */
package com.bosch.myspin.keyboardlib;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

/**
 * A packet of the 1.2.x protocol, laid out as described in {@link Packet}. Types: client
 * 1 ProtocolVersion, 11 ClientInit, 17 ClientInitDone; phone 2 ServerProtocolAck, 10 ServerInitAck,
 * 11 ServerInit, 18 ServerInitDone, 28 FrameStream, 30 AppTransitionMessage.
 */
public abstract class PacketV12x extends Packet {

    /**
     * The tables must stay apart because the two sides share numbers: type 11 is
     * ClientInitPacketV12x from a client but ServerInitV12x from the phone. The caller's choice of
     * read or readServerPacket decides which one is meant.
     */
    private static final Map<Integer, Class<? extends PacketV12x>> clientPackets = new HashMap<>();
    private static final Map<Integer, Class<? extends PacketV12x>> serverPackets = new HashMap<>();

    static {
        clientPackets.put(ProtocolVersionPacketV12x.TYPE, ProtocolVersionPacketV12x.class);
        clientPackets.put(ClientInitPacketV12x.TYPE, ClientInitPacketV12x.class);
        clientPackets.put(ClientInitDoneV12x.TYPE, ClientInitDoneV12x.class);

        serverPackets.put(ServerProtocolAckV12x.TYPE, ServerProtocolAckV12x.class);
        serverPackets.put(ServerInitAckV12x.TYPE, ServerInitAckV12x.class);
        serverPackets.put(ServerInitV12x.TYPE, ServerInitV12x.class);
        serverPackets.put(ServerInitDoneV12x.TYPE, ServerInitDoneV12x.class);
        serverPackets.put(FrameStreamPacketV12x.TYPE, FrameStreamPacketV12x.class);
        serverPackets.put(AppTransitionMessageV12x.TYPE, AppTransitionMessageV12x.class);
    }

    protected PacketV12x(int type) {
        super(type);
    }

    /**
     * Reads one 1.2.x packet sent by the client.
     *
     * @return the packet, or null while the buffer does not yet hold all of it
     */
    public static PacketV12x read(byte[] buffer, int offset, int length) throws IOException {
        // A client type missing from the table, such as 10, falls back to UnknownV12x even though
        // the phone table lists it.
        return read(buffer, offset, length, clientPackets, UnknownV12x.class);
    }

    /**
     * Reads one 1.2.x packet sent by the phone, the counterpart of {@link #read(byte[], int, int)}.
     */
    public static PacketV12x readServerPacket(byte[] buffer, int offset, int length) throws IOException {
        // Same lookup against the phone table, so a type 11 from the phone yields ServerInitV12x.
        return read(buffer, offset, length, serverPackets, UnknownV12x.class);
    }

    /**
     * Stands for any packet whose type is unknown to the table used; it is built with type 0.
     */
    static final class UnknownV12x extends PacketV12x {
        UnknownV12x() {
            super(0);
        }
    }
}
