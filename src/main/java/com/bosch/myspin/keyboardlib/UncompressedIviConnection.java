/*
 * Sends frames through the base connection and deflates them first when the frame has flags 0 and
 * the client data asks for compression type 2; such a frame is then sent with flags 2 in place of
 * 0. Every other frame passes through unchanged.
 */
package com.bosch.myspin.keyboardlib;

import android.os.Bundle;

import java.io.ByteArrayOutputStream;
import java.util.zip.Deflater;

/**
 * Connection to a head unit of the 1.0.x protocol. Newer client apps are not told its compression
 * type, so they deliver uncompressed frames; this connection compresses them itself (zlib) when the
 * head unit wants ZLIB (2).
 */
public class UncompressedIviConnection extends IviConnection {

    public UncompressedIviConnection(ProtocolStack stack, ConnectionContext context) {
        super(stack, context);
    }

    @Override
    public void sendFrame(byte[] frame, int flags) {
        Bundle clientData = getClientData();
        if (flags == 0 && clientData != null
                && clientData.getInt("com.bosch.myspin.clientdata.KEY_COMPRESSIONTYPE") == 2) {
            super.sendFrame(deflate(frame), 2);
        } else {
            super.sendFrame(frame, flags);
        }
    }

    private static byte[] deflate(byte[] data) {
        Deflater deflater = new Deflater();
        deflater.setInput(data);
        deflater.finish();
        // The buffer starts at half the input plus 64 bytes and grows as needed; the 16 KB chunk
        // is filled and drained until the deflater reports the end.
        ByteArrayOutputStream out = new ByteArrayOutputStream(data.length / 2 + 64);
        byte[] chunk = new byte[16384];
        while (!deflater.finished()) {
            out.write(chunk, 0, deflater.deflate(chunk));
        }
        // end frees the deflater's native memory at once instead of leaving it to garbage
        // collection.
        deflater.end();
        return out.toByteArray();
    }
}
