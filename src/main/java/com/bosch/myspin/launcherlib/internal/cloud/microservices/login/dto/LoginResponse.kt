/*
 * Immutable access token with its expiry, message and timestamp, all strings.
 */
package com.bosch.myspin.launcherlib.internal.cloud.microservices.login.dto

data class LoginResponse(
    val tokenExpiration: String,
    val message: String,
    val accessToken: String,
    val timestamp: String
)
