/*
 * Picks the packet class for a 1.1.x packet by its type number and the side that sent it. Two
 * static tables, filled once when the class loads, map type numbers to classes. Both read methods
 * hand the matching table to Packet's read, with UnknownV11x as the fallback class.
 */
package com.bosch.myspin.keyboardlib;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

/**
 * A packet of the 1.1.x protocol, laid out as described in {@link Packet}. Types: client
 * 1 ConnectionData, 11 ClientInit; phone 2 ServerProtocolAck, 12 ServerInit, 28 Frame (the frames
 * of {@link FrameSenderBase}), 30 Transition.
 */
public abstract class PacketV11x extends Packet {

    /**
     * Types of the packets a client sends, each mapped to its class; read passes this table on, so
     * an unlisted type never picks a phone packet class.
     */
    private static final Map<Integer, Class<? extends PacketV11x>> clientPackets = new HashMap<>();
    /**
     * Types of the packets the phone sends; only readServerPacket looks here.
     */
    private static final Map<Integer, Class<? extends PacketV11x>> serverPackets = new HashMap<>();

    static {
        clientPackets.put(ConnectionData.TYPE, ConnectionData.class);
        clientPackets.put(PacketClientInit.TYPE, PacketClientInit.class);

        serverPackets.put(ServerProtocolAckV11x.TYPE, ServerProtocolAckV11x.class);
        serverPackets.put(ServerInitV11x.TYPE, ServerInitV11x.class);
        serverPackets.put(FrameSenderBase.TYPE, FrameSenderBase.class);
        serverPackets.put(TransitionPacket.TYPE, TransitionPacket.class);
    }

    protected PacketV11x(int type) {
        super(type);
    }

    /**
     * Reads one 1.1.x packet sent by the client.
     *
     * @return the packet, or null while the buffer does not yet hold all of it
     */
    public static PacketV11x read(byte[] buffer, int offset, int length) throws IOException {
        // A client type missing from the table falls back to UnknownV11x rather than to a phone
        // packet.
        return read(buffer, offset, length, clientPackets, UnknownV11x.class);
    }

    /**
     * Reads one 1.1.x packet sent by the phone, the counterpart of {@link #read(byte[], int, int)}.
     */
    public static PacketV11x readServerPacket(byte[] buffer, int offset, int length) throws IOException {
        return read(buffer, offset, length, serverPackets, UnknownV11x.class);
    }

    /**
     * Stands for any packet whose type has no entry in the table; it is built with type 0, not the
     * type that was received.
     */
    static final class UnknownV11x extends PacketV11x {
        UnknownV11x() {
            super(0);
        }
    }
}
