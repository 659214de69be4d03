/*
 * Serializes and parses packets by reflection instead of per-class code. parse and
 * parseServerPacket pick a type table and call read, which decodes the header, creates the class
 * through newInstance and fills it with readFields; serialize goes the other way through
 * writeFields. Both recurse through readValue or writeValue and take their field order from
 * layout, whose results are cached in one map shared by all threads and subclasses. A caller feeds
 * read the bytes received so far and retries when more arrive while it returns null; the returned
 * packet's getLength is the number of bytes it used.
 */
package com.bosch.myspin.keyboardlib;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.lang.reflect.Array;
import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * A packet of the 1.0.x protocol, and the byte layout shared by the packets of every protocol
 * version ({@link PacketV11x}, {@link PacketV12x} and {@link Packet2} extend this class).
 * <p>
 * Layout, all numbers big-endian:
 * <ul>
 * <li>header, {@link #HEADER_SIZE} bytes: the packet type as unsigned 16 bit, then the payload
 * length in bytes as 32 bit;</li>
 * <li>payload: the packet's non-static, non-private fields (its own and inherited) in
 * alphabetical order of their names. An int takes 4 bytes, a short 2, a long 8, a byte or boolean
 * 1; a byte[] or int[] is a 32-bit element count followed by the elements; an array of objects is
 * a 32-bit count followed by each element; a {@link PacketField} such as {@link IntField} or
 * {@link StringField} writes itself; any other object is laid out field by field in the same way.
 * A null array is written as an empty one and a null object as a new one.</li>
 * </ul>
 * The client (head unit) and the phone number their packets separately: {@link #parse} reads what
 * the client sends, {@link #parseServerPacket} what the phone sends. Types of the 1.0.x protocol:
 * client 1 HandshakeRequest, 11 HandshakeResponse, 21 FocusGain, 23 FocusLoss, 25 TouchState,
 * 31 SoftKey, 33 KeyLayout, 35 ClientState, 37 PositionInfo, 39 BlockMode, 43 CustomMessage,
 * 51 PhoneCallStatus, 61 VoiceSupport, 63 VoiceSession, 129 PingAck; phone 2 InitComplete,
 * 12 Config, 14 Capabilities, 16 UtcTime, 18 Capability, 22 FocusGrant, 24 FocusRevoke,
 * 26 FrameUpdate, 44 BluetoothInfo, 52 PhoneCall, 54 PhoneCallState, 64 VoiceControl, 128 Ping.
 * Each packet class holds its type in a TYPE constant.
 */
public abstract class Packet {

    /** Size of the header: type (2 bytes) and payload length (4 bytes). */
    public static final int HEADER_SIZE = 6;

    /**
     * Type and payload length of a packet.
     */
    public static class Header {
        /**
         * An unsigned 16-bit value from the first two header bytes, so 0 to 65535.
         */
        public int type;
        /**
         * Counts payload bytes only, header excluded; it is zero until the packet is read or
         * serialized.
         */
        public int length;
    }

    /**
     * Both tables are filled only in the static initializer below, and afterwards parse and
     * parseServerPacket only read them.
     */
    private static final Map<Integer, Class<? extends Packet>> clientPackets = new HashMap<>();
    private static final Map<Integer, Class<? extends Packet>> serverPackets = new HashMap<>();
    /**
     * Holds the field list per class, built on first use by layout; it is concurrent so threads
     * that parse or serialize at the same time can share it.
     */
    private static final Map<Class<?>, List<Field>> layouts = new ConcurrentHashMap<>();

    static {
        // The map's type accepts only Packet subclasses; several of these classes also sit in the
        // 2.0.x tables, so they extend Packet2.
        clientPackets.put(HandshakeRequestPacket.TYPE, HandshakeRequestPacket.class);
        clientPackets.put(HandshakeResponsePacket.TYPE, HandshakeResponsePacket.class);
        clientPackets.put(FocusGainPacket.TYPE, FocusGainPacket.class);
        clientPackets.put(FocusLossPacket.TYPE, FocusLossPacket.class);
        clientPackets.put(TouchStatePacket.TYPE, TouchStatePacket.class);
        clientPackets.put(SoftKeyPacket.TYPE, SoftKeyPacket.class);
        clientPackets.put(KeyLayoutPacket.TYPE, KeyLayoutPacket.class);
        clientPackets.put(ClientStatePacket.TYPE, ClientStatePacket.class);
        clientPackets.put(PositionInfoPacket.TYPE, PositionInfoPacket.class);
        clientPackets.put(BlockModePacket.TYPE, BlockModePacket.class);
        clientPackets.put(CustomMessagePacket.TYPE, CustomMessagePacket.class);
        clientPackets.put(PhoneCallStatusPacket.TYPE, PhoneCallStatusPacket.class);
        clientPackets.put(VoiceSupportPacket.TYPE, VoiceSupportPacket.class);
        clientPackets.put(VoiceSessionPacket.TYPE, VoiceSessionPacket.class);
        clientPackets.put(PingAckPacket.TYPE, PingAckPacket.class);

        // A duplicate TYPE in one table would silently replace the earlier class, since
        // HashMap.put overwrites.
        serverPackets.put(InitCompletePacket.TYPE, InitCompletePacket.class);
        serverPackets.put(ConfigPacket.TYPE, ConfigPacket.class);
        serverPackets.put(CapabilitiesPacket.TYPE, CapabilitiesPacket.class);
        serverPackets.put(UtcTimePacket.TYPE, UtcTimePacket.class);
        serverPackets.put(CapabilityPacket.TYPE, CapabilityPacket.class);
        serverPackets.put(FocusGrantPacket.TYPE, FocusGrantPacket.class);
        serverPackets.put(FocusRevokePacket.TYPE, FocusRevokePacket.class);
        serverPackets.put(FrameUpdatePacket.TYPE, FrameUpdatePacket.class);
        serverPackets.put(BluetoothInfoPacket.TYPE, BluetoothInfoPacket.class);
        serverPackets.put(PhoneCallPacket.TYPE, PhoneCallPacket.class);
        serverPackets.put(PhoneCallStatePacket.TYPE, PhoneCallStatePacket.class);
        serverPackets.put(VoiceControlPacket.TYPE, VoiceControlPacket.class);
        serverPackets.put(PingPacket.TYPE, PingPacket.class);
    }

    /**
     * Private, so layout leaves it out of the payload; type and length travel only in the 6-byte
     * header.
     */
    private final Header header = new Header();

    /**
     * Only the type is set here; the length stays 0 until serialize or read fills it.
     */
    protected Packet(int type) {
        header.type = type;
    }

    public Header getHeader() {
        return header;
    }

    /**
     * @return the packet's size in bytes, header included, as last parsed or serialized
     */
    public int getLength() {
        // A new packet reports 6 before it is serialized, since header.length starts at 0.
        return HEADER_SIZE + header.length;
    }

    /**
     * Reads one 1.0.x packet sent by the client.
     *
     * @return the packet, or null while the buffer does not yet hold all of it
     */
    public static Packet parse(byte[] buffer, int offset, int length) throws IOException {
        return read(buffer, offset, length, clientPackets, Unknown.class);
    }

    /**
     * Reads one 1.0.x packet sent by the phone, the counterpart of {@link #parse}.
     */
    public static Packet parseServerPacket(byte[] buffer, int offset, int length) throws IOException {
        return read(buffer, offset, length, serverPackets, Unknown.class);
    }

    /**
     * Lays the packet out as header and payload and updates its header length.
     */
    public static byte[] serialize(Packet packet) throws IOException {
        // Six zero bytes reserve room for the header, because the payload length is known only
        // after the fields are written.
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataWriter writer = new DataWriter(bytes);
        writer.writeInt(0);
        writer.writeShort(0);
        writeFields(packet, writer);
        writer.flush();
        byte[] result = bytes.toByteArray();
        // Example: type 46 with a 10-byte payload gives header bytes 0, 46, 0, 0, 0, 10; a type
        // above 65535 loses its high bits in the two type bytes.
        int payload = result.length - HEADER_SIZE;
        packet.header.length = payload;
        result[0] = (byte) (packet.header.type >> 8);
        result[1] = (byte) packet.header.type;
        result[2] = (byte) (payload >> 24);
        result[3] = (byte) (payload >> 16);
        result[4] = (byte) (payload >> 8);
        result[5] = (byte) payload;
        return result;
    }

    /**
     * Reads one packet whose class is looked up by type in the given table; a type missing from
     * the table gives an instance of the unknown class with the payload skipped.
     */
    static <T extends Packet> T read(byte[] buffer, int offset, int length,
                                     Map<Integer, Class<? extends T>> types,
                                     Class<? extends T> unknown) throws IOException {
        // Too few bytes for a header yet: null tells the caller to wait for more, and is not an
        // error.
        if (length < HEADER_SIZE) {
            return null;
        }
        // Masking with 0xff undoes byte sign extension, so bytes 0x01 0x2C read as 300, not as a
        // negative value.
        int type = ((buffer[offset] & 0xff) << 8) | (buffer[offset + 1] & 0xff);
        int payload = ((buffer[offset + 2] & 0xff) << 24) | ((buffer[offset + 3] & 0xff) << 16)
                | ((buffer[offset + 4] & 0xff) << 8) | (buffer[offset + 5] & 0xff);
        // A set top bit makes the signed int negative, e.g. a first length byte of 0x80; that case
        // is rejected instead of waited for.
        if (payload < 0) {
            throw new IOException("Invalid payload length " + payload + " of packet type " + type);
        }
        // The header is complete but the payload is partial, e.g. 10 of 20 bytes after the header:
        // null again.
        if (length - HEADER_SIZE < payload) {
            return null;
        }
        Class<? extends T> packetClass = types.get(type);
        // An unknown type still yields an object, so the caller can skip it by its length.
        Class<? extends T> created = packetClass != null ? packetClass : unknown;
        T packet = newInstance(created);
        Header header = ((Packet) packet).header;
        // Overwrites the constructor's type, so an Unknown carries the type actually received.
        header.type = type;
        header.length = payload;
        if (packetClass != null) {
            // The stream covers exactly the payload bytes, so reading never runs into the next
            // packet; bytes a class doesn't consume are left unread without error.
            try (DataReader reader = new DataReader(new ByteArrayInputStream(buffer, offset + HEADER_SIZE, payload))) {
                readFields(packet, reader);
            }
        }
        return packet;
    }

    private static void writeFields(Object object, DataWriter writer) throws IOException {
        try {
            for (Field field : layout(object.getClass())) {
                writeValue(field.getType(), field.get(object), writer);
            }
        } catch (IllegalAccessException e) {
            throw new IOException(e);
        }
    }

    /**
     * Primitive field values arrive boxed from Field.get, hence the casts; byte[] and int[] get a
     * count prefix, and other arrays recurse per element with the component type.
     */
    private static void writeValue(Class<?> type, Object value, DataWriter writer) throws IOException {
        if (type == int.class) {
            writer.writeInt((Integer) value);
        } else if (type == short.class) {
            writer.writeShort((Short) value);
        } else if (type == long.class) {
            writer.writeLong((Long) value);
        } else if (type == byte.class) {
            writer.writeByte((Byte) value);
        } else if (type == boolean.class) {
            writer.writeBoolean((Boolean) value);
        } else if (type == byte[].class) {
            // Null and empty arrays produce the same bytes, a zero count, so null does not survive
            // a round trip.
            byte[] bytes = value != null ? (byte[]) value : new byte[0];
            writer.writeInt(bytes.length);
            writer.write(bytes);
        } else if (type == int[].class) {
            int[] values = value != null ? (int[]) value : new int[0];
            writer.writeInt(values.length);
            for (int v : values) {
                writer.writeInt(v);
            }
        } else if (type.isArray()) {
            Object[] values = value != null ? (Object[]) value : new Object[0];
            writer.writeInt(values.length);
            for (Object v : values) {
                writeValue(type.getComponentType(), v, writer);
            }
        } else {
            // A null nested object is written with a fresh instance's defaults; the type must have
            // a no-argument constructor or this throws IOException.
            Object object = value != null ? value : newInstance(type);
            if (object instanceof PacketField) {
                ((PacketField) object).write(writer);
            } else {
                writeFields(object, writer);
            }
        }
    }

    /**
     * Mirrors writeFields with the same layout in the same order, so a class reads exactly what it
     * wrote.
     */
    private static void readFields(Object object, DataReader reader) throws IOException {
        try {
            for (Field field : layout(object.getClass())) {
                // The current value is passed in so that field initializers like new StringField()
                // are filled in place; set then stores that object or the new primitive or array.
                field.set(object, readValue(field.getType(), field.get(object), reader));
            }
        } catch (IllegalAccessException e) {
            throw new IOException(e);
        }
    }

    private static Object readValue(Class<?> type, Object current, DataReader reader) throws IOException {
        if (type == int.class) {
            return reader.readInt();
        } else if (type == short.class) {
            return reader.readShort();
        } else if (type == long.class) {
            return reader.readLong();
        } else if (type == byte.class) {
            return reader.readByte();
        } else if (type == boolean.class) {
            return reader.readBoolean();
        } else if (type == byte[].class) {
            byte[] bytes = new byte[readCount(reader)];
            reader.readFully(bytes);
            return bytes;
        } else if (type == int[].class) {
            int[] values = new int[readCount(reader)];
            for (int i = 0; i < values.length; i++) {
                values[i] = reader.readInt();
            }
            return values;
        } else if (type.isArray()) {
            int count = readCount(reader);
            // Array.newInstance builds an array of the real component type, so the result can be
            // assigned to the typed field.
            Object values = Array.newInstance(type.getComponentType(), count);
            for (int i = 0; i < count; i++) {
                // Elements start as null, so each one gets a new instance or a nested array.
                Array.set(values, i, readValue(type.getComponentType(), null, reader));
            }
            return values;
        } else {
            Object object = current != null ? current : newInstance(type);
            if (object instanceof PacketField) {
                ((PacketField) object).read(reader);
            } else {
                readFields(object, reader);
            }
            return object;
        }
    }

    /**
     * An element count can't exceed the bytes left, so a corrupt count fails here instead of
     * allocating a huge array.
     */
    private static int readCount(DataReader reader) throws IOException {
        int count = reader.readInt();
        // Example: with 8 bytes left, a count of -1 or 9 throws, while 0 to 8 pass.
        if (count < 0 || count > reader.available()) {
            throw new IOException("Invalid element count " + count);
        }
        return count;
    }

    private static List<Field> layout(Class<?> type) {
        // Two threads may build the list for one class at the same moment; both produce the same
        // order, so the later put only replaces an equal list.
        List<Field> fields = layouts.get(type);
        if (fields == null) {
            fields = new ArrayList<>();
            // Walks up to but not into Object, so the inherited fields of every superclass join
            // the layout.
            for (Class<?> c = type; c != null && c != Object.class; c = c.getSuperclass()) {
                for (Field field : c.getDeclaredFields()) {
                    int modifiers = field.getModifiers();
                    // Statics such as TYPE and the type tables, private fields such as header, and
                    // synthetic fields are left out of the payload.
                    if (!Modifier.isStatic(modifiers) && !Modifier.isPrivate(modifiers) && !field.isSynthetic()) {
                        // Lets Field.get and set reach protected and package-private fields from
                        // here, and set final ones.
                        field.setAccessible(true);
                        fields.add(field);
                    }
                }
            }
            // getDeclaredFields has no fixed order, so sorting by name alone fixes the wire order;
            // renaming a field therefore moves it within the payload.
            Collections.sort(fields, new Comparator<Field>() {
                @Override
                public int compare(Field a, Field b) {
                    return a.getName().compareTo(b.getName());
                }
            });
            layouts.put(type, fields);
        }
        return fields;
    }

    /**
     * Works for package-private or private no-argument constructors such as Unknown's; a class
     * without one fails with IOException.
     */
    private static <T> T newInstance(Class<T> type) throws IOException {
        try {
            Constructor<T> constructor = type.getDeclaredConstructor();
            constructor.setAccessible(true);
            return constructor.newInstance();
        } catch (ReflectiveOperationException e) {
            throw new IOException("Can't create " + type.getName(), e);
        }
    }

    /**
     * A packet of a type this side does not know; its payload is skipped.
     */
    static final class Unknown extends Packet {
        Unknown() {
            super(0);
        }
    }
}
