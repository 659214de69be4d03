/*
 * Holds the client's state for the 1.1.x protocol: applyInit copies the init packet, corrects the
 * physical size through ResolutionCorrector, may add a capability bit from the settings, and last
 * resolves the frame compression from the supported mask and the override. setOverrideCompression
 * later re-runs the same resolution. The capability getters and name helpers only read the stored
 * values, and toString uses the helpers to log them.
 */
package com.bosch.myspin.keyboardlib;

import android.graphics.Point;

/**
 * Client state for this protocol variant, filled by applyInit, with the frame compression worked
 * out from the client's supported and override values.
 */
public class ClientDataV11x extends ClientDataBase {
    private int supportedCompressions;
    private int overrideCompression;

    private int frameCompression;
    /**
     * This field hides the base class's pixelFormat: the base one keeps the client's code, this
     * one the value of the pixel format descriptor.
     */
    private int pixelFormat;

    ClientDataV11x(ConnectionData connectionData) {
        // The version comes from the connection data, read at construction; name, screen and
        // compression stay unset until applyInit.
        super(connectionData.version.major.get(),
              connectionData.version.minor.get(),
              connectionData.version.build.get());
    }

    ClientDataV11x(ClientProtocolVersion clientProtocolVersion) {
        super(clientProtocolVersion.getMajor(),
              clientProtocolVersion.getMinor(),
              clientProtocolVersion.getBuild());
    }

    public void applyInit(PacketClientInit clientInit) {
        // A null packet throws before any field changes.
        if(clientInit == null) {
            throw new IllegalArgumentException("PacketClientInit is null!");
        }
        name = clientInit.name.getValue();
        screenWidth = clientInit.screenWidth.getValue();
        screenHeight = clientInit.screenHeight.getValue();
        // The physical size comes from the packet's frame size fields, corrected with the
        // resolution config from ConnectionSettings, not from the screen size.
        Point corrected = ResolutionCorrector.correctResolution(ConnectionSettings.getInstance().getResolutionConfig(),
                                                                clientInit.frameWidth.getValue(),
                                                                clientInit.frameHeight.getValue());
        physicalWidth = corrected.x;
        physicalHeight = corrected.y;
        // The client's flags are copied first so the settings can only add bit value 8, never
        // clear a flag the client sent.
        capabilities = clientInit.capabilities;
        // Position information capability (bit 8) is forced on when enabled in the settings
        if (ConnectionSettings.getInstance().isPositionInformationEnabled()) {
            capabilities |= 8;
        }
        // A bit mask in which 1 is JPEG, 2 ZLIB and 4 uncompressed, as compressionTypeName names
        // them.
        supportedCompressions = clientInit.supportedCompressions;
        overrideCompression = clientInit.frameFormat.overrideCompression;
        // Written to the base field, which getFormatFlags and toString read.
        super.pixelFormat = clientInit.frameFormat.pixelFormat;
        pixelEndianness = clientInit.frameFormat.pixelEndianness;
        // Stored in this class's field, which the overriding getPixelFormat returns, so the two
        // getters can differ for the same client.
        pixelFormat = clientInit.frameFormat.pixelFormatDescriptor.value;

        // This must run after the compression fields above are copied, because resolveCompression
        // reads them.
        frameCompression = resolveCompression();
        MySpinLogger.log(MySpinLogger.LogCategory.MySpinProtocol, "ClientDataV11x/frameCompression type: " + compressionTypeName(frameCompression));
    }

    private int resolveCompression() {
        // Both inputs are logged before the choice, so a failing resolution still leaves them in
        // the log.
        MySpinLogger.log(MySpinLogger.LogCategory.MySpinProtocol, "ClientDataV11x/overrideCompression type: " + compressionTypeName(overrideCompression));
        MySpinLogger.log(MySpinLogger.LogCategory.MySpinProtocol, "ClientDataV11x/supportedCompressions type: " + compressionTypeName(supportedCompressions));

        // Uncompressed (4) is reported as frame compression 0
        if (overrideCompression == 0) {
            // With no override set, the first supported bit in the order JPEG (1), ZLIB (2),
            // uncompressed (4) wins; for example, supported 6 resolves to ZLIB (2).
            if ((supportedCompressions & 1) == 1) {
                return 1;
            }
            if ((supportedCompressions & 2) == 2) {
                return 2;
            }
            if ((supportedCompressions & 4) == 4) {
                return 0;
            }
            // Reached when none of the low three bits are set, such as supported 0 or 8, so
            // applyInit fails rather than picking a compression.
            throw new IllegalArgumentException("No compression type is set "+supportedCompressions);
        } else {
            // Any override other than 4 passes through unchanged, including values outside the
            // known types.
            return overrideCompression == 4 ? 0 : overrideCompression;
        }
    }

    /**
     * Returns 0 until applyInit or setOverrideCompression has resolved a value.
     */
    int getFrameCompression() {
        return frameCompression;
    }

    int getSupportedCompressions() {
        return supportedCompressions;
    }

    int getOverrideCompression() {
        return overrideCompression;
    }

    /**
     * Bit 1, which capabilitiesName labels InitiatePhoneCall.
     */
    boolean isFlagOne() {
        return (capabilities & 1) == 1;
    }

    /**
     * Bit 2, labelled NavigateTo.
     */
    public boolean isFlagTwo() {
        return (capabilities & 2) == 2;
    }

    /**
     * Bit 8, labelled PositionInformation; true whenever the settings enabled it at applyInit,
     * whatever the client sent.
     */
    boolean isFlagEight() {
        return (capabilities & 8) == 8;
    }

    /**
     * Bit 0x10, labelled AudioHandling.
     */
    boolean isFlagSixteen() {
        return (capabilities & 0x10) == 16;
    }

    /**
     * Names single types and the full mask 7; a mix such as 3 prints as UNKNOWN_COMPRESSION_TYPE:
     * [3]. Both 0 and 4 have names, although resolution turns 4 into 0.
     */
    static String compressionTypeName(int compressionType) {
        switch (compressionType) {
            case 0:
                return "None";
            case 1:
                return "JPEG";
            case 2:
                return "ZLIB";
            case 4:
                return "Uncompressed";
            // Value 7 is the mask 1 | 2 | 4, covering every compression type.
            case 7:
                return "All";
            default:
                return "UNKNOWN_COMPRESSION_TYPE: ["+compressionType+"]";
        }
    }

    /**
     * toString calls this on the base field, which holds the client's code, not the descriptor
     * value.
     */
    private String pixelFormatName(int pixelFormat) {
        switch (pixelFormat) {
            case 2:
                return "RGB565";
            case 1:
                return "RGB888";
            case 3:
                return "ARGB8888";
            case 4:
                return "RGBA888";
            default:
                return "UNKNOWN_PIXELFORMAT: ["+pixelFormat+"]";
        }
    }

    /**
     * Codes 1 and 2 have names, and any other value prints its number.
     */
    private String pixelEndiannessName(int pixelEndianness) {
        switch (pixelEndianness) {
            case 1:
                return "BigEndian";
            case 2:
                return "LittleEndian";
            default:
                return "UNKNOWN_PIXEL_ENDIANNESS: ["+pixelEndianness+"]";
        }
    }

    private String capabilitiesName(int capabilities) {
        if (capabilities == 0) {
            return "None";
        }
        // Only the exact mask 0x3F is named "All"; any other set of flags lists each one followed
        // by "; ", and bits above 0x20 are not listed, so 0x40 gives an empty string.
        if (capabilities == (0x01 | 0x02 | 0x04 | 0x08 | 0x10 | 0x20)) {
            return "All";
        }
        String result = "";
        if ((capabilities & 1) == 1) {
            result += "InitiatePhoneCall; ";
        }
        if ((capabilities & 2) == 2) {
            result += "NavigateTo; ";
        }
        if ((capabilities & 4) == 4) {
            result += "ScreenCopy; ";
        }
        if ((capabilities & 8) == 8) {
            result += "PositionInformation; ";
        }
        if ((capabilities & 0x10) == 16) {
            result += "AudioHandling; ";
        }
        if ((capabilities & 0x20) == 32) {
            result += "PacketExtensions; ";
        }
        return result;
    }

    /**
     * Overrides the base getter, since both are package-private in the same package, so callers
     * get the descriptor value even through a ClientDataBase reference.
     */
    int getPixelFormat() {
        return pixelFormat;
    }

    @Override
    public String toString() {
        // Logs the supported and override values, not the resolved frame compression.
        return "ClientData [" +
               "_protocolVersion=" + major +
               "." + minor + "." + build +
               "_name=" + name +
               ", _screenWidth=" + screenWidth +
               ", _screenHeight=" + screenHeight +
               ", _supportedCompressionTypes=" + compressionTypeName(supportedCompressions) +
               ", _overrideCompressionType=" + compressionTypeName(overrideCompression) +
               ", _pixelFormat=" + pixelFormatName(super.pixelFormat) +
               ", _pixelEndianness=" + pixelEndiannessName(pixelEndianness) +
               ", _capabilities=" + capabilitiesName(capabilities) +
               "]";
    }

    /**
     * The field is assigned before re-resolving, so if resolving throws, the new override stays
     * stored while frameCompression keeps its old value.
     */
    void setOverrideCompression(int overrideCompression) {
        this.overrideCompression = overrideCompression;
        this.frameCompression = resolveCompression();
    }
}
