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
public class ClientSharedMemory implements SharedMemory {
    private static final MySpinLogger.LogCategory logCategory = MySpinLogger.LogCategory.ScreenCapturing;

    private android.os.SharedMemory memory;
    private ByteBuffer buffer;

    private ClientSharedMemory() {
    }

    /**
     * Maps the memory of a transaction 4097 reply. Returns null if the reply holds no memory or
     * the memory cannot be mapped; the memory of services before API 27 (MemoryFile) is not
     * mapped.
     */
    static ClientSharedMemory fromReply(Parcel reply) {
        reply.readException();
        int size = reply.readInt();
        if (reply.readInt() == 0 || Build.VERSION.SDK_INT < 27) {
            MySpinLogger.logError(logCategory, "ClientSharedMemory/no mappable memory in reply, size " + size);
            return null;
        }
        ClientSharedMemory sharedMemory = new ClientSharedMemory();
        sharedMemory.memory = android.os.SharedMemory.CREATOR.createFromParcel(reply);
        try {
            sharedMemory.buffer = sharedMemory.memory.mapReadWrite();
        } catch (ErrnoException e) {
            MySpinLogger.logError(logCategory, "ClientSharedMemory/mapping failed", e);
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
        if (buffer == null) {
            throw new IOException("Shared memory released");
        }
        if (length > buffer.capacity()) {
            throw new IOException("Frame of " + length + " bytes exceeds shared memory of " + buffer.capacity());
        }
        ByteBuffer view = buffer.duplicate();
        view.position(0);
        view.put(data, 0, length);
    }

    @Override
    public synchronized boolean isCreated() {
        return buffer != null;
    }

    @Override
    public synchronized void create(int size) throws IOException {
        release();
        try {
            memory = android.os.SharedMemory.create("mySPIN:frames", size);
            buffer = memory.mapReadWrite();
        } catch (ErrnoException e) {
            release();
            throw new IOException("Shared memory of " + size + " bytes not created", e);
        }
    }

    @Override
    public synchronized int getSize() {
        return memory == null ? 0 : memory.getSize();
    }

    @Override
    public FrameSource getMemory() {
        return new FrameSource() {
            @Override
            public int read(byte[] target, int offset, int length) throws IOException {
                synchronized (ClientSharedMemory.this) {
                    if (buffer == null) {
                        throw new IOException("Shared memory released");
                    }
                    int count = Math.min(length, buffer.capacity());
                    ByteBuffer view = buffer.duplicate();
                    view.position(0);
                    view.get(target, offset, count);
                    return count;
                }
            }
        };
    }

    @Override
    public synchronized void handleTransaction(Parcel data, Parcel reply) {
        reply.writeNoException();
        reply.writeInt(getSize());
        if (memory != null) {
            reply.writeInt(1);
            memory.writeToParcel(reply, 0);
        } else {
            reply.writeInt(0);
        }
    }

    @Override
    public synchronized void release() {
        if (buffer != null) {
            android.os.SharedMemory.unmap(buffer);
            buffer = null;
        }
        if (memory != null) {
            memory.close();
            memory = null;
        }
    }
}
