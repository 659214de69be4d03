/*
 * Joins incoming chunks into one growing buffer, then lets the registered reader parse as many
 * packets as it can. Bytes of an unfinished packet are moved to the front and kept for the next
 * chunk. Readers and timeout detectors can be swapped while data arrives, because both fields are
 * volatile and read again when used. Receiving is serialised on this object, while writes are
 * serialised on the output stream, so the two do not block each other.
 */
package com.bosch.myspin.keyboardlib;

import java.io.IOException;
import java.io.OutputStream;

/**
 * The byte stream to one client, shared by the handshake stack and the stack that follows it.
 * Received bytes are buffered and handed to the current {@link PacketReader} until it consumes no
 * more; every received chunk counts as activity for the attached {@link TimeoutDetector}. Packets
 * go out through {@link #write}.
 */
public class StackConnection implements ProtocolSettings.Receiver {
    private static final MySpinLogger.LogCategory log = MySpinLogger.LogCategory.MySpinProtocol;

    private final OutputStream output;
    /**
     * Volatile because attach and registerReader may run on another thread than the one delivering
     * data.
     */
    private volatile PacketReader reader;
    private volatile TimeoutDetector timeoutDetector;
    /**
     * Grows on demand and never shrinks.
     */
    private byte[] buffer = new byte[4096];
    /**
     * Number of unparsed bytes at the start of buffer.
     */
    private int buffered;

    /**
     * @param output where the packets for the client are written
     */
    public StackConnection(OutputStream output) {
        this.output = output;
    }

    /**
     * Sets the reader and the detector that received bytes keep alive.
     */
    void attach(PacketReader reader, TimeoutDetector timeoutDetector) {
        // Both are set together, so the reader and the detector it keeps alive change as a pair.
        this.reader = reader;
        this.timeoutDetector = timeoutDetector;
    }

    /**
     * Hands the stream to the reader of a protocol stack; bytes already buffered go to it next.
     *
     * @param readTimeout milliseconds after which a silent client counts as lost, 0 for none; the
     *                    stack's own detector is attached when its timeout starts
     */
    void registerReader(PacketReader reader, int readTimeout) {
        MySpinLogger.logDebug(log, "StackConnection/registerReader " + reader + ", readTimeout " + readTimeout);
        // Only the reader changes; readTimeout is logged only, and the current detector stays
        // until attach replaces it.
        this.reader = reader;
    }

    @Override
    public synchronized void onDataReceived(byte[] data, int length) {
        TimeoutDetector detector = timeoutDetector;
        if (detector != null) {
            // The detector is touched before parsing, so even a chunk holding only part of a
            // packet counts as activity.
            detector.touch();
        }
        if (buffered + length > buffer.length) {
            // Example: with 4096 bytes of capacity, 4000 buffered and 200 arriving, the buffer
            // grows to 8192; with 100 buffered and 10000 arriving it grows to exactly 10100.
            byte[] larger = new byte[Math.max(buffer.length * 2, buffered + length)];
            System.arraycopy(buffer, 0, larger, 0, buffered);
            buffer = larger;
        }
        System.arraycopy(data, 0, buffer, buffered, length);
        buffered += length;

        int offset = 0;
        try {
            int consumed;
            // The reader is read again for every packet, so a reader registered while a packet is
            // handled gets the packets after it.
            while (offset < buffered && reader != null
                    && (consumed = reader.parse(buffer, offset, buffered - offset)) > 0) {
                offset += consumed;
            }
        } catch (Exception e) {
            // The packet boundaries are lost, so the buffered bytes are dropped.
            MySpinLogger.logError(log, "StackConnection/Can't read packet, dropping " + (buffered - offset) + " bytes", e);
            offset = buffered;
        }
        // Moves the unparsed tail to the front. Example: 100 buffered and 60 consumed leave 40
        // bytes at offset 0.
        System.arraycopy(buffer, offset, buffer, 0, buffered - offset);
        buffered -= offset;
    }

    /**
     * Writes bytes to the client; writes from several threads do not interleave.
     */
    public void write(byte[] data, int offset, int length) throws IOException {
        // Locks the stream, not this object, so a write is not held up by parsing in
        // onDataReceived.
        synchronized (output) {
            output.write(data, offset, length);
            // Flushed on every call, so each packet leaves at once instead of waiting in a stream
            // buffer.
            output.flush();
        }
    }
}
