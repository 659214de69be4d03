/*
 * Pairs a user id and config name; both must be non-null.
 */
package com.bosch.myspin.launcherlib.internal.cloud.microservices.login.dto

data class DeviceRegRequest(
    val userId: String,
    val configName: String
)
