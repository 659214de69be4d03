package com.bosch.myspin.launcherlib.internal.cloud.config.avencoder;

import android.content.Context;
import android.content.res.AssetManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Wrapper around the native "video" library. Implemented in jni.
 */
public class AVEncoder {

    /**
     * Flag if loadLibrary was invoked, so the native library is only loaded once.
     */
    private static boolean libraryLoaded = false;

    private Context context;

    public AVEncoder(Context context) {
        // The library loads on the first construction rather than at class load, so later
        // instances skip loadLibrary.
        if (!libraryLoaded) {
            System.loadLibrary("video");
            libraryLoaded = true;
        }
        this.context = context;
    }

    /**
     * Passes the given value together with the app assets to the native library.
     */
    public String encode(String value) throws IOException {
        // Assets come from the context given at construction; the native code receives the
        // AssetManager each call.
        return getAVEncoder(this.context.getAssets(), value);
    }

    /**
     * Copies the given asset unchanged into the app's files folder and returns the path of the copy.
     */
    public String extractEncoder(String assetPath) throws IOException {
        File target = new File(context.getFilesDir(), assetPath);
        if (!target.getParentFile().isDirectory() && !target.getParentFile().mkdirs()) {
            throw new IOException("Couldn't create " + target.getParent());
        }
        try (InputStream in = context.getAssets().open(assetPath);
                OutputStream out = new FileOutputStream(target)) {
            byte[] buffer = new byte[8192];
            int len;
            while ((len = in.read(buffer)) > 0) {
                out.write(buffer, 0, len);
            }
        }
        return target.getAbsolutePath();
    }

    private native String getAVEncoder(AssetManager assetManager, String value);

}
