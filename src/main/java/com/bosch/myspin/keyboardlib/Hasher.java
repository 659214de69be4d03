/*
 * Turns a string into its SHA-256 digest through the JDK MessageDigest.
 */
package com.bosch.myspin.keyboardlib;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

/**
 * SHA-256 hashing of identifiers, used for the micro service device id.
 */
public final class Hasher {

    private Hasher() {
    }

    /**
     * @param value the text to hash, taken as UTF-8.
     * @return the 32-byte SHA-256 digest.
     */
    public static byte[] hash(String value) {
        try {
            // Gets a fresh digest per call, so concurrent callers share no state; a null value
            // throws NullPointerException at getBytes.
            return MessageDigest.getInstance("SHA-256").digest(value.getBytes(StandardCharsets.UTF_8));
        } catch (NoSuchAlgorithmException e) {
            // Every Java platform must provide SHA-256, so this path is not expected in practice.
            throw new IllegalStateException("SHA-256 not available", e);
        }
    }
}
