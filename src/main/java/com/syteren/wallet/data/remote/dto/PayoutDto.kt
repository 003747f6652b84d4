/*
 * Holds one payout record decoded by kotlinx.serialization, mapping the JSON keys object,
 * fee_amount and net_amount onto Kotlin property names.
 */
package com.syteren.wallet.data.remote.dto

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Only id must be present; a missing amount or fee decodes as 0.0, currency as PHP, status as
 * pending, created as 0, and the other fields as null.
 */
@Serializable
data class PayoutDto(
    val id: String,
    @SerialName("object") val objectType: String? = null,
    val environment: String? = null,
    val amount: Double = 0.0,
    val currency: String = "PHP",
    val status: String = "pending",
    val method: String? = null,
    val provider: String? = null,
    val destination: Map<String, String>? = null,
    val description: String? = null,
    @SerialName("fee_amount") val feeAmount: Double = 0.0,
    @SerialName("net_amount") val netAmount: Double? = null,
    val failure: FailureDto? = null,
    val created: Long = 0,
)
