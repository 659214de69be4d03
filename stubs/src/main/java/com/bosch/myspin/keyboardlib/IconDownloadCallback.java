// Stands in for the cloud client library's file download callback (cloud client core).
package com.bosch.myspin.keyboardlib;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.atomic.AtomicBoolean;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.Response;

/**
 * Writes a downloaded file and counts the latch down; a failed download clears success and
 * leaves no file behind.
 */
public class IconDownloadCallback implements Callback {

    private final File target;
    private final CountDownLatch latch;
    private final AtomicBoolean success;

    public IconDownloadCallback(File target, CountDownLatch latch, AtomicBoolean success) {
        this.target = target;
        this.latch = latch;
        this.success = success;
    }

    @Override
    public void onFailure(Call call, IOException e) {
        success.set(false);
        latch.countDown();
    }

    @Override
    public void onResponse(Call call, Response response) {
        try (Response r = response) {
            if (!r.isSuccessful() || r.body() == null) {
                throw new IOException("Download of " + target.getName() + " failed: " + r.code());
            }
            try (OutputStream out = new FileOutputStream(target)) {
                out.write(r.body().bytes());
            }
        } catch (IOException e) {
            target.delete();
            success.set(false);
        } finally {
            latch.countDown();
        }
    }
}
