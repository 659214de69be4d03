/*
 * Protected fields that subclasses set when they read init packets, with read-only getters; the
 * constructor takes only the protocol version, so every other field stays 0 or null until a
 * subclass fills it.
 */
package com.bosch.myspin.keyboardlib;

/**
 * Data of the connected client common to all protocol versions: the protocol version, the name,
 * the screen and the frame format. The subclasses fill it from the client's init packets.
 */
public abstract class ClientDataBase {
    protected int major;
    protected int minor;
    protected int build;
    protected String name;
    protected int screenWidth;
    protected int screenHeight;
    /** Physical screen size, corrected for screens that report none. */
    protected int physicalWidth;
    protected int physicalHeight;
    /**
     * screenDensity, displayType and capabilities have no getter in this class.
     */
    protected int screenDensity;
    protected int displayType;
    protected int capabilities;
    /** Pixel format code as sent by the client. */
    protected int pixelFormat;
    protected int pixelEndianness;

    protected ClientDataBase(int major, int minor, int build) {
        this.major = major;
        this.minor = minor;
        this.build = build;
    }

    public String getName() {
        return name;
    }

    public int getMajor() {
        return major;
    }

    public int getMinor() {
        return minor;
    }

    public int getBuild() {
        return build;
    }

    public int getScreenWidth() {
        return screenWidth;
    }

    public int getScreenHeight() {
        return screenHeight;
    }

    public int getPhysicalWidth() {
        return physicalWidth;
    }

    public int getPhysicalHeight() {
        return physicalHeight;
    }

    /**
     * @return the pixel format of the frames sent to the client
     */
    int getPixelFormat() {
        // Both this and getFormatFlags return the same field here; a subclass can override this
        // one to report a different format, as the 1.1.x data does.
        return pixelFormat;
    }

    public int getPixelEndianness() {
        return pixelEndianness;
    }

    /**
     * @return the pixel format code as sent by the client, which 1.1.x frames carry as format
     *         flags next to the pixel format of {@link #getPixelFormat()}
     */
    int getFormatFlags() {
        return pixelFormat;
    }
}
