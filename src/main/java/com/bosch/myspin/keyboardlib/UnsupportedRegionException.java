package com.bosch.myspin.keyboardlib;

import com.bosch.myspin.launcherlib.Region;

/**
 * The Exception is thrown in case a region is not supported.
 */
public class UnsupportedRegionException extends KeyboardException {

    /**
     * Constructor for a new exception
     *
     * @param region
     *         the associated region
     */
    public UnsupportedRegionException(final Region region) {
        // region must not be null; the message combines its toString() and its display name.
        super("The region (" + region.toString() + " - " + region.getDisplayName(null) + ") is not a supported region.");
    }

    /**
     * Creates a new exception
     *
     * @param detailMessage
     *         the detail message
     * @param throwable
     *         the cause
     */
    public UnsupportedRegionException(final String detailMessage, final Throwable throwable) {
        // Keeps the cause so the original stack trace is preserved.
        super(detailMessage, throwable);
    }
}
