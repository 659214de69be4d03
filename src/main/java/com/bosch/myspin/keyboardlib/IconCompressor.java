package com.bosch.myspin.keyboardlib;

import android.graphics.Bitmap;

import com.bosch.myspin.serversdk.compression.NativeCompressionHandler;

import java.util.Arrays;

class IconCompressor {
    private static final MySpinLogger.LogCategory logCategory = MySpinLogger.LogCategory.DeepHMIIntegration;
    private NativeCompressionHandler nativeCompressor;

    IconCompressor() {
        nativeCompressor = NativeCompressionHandler.getInstance();
    }

    /**
     * Compress provided input bitmap according to the provided parameters
     * @param inputBitmap bitmap input
     * @param requestedWidth resulting bitmap width
     * @param requestedHeight resulting bitmap height
     * @param compressionType requested type of compression, 2 for ZLIB, 0 or 4 for none
     * @param externalEndianness external endianness, 0 for LITTLE, 1 for BIG
     * @param pixelFormatInput pixelformat of the input bitmap, 3 - for ARGB8888, 4 for RGBA8888
     * @return result buffer filled with the data to be sent to IVI
     */
    byte[] compressIcon(Bitmap inputBitmap, int requestedWidth, int requestedHeight, int compressionType, int pixelFormatInput, int externalEndianness) {
        MySpinLogger.info(logCategory, "IconCompressor/compressIcon with compressionType: " + compressionTypeName(compressionType)
                + " pixel format:" + pixelFormatName(pixelFormatInput) + " pixel endianness: " + endiannessName(externalEndianness));

        byte[] resultingBuffer = new byte[0];

        // A null bitmap or a non-positive size returns an empty array, which the caller sends as
        // an empty icon.
        if (inputBitmap == null || requestedWidth <= 0 || requestedHeight <= 0) {
            MySpinLogger.info(logCategory, "IconCompressor/compressIcon detected invalid input parameters, will return empty buffer");
            return resultingBuffer;
        }

        // The buffer is sized for 4 bytes per pixel; for example, 64x64 needs 16384 bytes. The int
        // product overflows above about 536 million pixels.
        int requiredBufferSize = calculateBufferSize(requestedWidth, requestedHeight);
        byte[] buffer = new byte[requiredBufferSize];
        // With filter set to false, scaling is done without bilinear filtering.
        Bitmap resizedBitmap = Bitmap.createScaledBitmap(inputBitmap, requestedWidth, requestedHeight, false);

        // Callers pass pixel format before endianness, matching this parameter order.
        int resultingBufferSize = nativeCompressor.compress(resizedBitmap, buffer, requiredBufferSize,
                                  0, compressionType, pixelFormatInput, externalEndianness);

        MySpinLogger.info(logCategory, "IconCompressor/compressIcon result buffer size: " + resultingBufferSize);
        // The array is trimmed to the byte count the compressor reports, so the packet length
        // matches the data.
        resultingBuffer = Arrays.copyOf(buffer, resultingBufferSize);
        return resultingBuffer;
    }

    /**
     * calculate byte size buffer required to handle input of provided resolution
     * @param requestedWidth surface width
     * @param requestedHeight surface height
     * @return required buffer size in bytes
     */
    private static int calculateBufferSize(int requestedWidth, int requestedHeight) {
        return 4*requestedWidth*requestedHeight; //4 bytes per pixel
    }

    private static String endiannessName(int endianness) {
        return endianness == 1 ? "BigEndian" : "LittleEndian";
    }

    private static String pixelFormatName(int pixelFormat) {
        switch (pixelFormat) {
            case 2:
                return "RGB565";
            case 3:
                return "ARGB8888";
            case 4:
                return "RGBA8888";
            default:
                return "UnknownFormat";
        }
    }

    private static String compressionTypeName(int compressionType) {
        switch (compressionType) {
            case 1:
                return "JPEG";
            case 2:
                return "ZLIB";
            default:
                return "NONE";
        }
    }
}
