package com.bosch.myspin.keyboardlib;

/**
 * Protocol version consisting of a major, a minor and a build part.
 */
public class ClientProtocolVersion {
    protected int major;
    protected int minor;
    protected int build;
    private int hash;

    /**
     * Instantiate an version object.
     *
     * @param major a <code>integer</code> number representing the major version part
     * @param minor a <code>integer</code> number representing the minor version part
     * @param build a <code>integer</code> number representing the build version part
     */
    public ClientProtocolVersion(int major, int minor, int build) {
        // Zero is accepted for each part; only negative values throw.
        if (major < 0) {
            throw new IllegalArgumentException("protocolVersionMajor have to be > 0");
        }
        if (minor < 0) {
            throw new IllegalArgumentException("protocolVersionMinor have to be > 0");
        }
        if (build < 0) {
            throw new IllegalArgumentException("protocolVersionBuild have to be > 0");
        }
        this.major = major;
        this.minor = minor;
        this.build = build;
        // Computed once from toString(), e.g. version 1.2.3 hashes the string
        // "ClientProtocolVersion [_protocolVersion=1.2.3]".
        this.hash = computeHash();
    }

    private int computeHash() {
        return this.toString().hashCode();
    }

    @Override
    public int hashCode() {
        return hash;
    }

    @Override
    public boolean equals(Object obj) {
        if(!(obj instanceof ClientProtocolVersion)) {
            return false;
        }
        if (obj == this) {
            return true;
        }
        // Equality goes by getVersionCode(), not by comparing the three fields one by one.
        return this.getVersionCode() == ((ClientProtocolVersion)obj).getVersionCode();
    }

    public int getMajor() {
        return this.major;
    }

    public int getMinor() {
        return this.minor;
    }

    public int getBuild() {
        return this.build;
    }

    /**
     * Concatenates the decimal parts and parses the result, e.g. 1.2.3 gives 123 and 2.10.0 gives
     * 2100; a result beyond the int range makes Integer.valueOf throw NumberFormatException.
     */
    public int getVersionCode() {
        return Integer.valueOf(String.valueOf(this.major) + String.valueOf(this.minor) + String.valueOf(this.build));
    }

    @Override
    public String toString() {
        return "ClientProtocolVersion [_protocolVersion="
                + major + "." + minor + "." + build + "]";
    }
}
