/*
 * Serializable payout body: amount, method and the string destination map are required, currency
 * defaults to PHP, and description is optional.
 */
package com.syteren.wallet.data.remote.dto

import kotlinx.serialization.Serializable

@Serializable
data class PayoutRequest(
    val amount: Double,
    val currency: String = "PHP",
    val method: String,
    val destination: Map<String, String>,
    val description: String? = null,
)
