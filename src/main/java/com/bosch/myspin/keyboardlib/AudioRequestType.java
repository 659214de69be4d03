/*
 * Maps numeric audio request codes to enum constants; fromCode scans the values in declaration
 * order and returns Undefined for any unmatched code, so -1 also yields Undefined.
 */
package com.bosch.myspin.keyboardlib;

public enum AudioRequestType {
    Request(1),
    Release(5),
    CurrentAudioType(142),
    Undefined(-1);

    private final int code;

    AudioRequestType(int code) {
        this.code = code;
    }

    public static AudioRequestType fromCode(final int code) {
        for(AudioRequestType type: AudioRequestType.values()) {
            if (type.getCode() == code) {
                return type;
            }
        }
        return Undefined;
    }

    public int getCode() {
        return code;
    }
}
