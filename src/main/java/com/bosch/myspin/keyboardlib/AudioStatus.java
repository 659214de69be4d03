/*
 * Status codes 1 to 4 stand for open, close, suspend and reject, and Undefined covers anything
 * else. AudioActionType.fromAudioStatus turns the first four into state machine actions.
 */
package com.bosch.myspin.keyboardlib;

/**
 * Audio focus status reported by the head unit for a stream.
 */
public enum AudioStatus {
    Open(1),
    Close(2),
    Suspend(3),
    Reject(4),
    Undefined(-1);

    private final int code;

    AudioStatus(int code) {
        this.code = code;
    }

    public int getCode() {
        return code;
    }

    /**
     * Returns the status with the given protocol value, or Undefined for an unknown value.
     */
    public static AudioStatus fromValue(int value) {
        for (AudioStatus status : values()) {
            if (status.code == value) {
                return status;
            }
        }
        // An unknown value such as 0 or 7 gives Undefined, which fromAudioStatus then rejects with
        // an exception.
        return Undefined;
    }
}
