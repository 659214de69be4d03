/*
 * Six immutable strings; start, expire and timestamp stay text, not parsed dates.
 */
package com.bosch.myspin.launcherlib.internal.cloud.microservices.login.dto

data class DeviceRegResponse(
    val timestamp: String,
    val message: String,
    val result: String,
    val password: String,
    val start: String,
    val expire: String
)
