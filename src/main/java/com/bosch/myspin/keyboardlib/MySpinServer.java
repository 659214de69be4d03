/*
 * Eagerly created singleton that reports the service's class name and a dotted version string
 * computed from SdkInfo's integer version.
 */
package com.bosch.myspin.keyboardlib;

import com.bosch.myspin.serverimpl.service.MySpinService;
import com.bosch.myspin.serversdk.SdkInfo;

/**
 * Name and version of the built-in MySpin server (the protocol service).
 */
public final class MySpinServer {

    private static final MySpinServer instance = new MySpinServer();

    private MySpinServer() {
    }

    /**
     * @return the server info
     */
    public static MySpinServer getInstance() {
        return instance;
    }

    /**
     * @return the name of the server
     */
    public String getName() {
        // Taken from the class's simple name, so renaming MySpinService changes the reported name.
        return MySpinService.class.getSimpleName();
    }

    /**
     * @return the version of the server, e.g. "2.7.0"
     */
    public String getVersionName() {
        final int version = SdkInfo.getVersion();
        // Splits the integer into two-digit fields: 20700 gives 20700/10000 = 2, 20700/100%100 = 7
        // and 20700%100 = 0, so "2.7.0". The fields are not zero-padded, so 20705 gives "2.7.5".
        return (version / 10000) + "." + (version / 100 % 100) + "." + (version % 100);
    }
}
