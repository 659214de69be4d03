/*
 * Turns an Android Bitmap into bytes for the head unit, in one of three ways chosen by
 * compressionType. JPEG is encoded straight from the bitmap. Otherwise the raw pixels from
 * toPixelBytes are either deflated with zlib or copied unchanged. The shared singleton keeps no
 * mutable state: every compress call builds its own stream or Deflater, so calls do not depend on
 * each other. Results are written at offset into the caller's array, and a return of 0 means the
 * data did not fit.
 */
package com.bosch.myspin.serversdk.compression;

import android.graphics.Bitmap;

import java.io.ByteArrayOutputStream;
import java.util.zip.Deflater;

/**
 * Converts bitmaps into the pixel format of the head unit and compresses them. Pixel formats:
 * 2 RGB565, 3 ARGB8888, 4 RGBA8888; endianness 0 little, 1 big; compression types: 1 JPEG,
 * 2 ZLIB, any other value uncompressed. zlib is done with java.util.zip.
 */
public final class NativeCompressionHandler {

    private static final NativeCompressionHandler INSTANCE = new NativeCompressionHandler();
    private static final int JPEG_QUALITY = 80;

    private NativeCompressionHandler() {
    }

    public static NativeCompressionHandler getInstance() {
        return INSTANCE;
    }

    /**
     * Writes the bitmap, converted and compressed, into the output buffer.
     *
     * @param bitmap          the image
     * @param output          the target buffer
     * @param capacity        the number of bytes of the buffer that may be used
     * @param offset          the position in the buffer where the data starts
     * @param compressionType 1 JPEG, 2 ZLIB, other values uncompressed
     * @param pixelFormat     the target pixel format (not used for JPEG)
     * @param endianness      the target byte order of a pixel (not used for JPEG)
     * @return the number of bytes written, 0 if the result does not fit into the buffer
     */
    public int compress(Bitmap bitmap, byte[] output, int capacity, int offset, int compressionType,
            int pixelFormat, int endianness) {
        // Room left after offset, bounded by both capacity and the real array length; e.g.
        // capacity 1000, length 800 and offset 100 give 700.
        int available = Math.min(capacity, output.length) - offset;
        if (compressionType == 1) {
            ByteArrayOutputStream jpeg = new ByteArrayOutputStream();
            bitmap.compress(Bitmap.CompressFormat.JPEG, JPEG_QUALITY, jpeg);
            if (jpeg.size() > available) {
                return 0;
            }
            System.arraycopy(jpeg.toByteArray(), 0, output, offset, jpeg.size());
            return jpeg.size();
        }
        byte[] pixels = toPixelBytes(bitmap, pixelFormat, endianness);
        if (compressionType == 2) {
            Deflater deflater = new Deflater();
            try {
                deflater.setInput(pixels);
                deflater.finish();
                int size = deflater.deflate(output, offset, available);
                // deflate writes only what fits into available bytes; if the stream is not
                // finished the output was cut short, so the partial bytes are reported as 0.
                return deflater.finished() ? size : 0;
            } finally {
                // Releases the deflater's resources on every path, including exceptions.
                deflater.end();
            }
        }
        if (pixels.length > available) {
            return 0;
        }
        System.arraycopy(pixels, 0, output, offset, pixels.length);
        return pixels.length;
    }

    private static byte[] toPixelBytes(Bitmap bitmap, int pixelFormat, int endianness) {
        int width = bitmap.getWidth();
        int height = bitmap.getHeight();
        int[] argb = new int[width * height];
        bitmap.getPixels(argb, 0, width, 0, 0, width, height);
        int bytesPerPixel = pixelFormat == 2 ? 2 : 4;
        byte[] result = new byte[argb.length * bytesPerPixel];
        int position = 0;
        for (int color : argb) {
            int value;
            if (pixelFormat == 2) {
                // Keeps the top 5 red, 6 green and 5 blue bits; opaque pure red 0xFFFF0000 becomes
                // 0xF800.
                value = ((color >> 8) & 0xF800) | ((color >> 5) & 0x07E0) | ((color >> 3) & 0x001F);
            } else if (pixelFormat == 4) {
                // Rotates alpha from the top byte to the bottom: 0x80112233 becomes 0x11223380.
                value = (color << 8) | (color >>> 24);
            } else {
                // Format 3 and any unknown format keep ARGB as is, 4 bytes per pixel.
                value = color;
            }
            for (int i = 0; i < bytesPerPixel; i++) {
                // Little endian emits the low byte first: RGB565 0xF800 gives 00 F8, big endian
                // gives F8 00.
                int shift = endianness == 1 ? (bytesPerPixel - 1 - i) * 8 : i * 8;
                result[position++] = (byte) (value >> shift);
            }
        }
        return result;
    }
}
