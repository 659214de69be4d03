/*
 * Maps integer codes 0 to 5 to stream types and any other code to Undefined. fromValue and
 * fromCode perform the same lookup, so protocol values and codes share one numbering.
 */
package com.bosch.myspin.keyboardlib;

/**
 * Audio streams of the head unit. Main to CriticalAnnouncement are the four streams with an
 * audio focus state machine; their codes match the id slots of {@link AudioTypeIdProvider}.
 */
public enum AudioType {
    Ignore(0),
    Main(1),
    Chime(2),
    Announcement(3),
    CriticalAnnouncement(4),
    Silent(5),
    Undefined(-1);

    private final int code;

    AudioType(int code) {
        this.code = code;
    }

    public int getCode() {
        return code;
    }

    /**
     * Returns the type with the given code, or Undefined for an unknown code.
     */
    public static AudioType fromCode(int code) {
        for (AudioType type : values()) {
            if (type.code == code) {
                return type;
            }
        }
        // An unknown code, for example 6, gives Undefined; since Undefined's own code is -1,
        // fromCode(-1) returns it too, and no code ever yields null.
        return Undefined;
    }

    /**
     * Returns the type with the given protocol value, or Undefined for an unknown value.
     */
    public static AudioType fromValue(int value) {
        // Delegates to fromCode, so a value of 1 returns Main exactly as fromCode(1) does.
        return fromCode(value);
    }
}
