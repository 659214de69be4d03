/*
 * Keeps one MemoryFile of frame data and lets another process reach it. create replaces any
 * earlier file. getMemory hands out a reader that checks for the file on every read.
 * handleTransaction writes the size and a duplicated descriptor into a Binder reply. All access
 * goes through this object's monitor, so release cannot close the file in the middle of a read or
 * a reply.
 */
package com.bosch.myspin.keyboardlib;

import android.os.MemoryFile;
import android.os.Parcel;
import android.os.ParcelFileDescriptor;
import android.os.Parcelable;

import java.io.FileDescriptor;
import java.io.IOException;
import java.lang.reflect.Method;

/**
 * {@link SharedMemory} on a MemoryFile (up to API 26).
 */
public class MemoryFileSharedMemory implements SharedMemory {
    private static final MySpinLogger.LogCategory logCategory = MySpinLogger.LogCategory.ScreenCapturing;

    /**
     * Null before create and after release; every method treats null as no memory.
     */
    private MemoryFile memoryFile;

    @Override
    public synchronized boolean isCreated() {
        return memoryFile != null;
    }

    @Override
    public synchronized void create(int size) throws IOException {
        // Closes the previous file first, so repeated create calls never keep two files open.
        release();
        memoryFile = new MemoryFile("mySPIN:frames", size);
        MySpinLogger.logDebug(logCategory, "MemoryFileSharedMemory/create " + size);
    }

    @Override
    public synchronized int getSize() {
        // Returns 0 when there is no memory, so callers need not check isCreated first.
        return memoryFile == null ? 0 : memoryFile.length();
    }

    @Override
    public FrameSource getMemory() {
        return new FrameSource() {
            @Override
            public int read(byte[] buffer, int offset, int length) throws IOException {
                // Locks the outer object, the same monitor release uses, so the file cannot be
                // closed during the read.
                synchronized (MemoryFileSharedMemory.this) {
                    if (memoryFile == null) {
                        throw new IOException("Shared memory released");
                    }
                    // The length is capped at the file's size; for example, a request of 10000
                    // bytes on a 4096-byte file reads 4096.
                    return memoryFile.readBytes(buffer, 0, offset, Math.min(length, memoryFile.length()));
                }
            }
        };
    }

    @Override
    public synchronized void handleTransaction(Parcel data, Parcel reply) {
        // Reply layout: the no-exception header, the size, then either 1 followed by the
        // descriptor, or 0 alone. The reading side must follow this order.
        reply.writeNoException();
        reply.writeInt(getSize());
        ParcelFileDescriptor descriptor = null;
        if (memoryFile != null) {
            try {
                // MemoryFile exposes its descriptor only through the hidden getFileDescriptor().
                Method getFileDescriptor = MemoryFile.class.getDeclaredMethod("getFileDescriptor");
                // dup gives the reply its own descriptor. Writing with
                // PARCELABLE_WRITE_RETURN_VALUE then closes only that copy, not the file's own
                // descriptor.
                descriptor = ParcelFileDescriptor.dup((FileDescriptor) getFileDescriptor.invoke(memoryFile));
            } catch (Exception e) {
                // Any failure of the reflective lookup or of dup ends in the 0 marker below.
                MySpinLogger.logError(logCategory, "MemoryFileSharedMemory/handleTransaction no descriptor", e);
            }
        }
        if (descriptor != null) {
            reply.writeInt(1);
            descriptor.writeToParcel(reply, Parcelable.PARCELABLE_WRITE_RETURN_VALUE);
        } else {
            reply.writeInt(0);
        }
    }

    @Override
    public synchronized void release() {
        // A second call, or a call before create, does nothing.
        if (memoryFile != null) {
            memoryFile.close();
            memoryFile = null;
        }
    }
}
