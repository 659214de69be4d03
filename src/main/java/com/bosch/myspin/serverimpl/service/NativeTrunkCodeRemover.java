package com.bosch.myspin.serverimpl.service;

/**
 * Removes a redundant trunk code from phone numbers. The work is done by a native library, which
 * this build does not hold: the call then throws UnsatisfiedLinkError, which the caller handles
 * by keeping the number as it is.
 */
public final class NativeTrunkCodeRemover {

    private static final String LIBRARY = "trunkcoderemover";

    private NativeTrunkCodeRemover() {
    }

    /**
     * Returns the number without a redundant trunk code.
     *
     * @throws UnsatisfiedLinkError if the native library is not available
     */
    public static String removeRedundantTrunkCode(String phoneNumber) {
        System.loadLibrary(LIBRARY);
        return nativeRemoveRedundantTrunkCode(phoneNumber);
    }

    private static native String nativeRemoveRedundantTrunkCode(String phoneNumber);
}
