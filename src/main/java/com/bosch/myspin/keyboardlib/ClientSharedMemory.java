/*
 * Maps the frame memory carried by a transaction 4097 reply into a writable buffer. The
 * constructor is private, so fromReply is the only way to get an instance, and it returns null
 * rather than a half-built object. write then copies each frame to offset 0 under the object's
 * lock. map overrides the base class's mapping step to choose read-write access.
 */
package com.bosch.myspin.keyboardlib;

import android.os.Build;
import android.os.Parcel;
import android.system.ErrnoException;

import java.io.IOException;
import java.nio.ByteBuffer;

/**
 * The client app's read-write mapping of the frame memory of the service, received in the reply
 * of transaction 4097 (see {@link AndroidSharedMemory#handleTransaction}). The app writes its
 * encoded frames into it.
 */
public class ClientSharedMemory extends AndroidSharedMemory {
    private static final MySpinLogger.LogCategory logCategory = MySpinLogger.LogCategory.ScreenCapturing;

    private ClientSharedMemory() {
    }

    /**
     * Maps the memory of a transaction 4097 reply. Returns null if the reply holds no memory or
     * the memory cannot be mapped; the memory of services before API 27 (MemoryFile) is not
     * mapped.
     */
    static ClientSharedMemory fromReply(Parcel reply) {
        // readException rethrows an exception written into the reply, so the reads below only run
        // on a successful reply.
        reply.readException();
        int size = reply.readInt();
        // The first int is the size, used only in the log; a 0 in the second int means no memory
        // object follows. android.os.SharedMemory does not exist below API 27.
        if (reply.readInt() == 0 || Build.VERSION.SDK_INT < 27) {
            MySpinLogger.logError(logCategory, "ClientSharedMemory/no mappable memory in reply, size " + size);
            return null;
        }
        ClientSharedMemory sharedMemory = new ClientSharedMemory();
        sharedMemory.memory = android.os.SharedMemory.CREATOR.createFromParcel(reply);
        try {
            sharedMemory.buffer = sharedMemory.map(sharedMemory.memory);
        } catch (ErrnoException e) {
            MySpinLogger.logError(logCategory, "ClientSharedMemory/mapping failed", e);
            // The memory object was already read, so it is released before giving up, since no
            // caller ever receives this instance.
            sharedMemory.release();
            return null;
        }
        return sharedMemory;
    }

    /**
     * Writes the data to the start of the memory.
     *
     * @throws IOException if the memory is released or too small
     */
    public synchronized void write(byte[] data, int length) throws IOException {
        // A null buffer is treated as released memory, and the write is refused.
        if (buffer == null) {
            throw new IOException("Shared memory released");
        }
        // Example: with a 1,048,576-byte mapping, a frame of exactly 1,048,576 bytes fits and
        // 1,048,577 is refused. length must also not exceed data.length, or put throws
        // IndexOutOfBoundsException.
        if (length > buffer.capacity()) {
            throw new IOException("Frame of " + length + " bytes exceeds shared memory of " + buffer.capacity());
        }
        // The duplicate shares the bytes but has its own position, so writing from 0 leaves the
        // shared buffer's position unchanged.
        ByteBuffer view = buffer.duplicate();
        view.position(0);
        view.put(data, 0, length);
    }

    /** The app writes the frames, so it maps the memory read-write. */
    @Override
    ByteBuffer map(android.os.SharedMemory memory) throws ErrnoException {
        return memory.mapReadWrite();
    }
}
