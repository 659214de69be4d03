/*
 * Shared base for the micro service clients: it reads the cloud base URL from CloudConfiguration
 * once, at construction, and supplies the encoder library path that device registration sends.
 */
package com.bosch.myspin.keyboardlib;

import android.content.Context;

import com.bosch.myspin.launcherlib.internal.cloud.config.avencoder.AVEncoder;

import java.io.IOException;

/**
 * Base class for the cloud micro service clients.
 * This class also used by {@link MicroServiceCredentialManager}
 */
public abstract class CloudServiceBase {

    protected String baseUrl;

    protected CloudServiceBase(Context context) {
        this.baseUrl = CloudConfiguration.getInstance(context).getCloudUrl();
    }

    protected static String getEncoderLibraryPath(Context context) throws IOException {
        AVEncoder encoder = new AVEncoder(context);
        return encoder.encode("encoder/libaencoder.so");
    }
}
