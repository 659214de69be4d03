/*
 * Contract for a field that moves its own bytes: read fills it from a DataReader, write emits it
 * to a DataWriter, and either may fail with IOException.
 */
package com.bosch.myspin.keyboardlib;

import java.io.IOException;

/**
 * A packet field that reads and writes its own bytes; every other field of a packet is laid out
 * by {@link Packet}.
 */
interface PacketField {

    void read(DataReader reader) throws IOException;

    void write(DataWriter writer) throws IOException;
}
