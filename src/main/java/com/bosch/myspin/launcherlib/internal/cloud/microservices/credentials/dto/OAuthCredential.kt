/*
 * Immutable holder of four non-null strings: timestamp, API key, API secret, redirect URL.
 */
package com.bosch.myspin.launcherlib.internal.cloud.microservices.credentials.dto

data class OAuthCredential(val timestamp :String,
                           val apiKey :String,
                           val apiSecret :String,
                           val redirectUrl :String)
