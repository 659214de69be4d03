/*
 * Turns the protocol's pixel format and compression codes into a byte size per pixel and into the
 * compression claimed for a frame; it holds no state.
 */
package com.bosch.myspin.keyboardlib;

/**
 * Pixel format and frame compression codes of the protocol: pixel format 1 RGB888, 2 RGB565,
 * 3 ARGB8888, 4 RGBA8888; compression 0 none, 1 JPEG, 2 ZLIB, 4 uncompressed, 8 H264.
 */
final class PixelFormatUtil {

    private PixelFormatUtil() {
    }

    /**
     * @return the bytes one pixel takes; 4, the largest, for an unknown format so any frame fits
     */
    static int getBytesPerPixel(int pixelFormat) {
        // Example: RGB565 (2) gives 2, so an 800 × 480 frame needs 768000 bytes; an unknown code 7
        // gives 4, so 1536000 bytes.
        switch (pixelFormat) {
            case 1:
                return 3;
            case 2:
                return 2;
            default:
                return 4;
        }
    }

    /**
     * Compression to claim for one frame: the mode the frame was compressed with, or uncompressed
     * (4) when it gives none (0), whatever the client's frame compression was when the link began
     * (the client may have overridden it since).
     */
    static int frameCompression(int compressionType, int compressionMode) {
        // Example: mode 2 (ZLIB) returns 2, and mode 0 returns 4.
        return compressionMode != 0 ? compressionMode : 4;
    }
}
