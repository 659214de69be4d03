/*
 * Writes big-endian packet field values, using DataOutputStream's methods unchanged on the given
 * stream.
 */
package com.bosch.myspin.keyboardlib;

import java.io.DataOutputStream;
import java.io.OutputStream;

/**
 * Writes the big-endian values of packet fields to a stream (see {@link Packet} for the layout).
 */
public class DataWriter extends DataOutputStream {

    public DataWriter(OutputStream out) {
        super(out);
    }
}
