// Stands in for the cloud client library's whitelist storage (cloud client core).
package com.bosch.myspin.keyboardlib;

import com.google.gson.Gson;
import com.google.gson.JsonParseException;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.GeneralSecurityException;
import java.security.SecureRandom;
import java.util.Arrays;
import java.util.Date;

import javax.crypto.Cipher;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * Keeps the current whitelist and a fetched update in the storage folder, each encrypted with
 * AES-GCM under the storage key (random 12-byte IV in front of the cipher text).
 */
public final class WhitelistStorage {

    private static final Gson GSON = new Gson();
    private static final int IV_LENGTH = 12;
    private static SecretKeySpec key;
    private static File current;
    private static File update;

    private WhitelistStorage() {
    }

    /**
     * @param storageKey AES key (16, 24 or 32 bytes)
     * @param storagePath folder of the stored whitelists; created if missing
     */
    public static synchronized void init(byte[] storageKey, String storagePath) {
        key = new SecretKeySpec(storageKey, "AES");
        File folder = new File(storagePath);
        folder.mkdirs();
        current = new File(folder, "current");
        update = new File(folder, "update");
    }

    /** Reads a whitelist in its JSON form, e.g. the bundled asset; the stream is closed. */
    public static Whitelist readWhitelist(InputStream in) throws IOException {
        try (InputStream stream = in) {
            return BaseWhitelistHandler.read(stream.readAllBytes());
        }
    }

    public static synchronized boolean hasCurrent() {
        return current.isFile();
    }

    public static synchronized Whitelist loadCurrent() throws IOException {
        return load(current);
    }

    public static synchronized void saveCurrent(Whitelist whitelist) throws IOException {
        save(current, whitelist);
    }

    public static synchronized void deleteCurrent() {
        current.delete();
    }

    public static synchronized boolean hasUpdate() {
        return update.isFile();
    }

    public static synchronized Whitelist loadUpdate() throws IOException {
        return load(update);
    }

    public static synchronized void saveUpdate(Whitelist whitelist) throws IOException {
        save(update, whitelist);
    }

    public static synchronized void deleteUpdate() {
        update.delete();
    }

    /** Makes the stored update the current whitelist. */
    public static synchronized void commitUpdate() throws IOException {
        if (!update.renameTo(current)) {
            throw new IOException("Couldn't commit whitelist update in " + update.getParent());
        }
    }

    /** @return when the current whitelist or an update was last stored, or null if none is */
    public static synchronized Date getLastUpdateDate() {
        long time = Math.max(current != null ? current.lastModified() : 0, update != null ? update.lastModified() : 0);
        return time > 0 ? new Date(time) : null;
    }

    private static Whitelist load(File file) throws IOException {
        byte[] data = Files.readAllBytes(file.toPath());
        if (data.length <= IV_LENGTH) {
            throw new IOException("Stored whitelist " + file + " is empty.");
        }
        try {
            Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
            cipher.init(Cipher.DECRYPT_MODE, key, new GCMParameterSpec(128, Arrays.copyOf(data, IV_LENGTH)));
            byte[] plain = cipher.doFinal(data, IV_LENGTH, data.length - IV_LENGTH);
            return GSON.fromJson(new String(plain, StandardCharsets.UTF_8), Whitelist.class);
        } catch (GeneralSecurityException | JsonParseException e) {
            throw new IOException("Stored whitelist " + file + " can't be read.", e);
        }
    }

    private static void save(File file, Whitelist whitelist) throws IOException {
        byte[] iv = new byte[IV_LENGTH];
        new SecureRandom().nextBytes(iv);
        try (OutputStream out = new FileOutputStream(file)) {
            Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
            cipher.init(Cipher.ENCRYPT_MODE, key, new GCMParameterSpec(128, iv));
            out.write(iv);
            out.write(cipher.doFinal(GSON.toJson(whitelist).getBytes(StandardCharsets.UTF_8)));
        } catch (GeneralSecurityException e) {
            file.delete();
            throw new IOException("Whitelist can't be stored in " + file, e);
        }
    }
}
