/*
 * Turns captured bitmaps into compressed frame data and copies it into the service's shared frame
 * memory. The constructor and updateAttributes record the frame size and pixel layout and drop the
 * output buffer, and setCompression fixes the mode. compress then sizes the buffer from width and
 * height, has the native handler fill it and writes out the bytes it used. Call updateAttributes
 * whenever the frame size changes, because the buffer is only sized while it is null.
 */
package com.bosch.myspin.serversdk.compression;

import android.graphics.Bitmap;

import com.bosch.myspin.keyboardlib.ClientSharedMemory;
import com.bosch.myspin.keyboardlib.SharedMemory;

import java.io.IOException;

/**
 * Compresses the captured frames in the format of the head unit and writes them into the frame
 * memory of the service.
 */
public class FrameCompressor {
    private final NativeCompressionHandler handler;
    private int width;
    private int height;
    private int pixelFormat;
    private int endianness;
    private int compressionMode;
    private byte[] buffer;

    /**
     * @param bitmapFormatChanged true if the bitmaps are in another format than the head unit's
     *                            pixel format; the pixels are always read as ARGB and converted,
     *                            so both cases are handled alike
     */
    public FrameCompressor(NativeCompressionHandler handler, int width, int height, int pixelFormat,
            int endianness, boolean bitmapFormatChanged) {
        this.handler = handler;
        updateAttributes(width, height, pixelFormat, endianness, bitmapFormatChanged);
    }

    /**
     * Takes over a new frame size and pixel format.
     */
    public void updateAttributes(int width, int height, int pixelFormat, int endianness, boolean bitmapFormatChanged) {
        this.width = width;
        this.height = height;
        this.pixelFormat = pixelFormat;
        this.endianness = endianness;
        // Dropping the buffer makes the next compress allocate one that fits the new width and
        // height.
        buffer = null;
    }

    /**
     * Sets the compression mode from the head unit's client data.
     */
    public void setCompression(int supportedCompressions, int overrideCompression, int compressionType) {
        // Until this is called the mode keeps the int default of 0, which means no compression.
        compressionMode = resolveCompressionMode(supportedCompressions, overrideCompression, compressionType);
    }

    /**
     * Returns the compression of the frames: 0 none, 1 JPEG, 2 ZLIB.
     */
    public int getCompressionMode() {
        return compressionMode;
    }

    /**
     * Picks the compression like the head unit's client data does: an override wins (4, i.e.
     * uncompressed, gives 0); else the first supported type in the order JPEG (1), ZLIB (2),
     * uncompressed (4); without supported types (protocol 1.0) the compression type is used.
     */
    public static int resolveCompressionMode(int supportedCompressions, int overrideCompression, int compressionType) {
        // Example: supported 6 (the ZLIB and uncompressed bits) with no override skips the JPEG
        // bit and returns 2. An override of 4 returns 0 whatever bits are supported.
        if (overrideCompression != 0) {
            return overrideCompression == 4 ? 0 : overrideCompression;
        }
        if ((supportedCompressions & 1) == 1) {
            return 1;
        }
        if ((supportedCompressions & 2) == 2) {
            return 2;
        }
        if ((supportedCompressions & 4) == 4) {
            return 0;
        }
        return compressionType;
    }

    /**
     * Compresses the bitmap into the shared memory and returns the size of the data.
     *
     * @throws IOException if the memory cannot be written or the frame does not fit
     */
    public int compress(Bitmap bitmap, SharedMemory memory) throws IOException {
        // Only ClientSharedMemory offers write, so any other memory is refused before a buffer is
        // allocated.
        if (!(memory instanceof ClientSharedMemory)) {
            throw new IOException("Shared memory is not writable: " + memory);
        }
        if (buffer == null) {
            // Room for 4 bytes per pixel plus the zlib overhead of incompressible data.
            int rawSize = width * height * 4;
            // Example: 800 by 480 pixels gives 1,536,000 raw bytes, plus 1,536 and 64, for
            // 1,537,600 bytes.
            buffer = new byte[rawSize + rawSize / 1000 + 64];
        }
        int size = handler.compress(bitmap, buffer, buffer.length, 0, compressionMode, pixelFormat, endianness);
        // A size of 0 is taken to mean the frame did not fit, so nothing is written to the memory.
        if (size == 0) {
            throw new IOException("Frame does not fit into " + buffer.length + " bytes");
        }
        ((ClientSharedMemory) memory).write(buffer, size);
        return size;
    }

    /**
     * Releases the frame buffer.
     */
    public void release() {
        // The next compress allocates the buffer again, so the compressor still works after a
        // release.
        buffer = null;
    }
}
