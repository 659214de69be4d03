/*
 * Holds the launcher visibility states, each with the integer code it is reported as.
 */
package com.bosch.myspin.serversdk;

/**
 * States of the launcher that are reported to the head unit.
 */
public final class LauncherStatus {

    private LauncherStatus() {
    }

    /**
     * Visibility of the launcher on the head unit screen; the code is sent as
     * KEY_LAUNCHER_APP_STATE.
     */
    public enum Visibility {
        NotVisible(0),
        VisibleFirst(1),
        VisibleOther(2);

        private final int code;

        Visibility(int code) {
            this.code = code;
        }

        /**
         * Returns the code fixed in the constructor, not the ordinal, so reordering the constants
         * keeps the codes.
         */
        public int getCode() {
            return code;
        }
    }
}
