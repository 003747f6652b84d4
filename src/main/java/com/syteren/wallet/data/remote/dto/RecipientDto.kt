/*
 * Describes one payout recipient decoded from JSON.
 */
package com.syteren.wallet.data.remote.dto

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Id and name are required; if absent, eligibility defaults to false and status to unavailable.
 */
@Serializable
data class RecipientDto(
    @SerialName("merchant_id") val merchantId: String,
    @SerialName("business_name") val businessName: String,
    val eligible: Boolean = false,
    val status: String = "unavailable",
)
