package com.bosch.myspin.keyboardlib;

/**
 * The two receivers of the audio focus states: the head unit and the app.
 */
public enum Target2 implements Target {
    IVI(1),
    APP(2);

    private final int id;

    Target2(int id) {
        this.id = id;
    }

    @Override
    public int getId() {
        return id;
    }

    /**
     * Returns the target with the given id; throws IllegalArgumentException for an unknown id.
     */
    public static Target2 fromId(int id) {
        for (Target2 target : values()) {
            if (target.id == id) {
                return target;
            }
        }
        throw new IllegalArgumentException("Unknown target id: " + id);
    }
}
