/*
 * Declares the life of the frame memory shared with the client app. The memory is created with a
 * size, handed to the app in the reply of transaction 4097, read back as a frame source and
 * finally released.
 */
package com.bosch.myspin.keyboardlib;

import android.os.Parcel;

import java.io.IOException;

/**
 * Memory shared between the service and the foreground client app, into which the app writes
 * its encoded frames. The app gets the memory through the binder transaction 4097.
 */
public interface SharedMemory {

    boolean isCreated();

    /**
     * Creates the memory with the given size in bytes, releasing any memory created before.
     */
    void create(int size) throws IOException;

    /**
     * Size in bytes of the memory made by the last create call.
     */
    int getSize();

    /**
     * Returns the memory as a source of frame bytes.
     */
    FrameSource getMemory();

    /**
     * Writes the memory (its descriptor and size) into the reply of transaction 4097.
     */
    void handleTransaction(Parcel data, Parcel reply);

    void release();
}
