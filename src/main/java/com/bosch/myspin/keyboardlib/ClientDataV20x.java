/*
 * Holds the client's state for the 2.0.x protocol. applyClientInit copies the init packet and then
 * derives two values from the copied fields: the frame compression, from the override and
 * supported mask, and a focus control bitmask, from the client's key codes. The capability and
 * focus getters test single bits of the stored masks, and setOverrideCompression re-runs only the
 * compression step. The name helpers turn the stored codes into text for toString.
 */
package com.bosch.myspin.keyboardlib;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * This class represents all data known about a MySPIN client connected to the
 * Server. It's mostly a data class.
 * <p>
 * MySPIN client's data is obtained in various steps of the MySpinStateMachine
 * and then applied here by MySpinStateMachine instance.
 */
public class ClientDataV20x extends ClientDataBase {

    /**
     * All log output of this class goes to the MySpinProtocol category.
     */
    private static final MySpinLogger.LogCategory logCategory = MySpinLogger.LogCategory.MySpinProtocol;

    // Supported data transport compression types
    private int	supportedCompressions;
    // Data transport compression type hint created by client
    private int	overrideCompression;
    // The compression type used for frames, resolved from the override and the
    // supported compressions.
    private int	frameCompression;
    // ClientData V2.0.x extension data:
    private int	colorSpace;
    /**
     * Holds a reference to the packet's KeyCodeInfo object, not a copy of its codes.
     */
    private KeyCodeInfo keyCodes;

    /**
     * Bitmask built from the key codes: 4 means four-way arrows, 2 means two-way arrows, and 1
     * means a knob. It stays 0 until applyClientInit runs.
     */
    private int focusControlCapability = 0;

    /**
     * The version numbers come from the version packet, and every other field stays at its default
     * until applyClientInit.
     */
    ClientDataV20x(ClientProtocolVersionPacket clientVersionPacket) {
        super(clientVersionPacket.version.major.getValue(), clientVersionPacket.version.minor.getValue(),
                clientVersionPacket.version.build.getValue());
    }

    /**
     * Same as the packet constructor, for a version already read into ClientProtocolVersion.
     */
    ClientDataV20x(ClientProtocolVersion version) {
        super(version.getMajor(), version.getMinor(), version.getBuild());
    }

    /**
     * Applies the given ClientInit packet to this instance.
     *
     * @param packetClientInit
     *            the ClientInit packet to apply to this instance.
     * @throws IllegalArgumentException
     *             if argument is not valid.
     */
    public void applyClientInit(final ClientInitPacket packetClientInit) {
        // A null packet is rejected before any field changes, so a failed call leaves the old
        // values in place.
        if (null == packetClientInit) {
            throw new IllegalArgumentException("PacketClientInit is null!");
        }

        // set the data that is part of the ClientInit packet
        name = packetClientInit.name.getValue();
        // The screen size is copied as reported; unlike the 1.1.x data, physical size is not set
        // here, so getPhysicalWidth and getPhysicalHeight stay 0.
        screenWidth = packetClientInit.screenWidth.getValue();
        screenHeight = packetClientInit.screenHeight.getValue();
        // Density and display type have no getter in either class.
        screenDensity = packetClientInit.screenDensity.getValue();
        displayType = packetClientInit.displayType.getValue();

        // Copied as sent; unlike the 1.1.x data, no setting adds bits here.
        capabilities = packetClientInit.capabilities;

        supportedCompressions = packetClientInit.supportedCompressions;
        // Read from the frame format sub-structure; 0 means no override, as
        // resolveFrameCompression treats it.
        overrideCompression = packetClientInit.frameFormat.overrideCompression;
        // The client's code goes straight into the base field, so getPixelFormat and
        // getFormatFlags both return it.
        pixelFormat = packetClientInit.frameFormat.pixelFormat;
        pixelEndianness = packetClientInit.frameFormat.pixelEndianness;
        // Only getColorSpace exposes it, and toString leaves it out.
        colorSpace = packetClientInit.frameFormat.colorSpace.value;
        // May be null, and both key code helpers check for that before use.
        keyCodes = packetClientInit.keyCodes;
        // Both derived values must be computed after the fields they read have been copied from
        // the packet. If supportedCompressions holds no known bit, this throws partway through,
        // after the fields above are already set.
        frameCompression = resolveFrameCompression();
        // Runs after keyCodes is set; if the compression step above throws, this is skipped and
        // the old focus value stays.
        focusControlCapability = generateFocusControlCapability();

        MySpinLogger.logDebug(logCategory, "ClientDataV20x/frameCompression type: "
                + compressionTypeName(frameCompression));
    }

    /**
     * Resolves the actual frame compression to use:
     * <ol>
     * <li>if overrideCompression is set it will be used as frame compression,
     *  unless it is uncompressed (4), in which case no compression (0) is used</li>
     * <li>if overrideCompression is not set then JPEG is used if supported, else
     *  ZLIB if supported, else no compression</li>
     * </ol>
     *
     * @return the resolved frame compression
     * @throws IllegalArgumentException if the supported compressions contain no known type
     */
    private int resolveFrameCompression() {
        // Both inputs are logged at debug level before the choice, so a failed resolution still
        // shows them in the log.
        MySpinLogger.logDebug(logCategory,"ClientDataV20x/overrideCompression type: " + compressionTypeName(overrideCompression));
        MySpinLogger.logDebug(logCategory,"ClientDataV20x/supportedCompressions type: " + compressionTypeName(supportedCompressions));
        // An override of 0 means the client gave no hint, so the choice falls back to the
        // supported bitmask in priority order: JPEG (bit 1), then ZLIB (bit 2). For example,
        // supported 6 resolves to 2 (ZLIB), and supported 5 resolves to 1 (JPEG).
        if (overrideCompression == 0) {
            // Resolve the actual frame compression type used
            if ((supportedCompressions & 1) == 1) {
                // JPEG wins whenever bit 1 is set, whatever else the mask holds, for example 7 or
                // 15.
                return 1;
            } else if ((supportedCompressions & 2) == 2) {
                // Reached only when bit 1 is clear, for example with mask 2 or 10.
                return 2;
            } else if ((supportedCompressions & 4) == 4) {
                // Uncompressed alone, or with higher bits such as 12, resolves to 0.
                return 0;
            } else if (supportedCompressions == 0){
                //return none compression type if none is supported
                return 0;
            } else {
                // Unlike 1.1.x, a mask of 0 returned 0 above; only masks whose set bits all lie
                // above 4, such as 8 (named H264), end here.
                throw new IllegalArgumentException(
                        "Illegal compression type set: " + supportedCompressions);
            }
        } else if (overrideCompression == 4) {
            // An override of 4 maps to 0, the same value that supported 4 alone resolves to.
            return 0;
        } else {
            // Any other override, for example 8, is returned as is and is not checked against
            // supportedCompressions.
            return overrideCompression;
        }
    }

    /**
     * Return the frame compression to use.
     *
     * @return the frame compression to use
     */
    int getFrameCompression() {
        // Returns 0 until applyClientInit or setOverrideCompression has run.
        return frameCompression;
    }

    /**
     * Returns the supported compression as integer bitmask
     *
     * @return the supported compression as integer bitmask
     */
    int getSupportedCompressions() {
        // The raw mask as sent; setOverrideCompression does not change it.
        return supportedCompressions;
    }

    /**
     * Returns the compression the client wants to be used.
     *
     * @return the compression the client wants to be used
     */
    int getOverrideCompression() {
        // Holds the last value stored by applyClientInit or setOverrideCompression, even if
        // resolving it then threw.
        return overrideCompression;
    }

    /**
     * Returns true if the client supports the "InitiatePhoneCall" capability
     *
     * @return true if the client supports the "InitiatePhoneCall" capability;
     *         otherwise returns false
     */
    boolean supportsInitiatePhoneCall() {
        return (capabilities & 0x1) == 0x1;
    }

    /**
     * Returns true if the client supports the "NavigateTo" capability
     *
     * @return true if the client supports the "NavigateTo" capability; otherwise returns false
     */
    public boolean supportsNavigateTo() {
        return (capabilities & 0x2) == 0x2;
    }

    /**
     * Returns true if the client supports the "PositionInformation" capability
     *
     * @return true if the client supports the capability; otherwise returns false
     */
    boolean supportsPositionInformation() {
        // Bit 8 as sent by the client; no setting forces it here.
        return (capabilities & 0x8) == 0x8;
    }

    /**
     * Returns true if the KeyCodes info contains key code 1
     * @return true if key code 1 is defined, otherwise returns false
     */
    boolean containsKeyCodeOne() {
        boolean containsKeyCodeOne = false;
        // A null or empty key code list yields false.
        if (keyCodes != null && keyCodes.codes != null && keyCodes.codes.length > 0) {
            // Scans in order and stops at the first 1, so codes {3, 1, 1} return true after two
            // checks.
            for (int i=0; i < keyCodes.codes.length; i++){
               if (keyCodes.codes[i] == 1){
                   containsKeyCodeOne = true;
                   break;
               }
            }
        }
        return containsKeyCodeOne;
    }

    /**
     * Returns true if the client supports the "AudioHandling" capability
     *
     * @return true if the client supports the "AudioHandling" capability;
     *         otherwise returns false
     */
    boolean supportsAudioHandling() {
        return (capabilities & 0x10) == 0x10;
    }

    /**
     * Returns true if the client supports the "TwoWheeler" capability.
     *
     * @return true if the connected vehicle is a two wheeler.
     */
    boolean isTwoWheeler() {
        return (capabilities & 0x200) == 0x200;
    }

    /**
     * Bit 0x400, which capabilitiesName labels IsOtherVehicle.
     */
    boolean isOtherVehicle(){
        return (capabilities & 0x400) == 0x400;
    }

    /**
     * Bit 0x100, labelled RequiresFocusControl; this reads the client's flag and does not look at
     * the derived focusControlCapability.
     */
    boolean requiresFocusControl(){
        return (capabilities & 0x100) == 0x100;
    }

    /**
     * The four-way set is the union of the two two-way sets. Because each two-way set is a subset
     * of it, the four-way check must run first.
     */
    private static final List<Integer> arrowFourWayKeys = Arrays.asList(12, 14, 30, 31, 32, 33); // keyCodes ARROW_4_WAY
    /**
     * Each two-way set is 12 and 14 plus one of the two pairs that make up the four-way set.
     */
    private static final List<Integer> arrowTwoWayKeysOne = Arrays.asList(12, 14, 30, 31);
    private static final List<Integer> arrowTwoWayKeysTwo = Arrays.asList(12, 14, 32, 33);
    /**
     * The knob set shares 12 and 14 with the arrow sets, so one key list can match an arrow set
     * and the knob set together.
     */
    private static final List<Integer> knobKeys = Arrays.asList(12, 14, 20, 21);

    /**
     * Arrow results are exclusive (4, or else 2), and the knob bit is ORed on top of them. For
     * example, codes {12, 14, 30, 31, 20, 21} give 2 | 1 = 3. Null or empty codes give 0.
     */
    private int generateFocusControlCapability() {
        int capability = 0;
        if (keyCodes == null || keyCodes.codes == null || !(keyCodes.codes.length > 0)) {
            // No FocusControl Capability
            MySpinLogger.logDebug(logCategory, "ClientDataV20x/generateFocusControlCapability, No FocusControl Support");
            return capability;
        }

        // Boxed into a list so containsAll can test whole sets; the order of the client's array
        // does not matter.
        final List<Integer> keyCodesList = toIntegerList(keyCodes.codes);
        // Traced: codes {12, 14, 32, 33} fail the four-way set and the first two-way set (no 30 or
        // 31) and match the second, giving 2.
        if (keyCodesList.containsAll(arrowFourWayKeys)) {
            MySpinLogger.logDebug(logCategory, "ClientDataV20x/generateFocusControlCapability, ARROW_4_WAY found");
            capability = 4;
        } else if (keyCodesList.containsAll(arrowTwoWayKeysOne)) {
            MySpinLogger.logDebug(logCategory, "ClientDataV20x/generateFocusControlCapability, ARROW_2_WAY_1 found");
            capability = 2;
        } else if (keyCodesList.containsAll(arrowTwoWayKeysTwo)) {
            MySpinLogger.logDebug(logCategory, "ClientDataV20x/generateFocusControlCapability, ARROW_2_WAY_2 found");
            capability = 2;
        }

        // Checked on its own, not in the else chain, so codes {12, 14, 20, 21} alone give 1, and
        // codes holding both the four-way and knob sets give 4 | 1 = 5.
        if (keyCodesList.containsAll(knobKeys)) {
            MySpinLogger.logDebug(logCategory, "ClientDataV20x/generateFocusControlCapability, KNOB found");
            capability |= 1;
        }

        // Key codes were present but none of the complete sets matched.
        if (capability == 0) {
            // no known capability found
            MySpinLogger.logWarning(logCategory, "ClientDataV20x/generateFocusControlCapability, Unhandled Capability found with the supported keyCodes: " + keyCodesList);
        }
        // For example, codes {12, 14} return 0 after the warning.
        return capability;
    }

    /**
     * Duplicates are kept in the list. containsAll ignores them, so they do not change the result.
     */
    private List<Integer> toIntegerList(final int[] array) {
        // Sized to the array, so the appends need no regrowth.
        final List<Integer> result = new ArrayList<Integer>(array.length);
        for (int i = 0; i < array.length; i = i + 1) {
            // Index i always equals the current size, so this is a plain append.
            result.add(i, array[i]);
        }
        return result;
    }

    int getFocusControlCapability() {
        return focusControlCapability;
    }

    boolean hasFocusControlFourWay() {
        // Tests only bit 4; the two-way (2) and knob (1) bits are reachable only through
        // getFocusControlCapability.
        return (focusControlCapability & 4) == 4;
    }

    /**
     * Only single values and 15 (all four bits, 1|2|4|8) have names. A combined mask such as 3
     * prints as UNKNOWN_COMPRESSION_TYPE.
     */
    static String compressionTypeName(final int compressionType) {
        switch (compressionType) {
        case 0:
            return "None";
        case 1:
            return "JPEG";
        case 2:
            return "ZLIB";
        case 4:
            return "Uncompressed";
        case 8:
            return "H264";
        case 15:
            return "All";
        default:
            return "UNKNOWN_COMPRESSION_TYPE: [" + compressionType + "]";
        }
    }

    private String pixelFormatName(final int pixelFormat) {
        // Codes 1 to 4 have names; the cases are listed in a different order from the 1.1.x
        // helper, but the mapping is the same.
        switch (pixelFormat) {
        case 1:
            return "RGB888";
        case 2:
            return "RGB565";
        case 3:
            return "ARGB8888";
        case 4:
            return "RGBA888";
        default:
            return "UNKNOWN_PIXEL_FORMAT: [" + pixelFormat + "]";
        }
    }

    private String pixelEndiannessName(final int pixelEndianness) {
        switch (pixelEndianness) {
        case 1:
            return "BigEndian";
        case 2:
            return "LittleEndian";
        default:
            return "UNKNOWN_PIXEL_ENDIANNESS: [" + pixelEndianness + "]";
        }
    }

    /**
     * 4095 is 0xFFF, which means all twelve bits listed below are set. Any other mask lists each
     * set bit's name followed by "; ". Bits above 0x800 are not named.
     */
    private String capabilitiesName(final int capabilities) {
        if (capabilities == 0) {
            return "None";
        } else if (capabilities == 4095){
            return "All";
        }
        String capabilitiesName = "";
        if ((capabilities & 0x1) == 0x1) {
            capabilitiesName += "InitiatePhoneCall; ";
        }
        if ((capabilities & 0x2) == 0x2) {
            capabilitiesName += "NavigateTo; ";
        }
        if ((capabilities & 0x4) == 0x4) {
            capabilitiesName += "ScreenCopy; ";
        }
        if ((capabilities & 0x8) == 0x8) {
            capabilitiesName += "PositionInformation; ";
        }
        if ((capabilities & 0x10) == 0x10) {
            capabilitiesName += "AudioHandling; ";
        }
        if ((capabilities & 0x20) == 0x20) {
            capabilitiesName += "PacketExtensions; ";
        }
        if ((capabilities & 0x40) == 0x40) {
            capabilitiesName += "PartialFrameUpdate; ";
        }
        if ((capabilities & 0x80) == 0x80) {
            capabilitiesName += "NoHomeButton; ";
        }
        if ((capabilities & 0x100) == 0x100) {
            capabilitiesName += "RequiresFocusControl; ";
        }
        if ((capabilities & 0x200) == 0x200) {
            capabilitiesName += "IsTwoWheeler; ";
        }
        if ((capabilities & 0x400) == 0x400) {
        	capabilitiesName += "IsOtherVehicle; ";
        }
        if ((capabilities & 0x800) == 0x800) {
        	capabilitiesName += "ScreenRequest; ";
        }
        // For example, 0x11 yields "InitiatePhoneCall; AudioHandling; ", with the trailing
        // separator kept.
        return capabilitiesName;
    }

    /**
     * Returned as sent in the frame format and not included in toString.
     */
    int getColorSpace() {
        return colorSpace;
    }
    
    @Override
    public String toString() {
        // Shows the supported and override values but not the resolved frameCompression,
        // colorSpace or key codes.
        return "ClientData [_protocolVersion=" + major + "."
                + minor + "." + build + "_name="
                + name + ", _screenWidth=" + screenWidth
                + ", _screenHeight=" + screenHeight
                + ", _supportedCompressionTypes="
                + compressionTypeName(supportedCompressions)
                + ", _overrideCompressionType="
                + compressionTypeName(overrideCompression)
                + ", _pixelFormat=" + pixelFormatName(pixelFormat)
                + ", _pixelEndianness="
                + pixelEndiannessName(pixelEndianness)
                + ", _capabilities="
                + capabilitiesName(capabilities) + "]";
    }

    /**
     * frameCompression is re-resolved on every change so it stays consistent with the override.
     * With override 0 this can throw, as resolveFrameCompression does.
     */
    void setOverrideCompression(int compression) {
        overrideCompression = compression;
        frameCompression = resolveFrameCompression();
    }

    /**
     * Checks if the client is ready to process further communication.
     *
     * @return always true
     */
    boolean isReady() {
        // There is no precondition here; this always reports ready.
        return true;
    }

}
