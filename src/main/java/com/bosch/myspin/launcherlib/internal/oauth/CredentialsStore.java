package com.bosch.myspin.launcherlib.internal.oauth;

import android.content.Context;
import android.util.Log;

import com.bosch.myspin.keyboardlib.CryptoException;
import com.bosch.myspin.keyboardlib.SecureStore;

import org.json.JSONException;

/**
 * Keeps OAuth tokens in SecureStore, with one entry per app id and API name.
 */
public class CredentialsStore {

    private String packageName;

    public CredentialsStore(Context context) {
        // The package name is captured once and prefixes every storage key.
        packageName = context.getPackageName();
    }

    /**
     * @param context    to access secure storage
     * @param appId      for building unique key
     * @param apiName    for building unique key
     * @return          stored OAuth credentials
     * @throws CredentialsException  credentials can't be read
     */
    OAuthToken loadCredentials(Context context, String appId, String apiName) throws CredentialsException {
        String key = buildStorageKey(appId, apiName);
        try {
            String json = SecureStore.getDecrypted(context, key);
            // Returns null when nothing is stored for this key.
            return (json != null) ? OAuthToken.fromJson(json) : null;
        } catch (CryptoException | JSONException e) {
            Log.w("MS-LL:CredentialsStore", "Credentials couldn't be loaded from secure storage.", e);
            // Remove the credentials which can't be read.
            clearCredentials(context, appId, apiName);
            throw new CredentialsException(e);
        }
    }

    /**
     * @param context       to access secure storage
     * @param appId         for building unique key
     * @param apiName       for building unique key
     * @param credential    to be stored
     * @throws CredentialsException     if credentials couldn't be stored
     */
    void storeCredentials(Context context, String appId, String apiName, OAuthToken credential) throws CredentialsException {
        String key = buildStorageKey(appId, apiName);
        try {
            // On failure nothing is removed, so any earlier entry for this key stays.
            SecureStore.putEncrypted(context, key, credential.toJson());
        } catch (CryptoException | JSONException e) {
            Log.w("MS-LL:CredentialsStore", "Credentials couldn't be stored to secure storage.", e);
            throw new CredentialsException(e);
        }
    }

    void clearCredentials(Context context, String appId, String apiName) {
        String key = buildStorageKey(appId, apiName);
        SecureStore.removeValue(context, key);
    }

    private String buildStorageKey(String appId, String apiName) {
        // For example "com.example.launcher", "app1" and "google" give
        // "com.example.launcher.app1;google".
        return packageName + "." + appId + ";" + apiName;
    }
}
