/*
 * Opens a head unit attached as a USB accessory. It polls the USB service until an accessory can
 * be opened or the configured timeout has passed. The returned link reads and writes through
 * streams on the accessory's single file descriptor, and closing the link closes that descriptor.
 */
package com.bosch.myspin.keyboardlib;

import android.content.Context;
import android.hardware.usb.UsbAccessory;
import android.hardware.usb.UsbManager;
import android.os.ParcelFileDescriptor;
import android.os.SystemClock;

import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * A head unit attached as USB accessory.
 */
public class AccessoryConnectionData extends ConnectionSource {

    /**
     * Pause between attempts to find and open an accessory while waiting for the deadline.
     */
    private static final long POLL_INTERVAL_MS = 100;

    public AccessoryConnectionData(int timeout) {
        super(timeout);
    }

    @Override
    public String getName() {
        return "USB accessory";
    }

    @Override
    ProtocolSettings.ConnectionType getConnectionType() {
        return ProtocolSettings.ConnectionType.ACCESSORY;
    }

    @Override
    Link open(Context context) throws IOException {
        UsbManager usbManager = (UsbManager) context.getSystemService(Context.USB_SERVICE);
        if (usbManager == null) {
            throw new IOException("No USB service");
        }
        // The deadline uses uptime, so wall-clock changes do not shorten or stretch the wait.
        long end = SystemClock.uptimeMillis() + getTimeout();
        while (true) {
            UsbAccessory[] accessories = usbManager.getAccessoryList();
            if (accessories != null && accessories.length > 0) {
                // Only the first listed accessory is tried.
                final ParcelFileDescriptor descriptor = usbManager.openAccessory(accessories[0]);
                if (descriptor != null) {
                    // Both streams share the one descriptor, so closing the link ends both
                    // directions together.
                    final FileInputStream input = new FileInputStream(descriptor.getFileDescriptor());
                    final FileOutputStream output = new FileOutputStream(descriptor.getFileDescriptor());
                    return new Link() {
                        @Override
                        public InputStream getInputStream() {
                            return input;
                        }

                        @Override
                        public OutputStream getOutputStream() {
                            return output;
                        }

                        @Override
                        public void close() throws IOException {
                            descriptor.close();
                        }
                    };
                }
            }
            // The deadline is checked after an attempt, so even a timeout of 0 makes one attempt.
            // With a timeout of 1000 ms there are about eleven attempts, 100 ms apart.
            if (SystemClock.uptimeMillis() >= end) {
                throw new IOException("No USB accessory could be opened");
            }
            SystemClock.sleep(POLL_INTERVAL_MS);
        }
    }
}
