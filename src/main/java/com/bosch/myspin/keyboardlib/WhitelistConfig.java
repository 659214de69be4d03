/*
 * Holds the settings WhitelistService needs: a storage key, storage path, asset identifier and
 * Android version, plus a flag that decides whether applyUpdate may commit downloaded updates.
 * validate checks the four constructor values and is called by the WhitelistService constructor
 * before storage is initialized.
 */
package com.bosch.myspin.keyboardlib;

public class WhitelistConfig implements ConfigSource {

    /**
     * Starts false, so WhitelistService.applyUpdate throws until setUpdateAllowed(true) is called.
     */
    private boolean updateAllowed;

    private byte[] storageKey;

    private String storagePath;

    private String assetIdentifier;

    private String androidVersion;

    /**
     * Leaves every value null, so validate fails on its first check with the storage key message.
     */
    @Deprecated
    public WhitelistConfig() {
    }

    public WhitelistConfig(byte[] storageKey, String storagePath, String assetIdentifier, String androidVersion) {
        this.storageKey = storageKey;
        this.storagePath = storagePath;
        this.assetIdentifier = assetIdentifier;
        this.androidVersion = androidVersion;
    }

    public boolean isUpdateAllowed() {
        return updateAllowed;
    }

    public void setUpdateAllowed(boolean updateAllowed) {
        this.updateAllowed = updateAllowed;
    }

    public byte[] getStorageKey() {
        return storageKey;
    }

    public String getStoragePath() {
        return storagePath;
    }

    public String getAssetIdentifier() {
        return assetIdentifier;
    }

    public String getAndroidVersion() {
        return androidVersion;
    }

    /**
     * Checks run in order and the first failing one throws. Strings are trimmed, so a storage path
     * of "   " is rejected like an empty one, and a zero-length key counts as missing.
     */
    public void validate() throws InvalidConfigException {
        if (storageKey == null || storageKey.length == 0) {
            throw new InvalidConfigException("The storage key must be provided.");
        }
        if (storagePath == null || storagePath.trim().isEmpty()) {
            throw new InvalidConfigException("A storage path for the whitelist must be provided.");
        }
        if (assetIdentifier == null || assetIdentifier.trim().isEmpty()) {
            throw new InvalidConfigException("An identifier for the asset of the integrated whitelist must be provided.");
        }
        if (androidVersion == null || androidVersion.trim().isEmpty()) {
            throw new InvalidConfigException("The android version must be provided.");

        }
    }

}
