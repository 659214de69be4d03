/*
 * Counted array of whitelist entries, empty until entries are set.
 */
package com.bosch.myspin.keyboardlib;

/**
 * Whitelist entries with their count.
 */
public class WhitelistPacket {
    public IntField count = new IntField();
    public WhitelistEntry[] entries = new WhitelistEntry[0];
}
