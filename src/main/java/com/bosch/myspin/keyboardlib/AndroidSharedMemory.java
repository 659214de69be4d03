/*
 * Backs frame sharing with an android.os.SharedMemory region and a read-only mapping of it. All
 * state changes happen under this instance's lock, so create, release, size queries, frame reads
 * and binder replies do not interleave. handleTransaction hands the region itself to the caller
 * through a parcel, and getMemory reads frames out of the mapping.
 */
package com.bosch.myspin.keyboardlib;

import android.os.Parcel;
import android.system.ErrnoException;

import java.io.IOException;
import java.nio.ByteBuffer;

/**
 * {@link SharedMemory} on android.os.SharedMemory (API 27 and later).
 */
public class AndroidSharedMemory implements SharedMemory {
    private static final MySpinLogger.LogCategory logCategory = MySpinLogger.LogCategory.ScreenCapturing;

    /**
     * Either both fields are set after a successful create, or both are null.
     */
    android.os.SharedMemory memory;
    ByteBuffer buffer;

    @Override
    public synchronized boolean isCreated() {
        return memory != null;
    }

    @Override
    public synchronized void create(int size) throws IOException {
        // Any earlier region is unmapped and closed first, so repeated calls never leak a region.
        release();
        try {
            memory = android.os.SharedMemory.create("mySPIN:frames", size);
            buffer = map(memory);
        } catch (ErrnoException e) {
            // If the region was created but mapping failed, this closes it again, and isCreated
            // then reports false.
            release();
            throw new IOException("Shared memory of " + size + " bytes not created", e);
        }
        MySpinLogger.logDebug(logCategory, "AndroidSharedMemory/create " + size);
    }

    /** Maps the memory for this side: the service only reads the frames. */
    ByteBuffer map(android.os.SharedMemory memory) throws ErrnoException {
        return memory.mapReadOnly();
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
                synchronized (AndroidSharedMemory.this) {
                    if (buffer == null) {
                        throw new IOException("Shared memory released");
                    }
                    // Copies at most the mapped size. For example, with a length of 100 and a
                    // capacity of 64, it copies 64 bytes. offset plus that count must fit in
                    // target, or get throws IndexOutOfBoundsException.
                    int count = Math.min(length, buffer.capacity());
                    // A duplicate keeps the shared buffer's position untouched, so concurrent
                    // readers always start at byte 0.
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
        // The mapping is removed before the region is closed; both steps are skipped when already
        // released.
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
