/*
 * Serializable transfer body; note and idempotency key are optional, and the key is serialized
 * under the name idempotency_key.
 */
package com.syteren.wallet.data.remote.dto

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class TransferRequest(
    val to: String,
    val amount: Double,
    val note: String? = null,
    @SerialName("idempotency_key") val idempotencyKey: String? = null,
    val environment: String,
)
