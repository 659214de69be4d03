/*
 * The two focus targets, with ids 1 and 2, are exposed through Target.getId. fromId scans the
 * constants to turn an id back into a target.
 */
package com.bosch.myspin.keyboardlib;

/**
 * The two receivers of the audio focus states: the head unit and the app.
 */
public enum AudioFocusTarget implements Target {
    IVI(1),
    APP(2);

    private final int id;

    AudioFocusTarget(int id) {
        this.id = id;
    }

    @Override
    public int getId() {
        return id;
    }

    /**
     * Returns the target with the given id; throws IllegalArgumentException for an unknown id.
     */
    public static AudioFocusTarget fromId(int id) {
        for (AudioFocusTarget target : values()) {
            if (target.id == id) {
                return target;
            }
        }
        // Unlike the status, result and type enums, an unknown id such as 0 throws instead of
        // falling back to a default constant.
        throw new IllegalArgumentException("Unknown target id: " + id);
    }
}
