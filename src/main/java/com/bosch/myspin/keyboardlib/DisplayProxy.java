/*
 * Wraps the service binder for two calls: sendFrame reports a frame already placed in shared
 * memory, and getSharedMemory fetches that memory through a raw binder transaction. Failures are
 * logged and swallowed, so callers see either no effect or a null memory.
 */
package com.bosch.myspin.keyboardlib;

import android.os.Parcel;
import android.os.RemoteException;

/**
 * The client app's link to the display of the head unit: hands captured frames to the
 * MySpinService and obtains the service's frame memory.
 */
public class DisplayProxy {
    private static final MySpinLogger.LogCategory logCategory = MySpinLogger.LogCategory.ScreenCapturing;
    /**
     * Binder transaction of the service that hands out the frame memory.
     */
    private static final int SHARED_MEMORY_TRANSACTION = 4097;

    private final MySpinServiceInterface service;

    public DisplayProxy(MySpinServiceInterface service) {
        this.service = service;
    }

    /**
     * Tells the service that a frame of the given size was written into the shared memory.
     */
    public void sendFrame(int size, int userId, int compressionMode) {
        try {
            // Only the size, user and compression travel here; the frame bytes are expected to be
            // in the memory obtained from getSharedMemory.
            service.onFrameAvailable(size, userId, compressionMode);
        } catch (RemoteException e) {
            MySpinLogger.logError(logCategory, "DisplayProxy/sendFrame failed", e);
        }
    }

    /**
     * Requests the frame memory of the service; null if it cannot be obtained.
     */
    public SharedMemory getSharedMemory() {
        Parcel data = Parcel.obtain();
        Parcel reply = Parcel.obtain();
        try {
            // transact returns false when the service does not handle the code, and that case is
            // treated the same as no memory.
            if (!service.asBinder().transact(SHARED_MEMORY_TRANSACTION, data, reply, 0)) {
                return null;
            }
            return ClientSharedMemory.fromReply(reply);
        } catch (RemoteException | RuntimeException e) {
            MySpinLogger.logError(logCategory, "DisplayProxy/getSharedMemory failed", e);
            return null;
        } finally {
            data.recycle();
            reply.recycle();
        }
    }
}
