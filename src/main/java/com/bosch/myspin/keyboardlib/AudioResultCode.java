/*
 * Maps protocol result values to NoError (0), and any other value to Undefined (-1); fromValue
 * does this by scanning the constants.
 */
package com.bosch.myspin.keyboardlib;

/**
 * Result code of an audio focus response from the head unit.
 */
public enum AudioResultCode {
    NoError(0),
    Undefined(-1);

    private final int code;

    AudioResultCode(int code) {
        this.code = code;
    }

    public int getCode() {
        return code;
    }

    /**
     * Returns the result code with the given protocol value, or Undefined for an unknown value.
     */
    public static AudioResultCode fromValue(int value) {
        for (AudioResultCode resultCode : values()) {
            if (resultCode.code == value) {
                return resultCode;
            }
        }
        // Any value matching no constant, for example 1, yields Undefined, just as -1 itself does.
        return Undefined;
    }
}
