package com.syteren.wallet.data.model

/**
 * One active session for the signed-in account. [current] marks the
 * session belonging to this device.
 */
data class DeviceSession(
    val id: String,
    val current: Boolean,
    /** Epoch millis. */
    val createdAtMillis: Long,
    val userAgent: String?,
    val ip: String?,
)
