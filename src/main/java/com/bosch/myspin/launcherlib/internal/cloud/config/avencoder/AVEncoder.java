package com.bosch.myspin.launcherlib.internal.cloud.config.avencoder;

import android.content.Context;
import android.content.res.AssetManager;

import java.io.IOException;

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

    private native String getAVEncoder(AssetManager assetManager, String value);

}
