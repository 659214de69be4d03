// Stands in for the cloud client library's file helpers (cloud client core).
package com.bosch.myspin.keyboardlib;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.math.BigInteger;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

/**
 * File helpers of the whitelist icon folder. Hashes are lowercase hex SHA-256 digests.
 */
public final class FileUtil {

    private FileUtil() {
    }

    /** @return the file of a "file://" URL */
    public static File toFile(String url) {
        return new File(url.startsWith("file://") ? url.substring("file://".length()) : url);
    }

    /** @return true if the file exists and its hash equals the given one, ignoring case */
    public static boolean hasHash(File file, String hash) throws IOException {
        return file.isFile() && computeHash(file).equalsIgnoreCase(hash);
    }

    /** @return the hash of the file's content */
    public static String computeHash(File file) throws IOException {
        try (InputStream in = new FileInputStream(file)) {
            MessageDigest digest = MessageDigest.getInstance("SHA-256");
            byte[] buffer = new byte[8192];
            int len;
            while ((len = in.read(buffer)) > 0) {
                digest.update(buffer, 0, len);
            }
            return String.format("%064x", new BigInteger(1, digest.digest()));
        } catch (NoSuchAlgorithmException e) {
            throw new IOException(e);
        }
    }

    public static boolean delete(File file) {
        return file.delete();
    }
}
