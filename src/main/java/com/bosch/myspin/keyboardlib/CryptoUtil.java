/*
 * Encrypts and decrypts strings to and from Base64 text with a key held in the Android keystore
 * under one fixed alias. On API 23 and later, an AES-GCM key lives directly in the keystore. Below
 * that, an RSA key pair is generated there and used only to wrap a random 16-byte AES key, which
 * SecureStore keeps as Base64 and ECB mode uses. Each public call first runs ensureKeyExists,
 * which rebuilds the key whenever the stored entry does not fit the running API level. Key
 * creation and removal are serialized on one shared lock.
 */
package com.bosch.myspin.keyboardlib;

import android.content.Context;
import android.os.Build;
import android.security.KeyPairGeneratorSpec;
import android.security.keystore.KeyGenParameterSpec;
import android.security.keystore.KeyProperties;
import android.text.TextUtils;
import android.util.Base64;
import android.util.Log;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.math.BigInteger;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.Key;
import java.security.KeyPairGenerator;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.SecureRandom;
import java.security.UnrecoverableEntryException;
import java.security.UnrecoverableKeyException;
import java.security.cert.CertificateException;
import java.util.ArrayList;
import java.util.Calendar;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.CipherInputStream;
import javax.crypto.CipherOutputStream;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.KeyGenerator;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.SecretKeySpec;
import javax.security.auth.x500.X500Principal;

/**
 * Utility class to facilitate encryption of strings
 */
class CryptoUtil {

    /**
     * Fixed 12-byte array passed as the GCM nonce, with a 128-bit tag, in both encrypt and
     * decrypt, so decryption rebuilds the same parameters without storing them beside the
     * ciphertext.
     */
    private static final byte[] scrambledBytes = {94, 92, 90, 86, 83, 80, 79, 75, 71, 67, 64, 61};
    /**
     * Shared monitor that serializes key creation and removal between threads of this process.
     */
    private static final Object lock = new Object();

    /**
     * Returns the Base64 text, with line breaks from Base64.DEFAULT, of the ciphertext of the
     * UTF-8 bytes of data.
     */
    static String encrypt(String data, Context context) throws NoSuchPaddingException,
            NoSuchAlgorithmException, UnrecoverableEntryException, CertificateException, KeyStoreException,
            IOException, InvalidAlgorithmParameterException, InvalidKeyException, NoSuchProviderException,
            BadPaddingException, IllegalBlockSizeException {
        // The key check runs before the null check, so a null argument may still create or rebuild
        // the key before the exception is thrown.
        ensureKeyExists(context);

        if (data == null) {
            throw new IllegalArgumentException("Data to be decrypted must be non null");
        }
        Cipher cipher;
        // API 23 and later use the keystore AES key directly; the GCM parameters here must match
        // the ones used in decrypt.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            cipher = Cipher.getInstance("AES/GCM/NoPadding");
            cipher.init(Cipher.ENCRYPT_MODE, getKeyStoreKey(), new GCMParameterSpec(128, scrambledBytes));
        } else {
            // Older API levels use the unwrapped AES key with ECB and PKCS7 padding from the named
            // provider.
            cipher = Cipher.getInstance("AES/ECB/PKCS7Padding", "BC");
            try {
                cipher.init(Cipher.ENCRYPT_MODE, loadAesKey(context));
            } catch (InvalidKeyException | IOException | IllegalArgumentException e) {
                deleteKey(context);
                throw e;
            }
        }

        // With GCM, doFinal appends the 16-byte tag, so the output is the input length plus 16;
        // with ECB it rounds up to the next 16-byte block, e.g. 5 bytes become 16 and 16 become
        // 32.
        return Base64.encodeToString(cipher.doFinal(data.getBytes("UTF-8")), Base64.DEFAULT);
    }

    /**
     * Reverses encrypt: it Base64-decodes the text, decrypts with the same key selection and
     * decodes the plaintext as UTF-8.
     */
    static String decrypt(String data, Context context) throws NoSuchPaddingException,
            NoSuchAlgorithmException, UnrecoverableEntryException, CertificateException, KeyStoreException,
            IOException, InvalidAlgorithmParameterException, InvalidKeyException, NoSuchProviderException,
            BadPaddingException, IllegalBlockSizeException {
        ensureKeyExists(context);

        if (data == null) {
            throw new IllegalArgumentException("Data to be decrypted must be non null");
        }
        // Malformed Base64 makes Base64.decode throw IllegalArgumentException before any cipher is
        // set up.
        byte[] decodedInput = Base64.decode(data, Base64.DEFAULT);

        Cipher cipher;

        try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                cipher = Cipher.getInstance("AES/GCM/NoPadding");
                cipher.init(Cipher.DECRYPT_MODE, getKeyStoreKey(), new GCMParameterSpec(128, scrambledBytes));
            } else {
                cipher = Cipher.getInstance("AES/ECB/PKCS7Padding", "BC");
                cipher.init(Cipher.DECRYPT_MODE, loadAesKey(context));
            }
        } catch (InvalidKeyException | IOException e) {
            deleteKey(context);
            throw e;
        }

        // In GCM mode the tag is checked here, and a mismatch throws AEADBadTagException, a
        // BadPaddingException.
        byte[] plainText = cipher.doFinal(decodedInput);

        return new String(plainText, "UTF-8");
    }

    /**
     * Guarantees that the alias holds a key that fits the running API level: an AES secret key on
     * API 23 and later, or an RSA private key plus a non-empty wrapped AES key below that. A
     * mismatch, a missing wrapped key or an unreadable entry leads to removal and recreation.
     */
    private static void ensureKeyExists(Context context) throws KeyStoreException, CertificateException,
            NoSuchAlgorithmException, IOException, NoSuchProviderException, InvalidAlgorithmParameterException,
            UnrecoverableEntryException, NoSuchPaddingException, InvalidKeyException {
        KeyStore aKeyStore = KeyStore.getInstance("AndroidKeyStore");
        // load(null) is required before querying the Android keystore; it reads no stream.
        aKeyStore.load(null);
        if (!aKeyStore.containsAlias("mySpinMicroServicesKey")) {
            synchronized (lock) {
                createKey(context);
            }
        } else {
            // Stays false unless the entry type matches the API level, e.g. an RSA entry left from
            // before an upgrade to API 23 fails both tests and is replaced.
            boolean hasWidthDefinitive = false;
            try {
                KeyStore.Entry entry = aKeyStore.getEntry("mySpinMicroServicesKey", null);
                if (entry instanceof KeyStore.SecretKeyEntry && Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                    hasWidthDefinitive = true;
                }
                if (entry instanceof KeyStore.PrivateKeyEntry && Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
                    if (!TextUtils.isEmpty(SecureStore.getSecretKey(context))) {
                        hasWidthDefinitive = true;
                    }
                }
            } catch (NullPointerException | UnrecoverableKeyException e) {
                // A failure to read the entry is only logged; the flag stays false, so the key is
                // rebuilt below.
                Log.e("CryptoUtil", "Failed to get key store entry ", e);
            }

            if (!hasWidthDefinitive) {
                synchronized (lock) {
                    removeKeyEntry(aKeyStore, context);
                    createKey(context);
                }
            }
        }
    }

    /**
     * On API 23 and later, generates an AES key bound to GCM without padding. Randomized
     * encryption is turned off because encrypt supplies its own nonce, which the keystore would
     * otherwise reject. Below API 23, it generates a self-signed RSA pair valid for 30 years from
     * now and then stores a wrapped AES key.
     */
    private static void createKey(Context context) throws NoSuchAlgorithmException, NoSuchProviderException,
            InvalidAlgorithmParameterException, CertificateException, UnrecoverableEntryException,
            NoSuchPaddingException, KeyStoreException, InvalidKeyException, IOException {

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            KeyGenerator keyGenerator = KeyGenerator.getInstance("AES", "AndroidKeyStore");
            keyGenerator.init(new KeyGenParameterSpec.Builder("mySpinMicroServicesKey",
                    KeyProperties.PURPOSE_ENCRYPT | KeyProperties.PURPOSE_DECRYPT)
                    .setBlockModes(KeyProperties.BLOCK_MODE_GCM)
                    .setEncryptionPaddings(KeyProperties.ENCRYPTION_PADDING_NONE)
                    .setRandomizedEncryptionRequired(false)
                    .build());
            keyGenerator.generateKey();
        } else {
            Calendar start = Calendar.getInstance();
            Calendar end = Calendar.getInstance();
            end.add(Calendar.YEAR, 30);

            KeyPairGeneratorSpec spec = new KeyPairGeneratorSpec.Builder(context)
                    .setAlias("mySpinMicroServicesKey")
                    .setSubject(new X500Principal("CN=mySpinMicroServicesKey"))
                    .setSerialNumber(BigInteger.TEN)
                    .setStartDate(start.getTime())
                    .setEndDate(end.getTime())
                    .build();

            KeyPairGenerator kpGenerator = java.security.KeyPairGenerator.getInstance("RSA", "AndroidKeyStore");
            kpGenerator.initialize(spec);
            kpGenerator.generateKeyPair();
            // Must follow generateKeyPair, because wrapping reads the new public key from the same
            // alias.
            saveWrappedKey(context);
        }
    }

    /**
     * Removes the keystore entry and the wrapped key while holding the lock; encrypt and decrypt
     * call it after a failed key load.
     */
    private static void deleteKey(Context context) throws KeyStoreException, CertificateException, NoSuchAlgorithmException, IOException {
        synchronized (lock) {
            KeyStore aKeyStore = KeyStore.getInstance("AndroidKeyStore");
            aKeyStore.load(null);
            removeKeyEntry(aKeyStore, context);
        }
    }

    /**
     * Callers hold the lock. The wrapped key is cleared along with the entry because only the RSA
     * key being deleted could unwrap it.
     */
    private static void removeKeyEntry(KeyStore aKeyStore, Context context) throws KeyStoreException {
        aKeyStore.deleteEntry("mySpinMicroServicesKey");
        // Delete wrapped AES key
        SecureStore.setSecretKey(context, null);
    }

    /**
     * KeyStore.getKey returns null when the alias is absent; both callers run ensureKeyExists
     * first.
     */
    private static Key getKeyStoreKey() throws CertificateException, NoSuchAlgorithmException, IOException, KeyStoreException, UnrecoverableKeyException {
        KeyStore aKeyStore = KeyStore.getInstance("AndroidKeyStore");
        aKeyStore.load(null);
        return aKeyStore.getKey("mySpinMicroServicesKey", null);
    }

    /**
     * Creates a random 16-byte AES key, encrypts it with the RSA public key and stores it in
     * SecureStore as Base64. It writes only when no wrapped key is stored; removeKeyEntry clears
     * that value before any regeneration.
     */
    private static void saveWrappedKey(Context context) throws CertificateException,
            NoSuchPaddingException, InvalidKeyException, NoSuchAlgorithmException,
            KeyStoreException, NoSuchProviderException, UnrecoverableEntryException, IOException {
        String savedKey = SecureStore.getSecretKey(context);
        if (savedKey == null) {
            // Generate the AES key value - this will not be stored in plain text
            byte[] tempKey = new byte[16];
            new SecureRandom().nextBytes(tempKey);

            // Encrypt the AES key
            byte[] rsaEncryptedKey = rsaEncrypt(tempKey);

            // BASE64 encode it - we will use BASE64 encoding because the encrypted
            // key may contain nulls.
            byte[] base64EncodedTempKey = Base64.encode(rsaEncryptedKey, Base64.DEFAULT);
            // Uses the platform default charset; Base64 output is ASCII, so common defaults give
            // the same string.
            String key = new String(base64EncodedTempKey);

            // A failed save surfaces as an IOException from createKey, and so from encrypt or
            // decrypt.
            if (!SecureStore.setSecretKey(context, key)) {
                Log.e("CryptoUtil", "Saved keys unsuccessfully");
                throw new IOException("Could not save keys");
            } else {
                Log.d("CryptoUtil", "Saved keys successfully");
            }
        }
    }

    /**
     * Reverses saveWrappedKey: it Base64-decodes the stored value, unwraps it with the RSA private
     * key and wraps the 16 bytes in an AES key spec. An absent or empty value throws
     * InvalidKeyException, which encrypt and decrypt answer by deleting the key.
     */
    private static Key loadAesKey(Context context) throws CertificateException,
            NoSuchPaddingException, InvalidKeyException, NoSuchAlgorithmException,
            KeyStoreException, NoSuchProviderException, UnrecoverableEntryException, IOException {
        String savedKey = SecureStore.getSecretKey(context);
        if (TextUtils.isEmpty(savedKey)) {
            throw new InvalidKeyException("Saved key missing from shared preferences");
        } else {
            // Decode the base64 encoded wrapped key
            byte[] base64DecodedPrivateKey = Base64.decode(savedKey, Base64.DEFAULT);

            // Decrypt the AES key
            byte[] tempKey = rsaDecrypt(base64DecodedPrivateKey);

            // Load the key into an AES sec key
            return new SecretKeySpec(tempKey, "AES");
        }
    }

    /**
     * Encrypts with the public key from the alias's certificate using PKCS#1 v1.5 padding. The
     * 16-byte secret fits in one RSA block, and closing the stream runs doFinal, which writes the
     * ciphertext.
     */
    private static byte[] rsaEncrypt(byte[] secret) throws KeyStoreException,
            CertificateException, NoSuchAlgorithmException, IOException,
            NoSuchProviderException, NoSuchPaddingException, UnrecoverableEntryException, InvalidKeyException {
        KeyStore aKeyStore = KeyStore.getInstance("AndroidKeyStore");
        aKeyStore.load(null);
        // The cast throws ClassCastException if the alias holds a secret key; below API 23
        // ensureKeyExists keeps an RSA entry there.
        KeyStore.PrivateKeyEntry privateKeyEntry = (KeyStore.PrivateKeyEntry) aKeyStore.getEntry("mySpinMicroServicesKey", null);
        // Encrypt the random AES key with the RSA key
        Cipher inputCipher = Cipher.getInstance("RSA/ECB/PKCS1Padding", "AndroidOpenSSL");
        inputCipher.init(Cipher.ENCRYPT_MODE, privateKeyEntry.getCertificate().getPublicKey());
        ByteArrayOutputStream outputStream = new ByteArrayOutputStream();
        CipherOutputStream cipherOutputStream = new CipherOutputStream(outputStream, inputCipher);
        cipherOutputStream.write(secret);
        cipherOutputStream.close();
        return outputStream.toByteArray();
    }

    /**
     * Decrypts with the private key by reading a CipherInputStream byte by byte until end of
     * stream. It gathers the bytes in a list and copies them to an array as long as the recovered
     * secret, which is 16 bytes for a key made by saveWrappedKey.
     */
    private static byte[] rsaDecrypt(byte[] encrypted) throws KeyStoreException,
            CertificateException, NoSuchAlgorithmException, IOException, UnrecoverableEntryException,
            NoSuchProviderException, NoSuchPaddingException, InvalidKeyException {
        KeyStore aKeyStore = KeyStore.getInstance("AndroidKeyStore");
        aKeyStore.load(null);
        KeyStore.PrivateKeyEntry entry = (KeyStore.PrivateKeyEntry) aKeyStore.getEntry("mySpinMicroServicesKey", null);
        Cipher output = Cipher.getInstance("RSA/ECB/PKCS1Padding", "AndroidOpenSSL");
        output.init(Cipher.DECRYPT_MODE, entry.getPrivateKey());

        CipherInputStream cipherInputStream = new CipherInputStream(
                new ByteArrayInputStream(encrypted), output);
        ArrayList<Byte> values = new ArrayList<>();
        int nextByte;
        while ((nextByte = cipherInputStream.read()) != -1) {
            values.add((byte) nextByte);
        }

        byte[] bytes = new byte[values.size()];
        for (int i = 0; i < bytes.length; i++) {
            bytes[i] = values.get(i);
        }
        return bytes;
    }
}
