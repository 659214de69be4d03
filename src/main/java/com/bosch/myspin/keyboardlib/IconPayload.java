/*
 * Immutable holder of one prepared icon; every field is set once in the constructor and returned
 * as is.
 */
package com.bosch.myspin.keyboardlib;

/**
 * An app icon prepared for the client: the compressed bytes and how to read them.
 */
public class IconPayload {
    private final String identifier;
    private final int iconType;
    private final int format;
    private final int dataSize;
    private final byte[] data;

    /**
     * @param identifier the app the icon belongs to
     * @param iconType   the app's display mode
     * @param format     the compression of the data
     * @param dataSize   the number of bytes of the data
     * @param data       the compressed icon, empty when none could be made
     */
    public IconPayload(String identifier, int iconType, int format, int dataSize, byte[] data) {
        this.identifier = identifier;
        this.iconType = iconType;
        this.format = format;
        // dataSize is stored as given, not derived from data.length, so callers must keep the two
        // consistent.
        this.dataSize = dataSize;
        this.data = data;
    }

    public String getIdentifier() {
        return identifier;
    }

    public int getIconType() {
        return iconType;
    }

    public int getFormat() {
        return format;
    }

    public int getDataSize() {
        return dataSize;
    }

    public byte[] getData() {
        // Returns the stored array itself, so changes made by the caller show through this object.
        return data;
    }
}
