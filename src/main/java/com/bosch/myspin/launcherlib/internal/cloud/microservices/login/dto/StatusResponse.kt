/*
 * Wraps one status string; data class equality compares only that value.
 */
package com.bosch.myspin.launcherlib.internal.cloud.microservices.login.dto

data class StatusResponse(
    val status: String
)
