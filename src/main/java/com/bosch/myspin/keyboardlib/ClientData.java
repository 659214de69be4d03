/*
 * Collects what the connected client reports during the handshake. The constructors set only the
 * version, taken either from a HandshakeRequestPacket or from a ClientProtocolVersion.
 * initFromPacket then copies name, screen size, compression, pixel format, endianness and
 * capability bits from the HandshakeResponsePacket. The physical size comes from the local display
 * instead. The private name helpers are used only by toString, which turns the numeric codes into
 * readable text.
 */
package com.bosch.myspin.keyboardlib;

import android.graphics.Point;

/**
 * Bundles the handshake related data of the client: version, screen metrics, pixel format and capabilities.
 */
public class ClientData extends ClientDataBase {

    /**
     * Raw code from the response packet; compressionName reads it as 0 NONE, 1 JPEG and 2 ZLIB,
     * and anything else as unknown.
     */
    private int compressionType;

    /**
     * Initialize from HandshakeRequestPacket network packet.
     *
     * @param packet
     *            a {@link HandshakeRequestPacket}
     */
    ClientData(HandshakeRequestPacket packet) {
        // Only the version parts are read from the request. Every other field keeps its default
        // until initFromPacket runs.
        super(packet.version.major.getValue(), packet.version.minor.getValue(), packet.version.build.getValue());
    }

    ClientData(ClientProtocolVersion version) {
        super(version.getMajor(), version.getMinor(), version.getBuild());
    }

    /**
     * Initialize from HandshakeResponsePacket network packet.
     *
     * @param packet
     *            a {@link HandshakeResponsePacket}
     */
    public void initFromPacket(HandshakeResponsePacket packet) {
        if (packet == null) {
            throw new IllegalArgumentException("packet is null!");
        }
        name = packet.name.getValue();
        screenWidth = packet.screenWidth.getValue();
        screenHeight = packet.screenHeight.getValue();
        compressionType = packet.compressionType;
        pixelFormat = packet.pixelFormat;
        pixelEndianness = packet.pixelEndianess;
        capabilities = packet.capabilities.value;

        // The physical size is not taken from the packet. It comes from the ConnectionSettings
        // display passed through ResolutionCorrector with arguments 0 and 0, so it can differ from
        // screenWidth and screenHeight.
        Point screen = ResolutionCorrector.correctResolution(ConnectionSettings.getInstance().getDisplay(), 0, 0);
        physicalWidth = screen.x;
        physicalHeight = screen.y;
    }

    public int getCompressionType() {
        return compressionType;
    }

    // capability bit for initiating phone calls
    boolean isFlag1Set() {
        // Tests bit 0 only. For example, capabilities 3 makes both isFlag1Set and isFlag2Set true,
        // while capabilities 4 makes both false.
        return (capabilities & 1) > 0;
    }

    // capability bit for starting route guidance
    boolean isFlag2Set() {
        return (capabilities & 2) > 0;
    }

    private String compressionName(int compressionType) {
        switch (compressionType) {
        case 2:
            return "ZLIB";

        case 0:
            return "NONE";

        case 1:
            return "JPEG";

        default:
            return "UNKNOWN_COMPRESSION_TYPE: [" + compressionType + "]";
        }
    }

    private String pixelFormatName(int pixelFormat) {
        switch (pixelFormat) {
        case 4:
            return "RGBA888";
        case 3:
            return "ARGB8888";
        case 2:
            return "RGB565";
        default:
            return "UNKNOWN_PIXELFORMAT: [" + pixelFormat + "]";
        }

    }

    private String pixelEndianessName(int pixelEndianess) {
        switch (pixelEndianess) {
        case 1:
            return "BigEndian";

        case 2:
            return "LittleEndian";

        default:
            return "UNKNOWN_PIXELENDIANESS: [" + pixelEndianess + "]";
        }
    }

    private String capabilitiesName(int capabilities) {
        // 0 and 31 are matched exactly before any bit is tested. Any other value lists only bits 0
        // and 1. For example, 3 gives "InitiatePhoneCall; StartRouteGuidance; " and 4 gives an
        // empty string.
        if (capabilities == 0) {
            return "None";
        }
        if (capabilities == 31) {
            return "All";
        }
        String string = "";
        if ((capabilities & 1) > 0) {
            string += "InitiatePhoneCall; ";
        }
        if ((capabilities & 2) > 0) {
            string += "StartRouteGuidance; ";
        }

        return string;
    }

    @Override
    public String toString() {
        return "ClientData [_protocolVersion="
                + major + "."
                + minor + "."
                + build
                + "_name=" + name + ", _screenWidth="
                + screenWidth + ", _screenHeight=" + screenHeight
                + ", _compressionType="
                + compressionName(compressionType)
                + ", _pixelFormat="
                + pixelFormatName(pixelFormat)
                + ", _pixelEndianess="
                + pixelEndianessName(pixelEndianness)
                + ", _capabilities="
                + capabilitiesName(capabilities)
                + "]";
    }

    /**
     * Always true, because all the data is set synchronously in the constructor and
     * initFromPacket.
     */
    boolean isReady() {
        return true;
    }

}
