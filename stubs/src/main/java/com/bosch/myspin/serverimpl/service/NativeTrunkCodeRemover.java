// Stands in for the native trunk-code library (trunkcoderemover, loaded for MySpinService's phone calls).
package com.bosch.myspin.serverimpl.service;

/**
 * Plain stand-in for the native library that removes a redundant trunk code from phone numbers,
 * which cannot be had: loading it throws UnsatisfiedLinkError, which the caller handles by keeping
 * the number as it is.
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
