/*
 * Namespace for system information types; it holds only the version interface with major, minor,
 * patch and build numbers.
 */
package com.bosch.myspin.launcherlib;

/**
 * Holder of system information types.
 */
public final class SystemInfo {

    private SystemInfo() {
    }

    /**
     * A version number.
     */
    public interface Version {
        int getMajor();

        int getMinor();

        int getPatch();

        int getBuild();

        /**
         * @return the version with its tag
         */
        String getFullVersion();
    }
}
