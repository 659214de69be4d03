package com.bosch.myspin.keyboardlib;

import com.bosch.myspin.launcherlib.AppDescriptor;

/**
 * Custom exception for a class of problems concerning the whitelist feature.
 */
public class UnavailableWhitelistException extends KeyboardException {

    /**
     * Creates an exception with specified detail message.
     *
     * @param appDescriptor whitelist invalid
     */
    public UnavailableWhitelistException(AppDescriptor appDescriptor) {
        // appDescriptor must not be null; only its name appears in the message.
        super("The whitelist (" + appDescriptor.getName() + ") is not an available whitelist.");
    }

}
