// Stands in for the cloud client library's struct version info (cloud client core).
package com.bosch.myspin.keyboardlib;

/**
 * Version of a whitelist's structure, ordered by major then minor version.
 */
public class StructInfo implements Comparable<StructInfo> {

    private final int majorVersion;
    private final int minorVersion;

    public StructInfo(int majorVersion, int minorVersion) {
        this.majorVersion = majorVersion;
        this.minorVersion = minorVersion;
    }

    @Override
    public int compareTo(StructInfo other) {
        return majorVersion != other.majorVersion
                ? Integer.compare(majorVersion, other.majorVersion)
                : Integer.compare(minorVersion, other.minorVersion);
    }

    @Override
    public String toString() {
        return majorVersion + "." + minorVersion;
    }
}
