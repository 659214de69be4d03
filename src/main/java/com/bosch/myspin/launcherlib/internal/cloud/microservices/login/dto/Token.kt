package com.bosch.myspin.launcherlib.internal.cloud.microservices.login.dto

/**
 * An access token and its expiry date.
 */
data class Token(
    var accessToken: String? = null,
    var expiryDate: String? = null
) {
    /**
     * Resets both fields to null, the same state as a Token built with defaults.
     */
    fun invalidateToken() {
        expiryDate = null
        accessToken = null
    }
}
