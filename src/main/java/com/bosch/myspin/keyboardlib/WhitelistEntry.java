/*
 * Mutable holder of one whitelist entry's fields, mostly wrapped in field objects, meant to be
 * placed in WhitelistPacket.entries.
 */
package com.bosch.myspin.keyboardlib;

/**
 * One app of the whitelist sent to the client.
 */
public class WhitelistEntry {
    public StringField identifier = new StringField();
    public StringField displayName = new StringField();
    public StringField versionName = new StringField();
    public StringField vendor = new StringField();
    public IntField index = new IntField();
    public int category;
    public int state;
    public byte[] extraData;
    public BytesField icon = new BytesField();
}
