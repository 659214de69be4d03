package com.bosch.myspin.keyboardlib;

import java.io.IOException;

/**
 * A source of encoded frame bytes.
 */
public interface FrameSource {

    /**
     * Reads up to length bytes into the buffer and returns the number of bytes read.
     */
    int read(byte[] buffer, int offset, int length) throws IOException;
}
