package com.bosch.myspin.keyboardlib;

/**
 * A 32-bit timestamp in milliseconds sent by the client, e.g. after the key code of a key event.
 */
public class TimestampField extends IntField {
}
