package com.bosch.myspin.keyboardlib;

import android.content.Context;
import android.content.SharedPreferences;

import java.io.IOException;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.UnrecoverableEntryException;
import java.security.cert.CertificateException;

import javax.crypto.BadPaddingException;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;

/**
 * An encrypted key-value store backed by shared preferences.
 */
public class SecureStore {

    /**
     * One SharedPreferences instance is cached for the whole process and shared by every method
     * here. It is created on first use from whichever context arrives first.
     */
    private static SharedPreferences prefs;

    private static void ensurePrefs(Context context) {
        if(null == prefs) {
            // The application context is used, so the cached instance does not depend on which
            // caller came first. MODE_PRIVATE limits the file to this app.
            prefs = context.getApplicationContext().getSharedPreferences(
                "com.bosch.myspin.launcherlib.internal.security.SHARED_SECURE_STORE", Context.MODE_PRIVATE);
        }
    }

    /**
     * Puts a string value into the secure store identified by the given {@code key}.
     *
     * @param context the Android context
     * @param key     The name of the preference to modify.
     * @param value   The new value for the preference.
     * @see #removeValue(Context, String)
     * @throws CryptoException if there was an error encrypting the data.
     */
    public static void putEncrypted(Context context, String key, String value) throws CryptoException {
        try {
            // Encryption runs before preferences are touched, so a failed encryption leaves any
            // stored value for the key unchanged.
            String encrypted = CryptoUtil.encrypt(value, context);

            ensurePrefs(context);
            // apply() writes to disk asynchronously. Reads in this process see the new value at
            // once.
            prefs.edit().putString(key, encrypted).apply();
        } catch (NoSuchPaddingException | NoSuchAlgorithmException | CertificateException | IOException
            | UnrecoverableEntryException | KeyStoreException | InvalidKeyException
            | BadPaddingException | InvalidAlgorithmParameterException | NoSuchProviderException
            | IllegalBlockSizeException e) {
            // Every checked crypto failure is wrapped in one exception type. The message carries
            // the key name but never the value.
            throw new CryptoException("Encrypting data for " + key + " caused ", e);
        }
    }

    /**
     * Retrieve a decrypted string value for the given {@code key}. If no such key is present, {@code null} is
     * returned.
     *
     * @param context the Android context
     * @param key     The <i>name</i> of the preference to retrieve.
     * @return Returns the preference value if it exists, or {@code null}.
     * @throws CryptoException if there was an error decrypting the data.
     */
    public static String getDecrypted(Context context, String key) throws CryptoException {
        try {
            ensurePrefs(context);
            // A missing key returns null without calling decrypt.
            String encrypted = prefs.getString(key, null);
            return null == encrypted ? null : CryptoUtil.decrypt(encrypted, context);
        } catch (NoSuchPaddingException | NoSuchAlgorithmException | CertificateException
            | IOException | UnrecoverableEntryException | KeyStoreException | InvalidKeyException
            | BadPaddingException | InvalidAlgorithmParameterException | NoSuchProviderException
            | IllegalBlockSizeException e) {
            throw new CryptoException("Decrypting data for " + key + " caused ", e);
        }
    }

    /**
     * Remove a value from the secure store.
     *
     * @param context the Android context
     * @param key     The name of the preference to remove.
     */
    public static void removeValue(Context context, String key) {
        ensurePrefs(context);
        prefs.edit().remove(key).apply();
    }

    /**
     * Gets the secret key.
     *
     * @param context the Android context
     * @return the secret key or {@code null} if not set
     */
    static String getSecretKey(Context context) {
        ensurePrefs(context);
        // The secret key is stored in the same preferences file as the encrypted values.
        return prefs.getString("com.bosch.myspin.launcherlib.internal.security.PREF_CRYPTO_SECRET_KEY", null);
    }

    /**
     * Sets the secret key. Passing {@code null} clears the whole store.
     *
     * @param context   the Android context
     * @param secretKey the secret key
     * @return {@code true} if successfully wrote to preferences; {@code false} otherwise
     */
    static boolean setSecretKey(Context context, String secretKey) {
        ensurePrefs(context);
        if(secretKey != null) {
            // commit() is synchronous, so the returned boolean reports whether the disk write
            // succeeded.
            return prefs.edit().putString("com.bosch.myspin.launcherlib.internal.security.PREF_CRYPTO_SECRET_KEY", secretKey).commit();
        } else {
            // Clearing drops every stored entry along with the key, not just the key itself.
            return prefs.edit().clear().commit();
        }
    }
}
