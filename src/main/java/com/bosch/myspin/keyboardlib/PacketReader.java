/*
 * Parses one packet from a byte range and returns the bytes consumed.
 */
package com.bosch.myspin.keyboardlib;

public interface PacketReader {
  int parse(byte[] buffer, int offset, int length) throws Exception;
}
