package com.bosch.myspin.keyboardlib;

import com.bosch.myspin.keyboardlib.MySpinLogger.LogCategory;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * This class extends the {@link ClientDataBase} class and adds MySPIN 1.2.x dependent functionality.
 * <br /><br />
 * The connected client is able to set the frame compression method via the ClientData packet sent
 * during the init phase. Without an override compression the server uses the best compression
 * method supported by the client.
 */
public class ClientDataV12x extends ClientDataBase {
    private final static LogCategory logTag = LogCategory.MySpinProtocol;

    private static final List<Integer> fourWayArrowKeys;
    private static final List<Integer> twoWayArrowKeysA;
    private static final List<Integer> twoWayArrowKeysB;
    private static final List<Integer> knobKeys;

    // key code sets which determine the focus control capability
    static {
        // A focus capability is granted only if the client sends every code of its set. The 4-way
        // set is the union of both 2-way sets, and 12 and 14 appear in every set.
        Integer[] fourWayArrowKeysFirstArray = {12, 14, 30, 31, 32, 33};
        Integer[] twoWayArrowKeysFirstArray = {12, 14, 30, 31};
        Integer[] twoWayArrowKeysSecondArray = {12, 14, 32, 33};
        Integer[] knobKeysFirstArray = {12, 14, 20, 21};
        // These are fixed-size lists backed by the arrays; they are only read, through
        // containsAll.
        fourWayArrowKeys = Arrays.asList(fourWayArrowKeysFirstArray);
        twoWayArrowKeysA = Arrays.asList(twoWayArrowKeysFirstArray);
        twoWayArrowKeysB = Arrays.asList(twoWayArrowKeysSecondArray);
        knobKeys = Arrays.asList(knobKeysFirstArray);
    }

    /** The supported compression sent by the client. */
    private int supportedCompressions;
    /** The override compression sent by the client or set via {@link #setOverrideCompression(int)}. */
    private int overrideCompression;
    /** The used frame compression for the frame streams. */
    private int frameCompression;
    private int colorDepth;
    private FocusControlInfo focusControl;
    private int focusControlCapability = 0;

    /**
     * Constructor of the {@link ClientDataV12x}.
     * @param packet The packet which have to handled.
     */
    ClientDataV12x(ProtocolVersionPacketV12x packet) {
        super(packet.version.major.get(), packet.version.minor.get(), packet.version.build.get());
    }

    /**
     * Constructor of the {@link ClientDataV12x}.
     */
    ClientDataV12x(ClientProtocolVersion version) {
        super(version.getMajor(), version.getMinor(), version.getBuild());
    }

    /**
     * This method sets all information having been transmitted by the client to the server.
     * @param packetClientInit The packet from which all data shall be set
     */
    public void initFromClientInit(final ClientInitPacketV12x packetClientInit) {
        if (packetClientInit == null) {
            throw new IllegalArgumentException("PacketClientInit is null!");
        }
        // Every field is overwritten from the packet, so a second ClientInit replaces all earlier
        // values.
        name = packetClientInit.clientName.getValue();
        screenWidth = packetClientInit.screenWidth.get();
        screenHeight = packetClientInit.screenHeight.get();
        physicalWidth = packetClientInit.physicalWidth.get();
        physicalHeight = packetClientInit.physicalHeight.get();
        capabilities = packetClientInit.capabilities;

        supportedCompressions = packetClientInit.supportedCompressions;
        overrideCompression = packetClientInit.frameInfo.overrideCompression;
        pixelFormat = packetClientInit.frameInfo.pixelFormat;
        pixelEndianness = packetClientInit.frameInfo.pixelEndianness;
        colorDepth = packetClientInit.frameInfo.colorDepth.value;
        focusControl = packetClientInit.focusControl;
        // Both computations read the fields assigned above, so they must stay after those
        // assignments.
        frameCompression = computeFrameCompression();
        focusControlCapability = computeFocusControlCapability();
        MySpinLogger.logDebug(logTag, "ClientDataV12x/frameCompression type: "
                + ClientDataV12x.compressionTypeName(frameCompression));
    }

    /**
     * Computes the frame compression to be used for the frame streams depending on the override compression or the
     * best supported one
     *
     * @return the frame compression to be used
     */
    private int computeFrameCompression() {
        MySpinLogger.logDebug(LogCategory.MySpinProtocol, "ClientDataV12x/overrideCompression type: "
                + compressionTypeName(overrideCompression));
        MySpinLogger.logDebug(LogCategory.MySpinProtocol, "ClientDataV12x/supportedCompressions type: "
                + compressionTypeName(supportedCompressions));
        // With no override, the best supported compression is picked by bit priority: 1 (JPEG)
        // before 2 (ZLIB) before 4 (uncompressed, reported as 0). For example, supported 6 yields
        // 2 and supported 7 yields 1. A non-zero mask with none of these bits, such as 8, throws.
        if (overrideCompression == 0) {
            if ((supportedCompressions & 1) == 1) {
                return 1;
            } else if ((supportedCompressions & 2) == 2) {
                return 2;
            } else if ((supportedCompressions & 4) == 4) {
                return 0;
            } else if (supportedCompressions == 0) {
                // the client sent no information about its supported compressions
                return 0;
            } else {
                throw new IllegalArgumentException("Illegal compression type set: " + supportedCompressions);
            }
        } else if (overrideCompression == 4) {
            // an uncompressed override is used as 0
            return 0;
        } else {
            // Any other override is passed through unchanged, even values compressionTypeName does
            // not know.
            return overrideCompression;
        }
    }

    /**
     * Returns the compression type that will be claimed in the frame streams.
     *
     * @return the frame compression type supported
     */
    /* package */ int getFrameCompression() {
        return frameCompression;
    }

    /* package */int getSupportedCompressions() {
        return supportedCompressions;
    }

    /* package */ int getOverrideCompression() {
        return overrideCompression;
    }

    /**
     * @return <b>true</b> if the capability PhoneCall is set, otherwise false.
     */
    /* package */ boolean hasPhoneCallCapability() {
        return (capabilities & 1) == 1;
    }

    /**
     * @return <b>true</b> if the capability NavigateTo is set, otherwise false.
     */
    public boolean hasNavigateToCapability() {
        return (capabilities & 2) == 2;
    }

    /**
     * @return <b>true</b> if the position information is set in the capabilities, otherwise false.
     */
    /* package */ boolean hasPositionCapability() {
        return (capabilities & 8) == 8;
    }

    /**
     * @return <b>true</b> if the "Enter" key is set, otherwise false.
     */
    /* package */ boolean hasEnterKey() {
        boolean isSupported = false;
        // A missing or empty key list means no Enter key.
        if (focusControl != null && focusControl.keyCodes != null && focusControl.keyCodes.length > 0) {
            for (int i = 0; i < focusControl.keyCodes.length; i++) {
                if (focusControl.keyCodes[i] == 1) {
                    isSupported = true;
                    break;
                }
            }
        }
        return isSupported;
    }

    /**
     * @return <b>true</b> if the audio handling is set in the capabilities, otherwise false.
     */
    /* package */ boolean hasAudioHandling() {
        return (capabilities & 0x10) == 16;
    }

    /**
     * @return <b>true</b> if it's a two wheeler, otherwise false.
     */
    /* package */ boolean isTwoWheeler() {
        return (capabilities & 0x200) == 512;
    }

    /**
     * @return <b>true</b> if it's a other vehicle, otherwise false.
     */
    /* package */boolean isOtherVehicle() {
        return (capabilities & 0x400) == 1024;
    }

    /**
     * @return <b>true</b> if the capability RequiresFocusControl is set, otherwise false.
     */
    /* package */ boolean requiresFocusControl() {
        return (capabilities & 0x100) == 256;
    }

    /**
     * @return capabilities for the focus control as bit mask: 4 = 4-way arrows, 2 = 2-way arrows, 1 = knob
     */
    private int computeFocusControlCapability() {
        // This local shadows the capabilities field. The result is the focus mask, not the client
        // capability bits.
        int capabilities = 0;
        if (focusControl == null || focusControl.keyCodes == null || focusControl.keyCodes.length <= 0) {
            MySpinLogger.logDebug(logTag, "MySpinStackV12x/getFocusControlCapability, No FocusControl Support");
        } else {
            List<Integer> supportedKeys = toIntegerList(focusControl.keyCodes);
            // 4-way excludes 2-way, while the knob is tested independently. For example, keys {12,
            // 14, 20, 21, 30, 31} give 2 | 1 = 3.
            if (supportedKeys.containsAll(fourWayArrowKeys)) {
                MySpinLogger.logDebug(logTag, "MySpinStackV12x/generateFocusControlCapability, ARROW_4_WAY found");
                capabilities |= 4;
            } else if (supportedKeys.containsAll(twoWayArrowKeysA) || supportedKeys.containsAll(twoWayArrowKeysB)) {
                MySpinLogger.logDebug(logTag, "MySpinStackV12x/generateFocusControlCapability, ARROW_2_WAY found");
                capabilities |= 2;
            }
            if (supportedKeys.containsAll(knobKeys)) {
                MySpinLogger.logDebug(logTag, "MySpinStackV12x/generateFocusControlCapability, KNOB found");
                capabilities |= 1;
            }
            // Unmatched key sets are only logged; the capability stays 0.
            if (capabilities == 0) {
                MySpinLogger.logWarning(logTag, "MySpinStackV12x/generateFocusControlCapability, Unhandled Capability found " +
                        "with the supported keyCodes: " + supportedKeys);
            }
        }
        return capabilities;
    }

    private List<Integer> toIntegerList(final int[] focusControlKeys) {
        List<Integer> result = new ArrayList<Integer>(focusControlKeys.length);
        for (int i = 0; i < focusControlKeys.length; i++) {
            // Each code is boxed so that containsAll compares against the Integer sets above.
            result.add(i, focusControlKeys[i]);
        }
        return result;
    }

    /* package */ int getFocusControlCapability() {
        return focusControlCapability;
    }

    /**
     * Check if the connected client is capable of handling the 4-way arrow keys.
     * @return true if the focus control capability contains the 4-way arrows, false otherwise
     */
    /* package */ boolean hasFourWayArrows() {
        // The mask is computed in initFromClientInit, so this returns false before a ClientInit
        // was applied.
        return (focusControlCapability & 4) == 4;
    }


    /**
     * Convert a compression type of a MySPIN frame into its string representation.
     *
     * @param aCompressionType
     *            The compression type.
     * @return A string representation of the compression type.
     */
    /* package */ static String compressionTypeName(final int aCompressionType) {
        switch (aCompressionType) {
        case 0:
            return "None";
        case 1:
            return "JPEG";
        case 2:
            return "ZLIB";
        case 4:
            return "Uncompressed";
        case 7:
            return "All";
        default:
            return "UNKNOWN_COMPRESSION_TYPE: [" + aCompressionType + "]";
        }
    }

    /**
     * Convert a pixel format type of a MySPIN frame into its string
     * representation.
     *
     * @param aPixelFormatType
     *            The pixel format type.
     * @return A string representation of the pixel format type.
     */
    private String pixelFormatName(final int aPixelFormatType) {
        switch (aPixelFormatType) {
        case 3:
            return "ARGB8888";
        case 2:
            return "RGB565";
        case 1:
            return "RGB888";
        case 4:
            return "RGBA888";
        default:
            return "UNKNOWN_PIXELFORMAT: [" + aPixelFormatType + "]";
        }
    }

    /**
     * Convert a pixel endianness type of a MySPIN frame into its string
     * representation.
     *
     * @param aPixelEndiannessType
     *            The pixel endianness type.
     * @return A string representation of the pixel endianness type.
     */
    private String pixelEndiannessName(final int aPixelEndiannessType) {
        switch (aPixelEndiannessType) {
        case 2:
            return "LittleEndian";
        case 1:
            return "BigEndian";
        default:
            return "UNKNOWN_PIXEL_ENDIANNESS: [" + aPixelEndiannessType + "]";
        }
    }

    /**
     * Convert an integer value with interpreted bits into a string
     * describing the capabilities set in the value.
     *
     * @param someCapabilities An integer value holding the capabilities.
     * @return A string representation of the capabilities.
     */
    private String capabilitiesName(final int someCapabilities) {
        if (someCapabilities == 0)
            return "None";

        // 2047 has all eleven bits 0x1 to 0x400 set, so it is shown as a single label.
        if (someCapabilities == 2047)
            return "All";

        // Each set bit appends its name followed by "; ", so a non-empty result ends with that
        // separator.
        String ret = "";
        if (( someCapabilities & 1) == 1)
            ret = ret + "InitiatePhoneCall; ";

        if (( someCapabilities & 2) == 2)
            ret = ret + "NavigateTo; ";

        if (( someCapabilities & 4) == 4)
            ret = ret + "ScreenCopy; ";

        if (( someCapabilities & 8) == 8)
            ret = ret + "PositionInformation; ";

        if (( someCapabilities & 0x10) == 16)
            ret = ret + "AudioHandling; ";

        if (( someCapabilities & 0x20) == 32)
            ret = ret + "PacketExtensions; ";

        if (( someCapabilities & 0x40) == 64)
            ret = ret + "PartialFrameUpdate; ";

        if (( someCapabilities & 0x80) == 128)
            ret = ret + "NoHomeButton; ";

        if (( someCapabilities & 0x100) == 256)
            ret = ret + "RequiresFocusControl; ";

        if (( someCapabilities & 0x200) == 512)
            ret = ret + "IsTwoWheeler; ";

        if (( someCapabilities & 0x400) == 1024)
            ret = ret + "IsOtherVehicle; ";

        return ret;
    }

    /**
     * @return The color depth sent by the client.
     */
    /* package */ int getColorDepth() {
        return colorDepth;
    }

    @Override
    public String toString() {
        return "ClientData [_protocolVersion=" + major + "." + minor + "." + build +
                "_name=" + name +
                ", _screenWidth=" + screenWidth +
                ", _screenHeight=" + screenHeight +
                ", _supportedCompressionTypes=" + compressionTypeName(supportedCompressions) +
                ", _overrideCompressionType=" + compressionTypeName(overrideCompression) +
                ", _pixelFormat=" + pixelFormatName(pixelFormat) +
                ", _pixelEndianness=" + pixelEndiannessName(pixelEndianness) +
                ", _capabilities=" + capabilitiesName(capabilities) +
                "]";
    }

    /**
     * Sets the override compression and recomputes the frame compression.
     *
     * @param compression the override compression to set
     */
    /* package */ void setOverrideCompression(int compression) {
        // Recomputing keeps frameCompression consistent with the new override: 0 falls back to the
        // supported mask and 4 maps to 0.
        overrideCompression = compression;
        frameCompression = computeFrameCompression();
    }
}
