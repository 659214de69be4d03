/*
 * Reads big-endian packet field values, using DataInputStream's methods unchanged on the given
 * stream.
 */
package com.bosch.myspin.keyboardlib;

import java.io.DataInputStream;
import java.io.InputStream;

/**
 * Reads the big-endian values of packet fields from a stream (see {@link Packet} for the layout).
 */
public class DataReader extends DataInputStream {

    public DataReader(InputStream in) {
        super(in);
    }
}
