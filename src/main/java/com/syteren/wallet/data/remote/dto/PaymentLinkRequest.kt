/*
 * Serializable payment-link body: only description is required, currency defaults to PHP, and the
 * other fields may be null.
 */
package com.syteren.wallet.data.remote.dto

import kotlinx.serialization.Serializable

@Serializable
data class PaymentLinkRequest(
    val description: String,
    val amount: Double? = null,
    val currency: String = "PHP",
    val method: String? = null,
    val environment: String? = null,
)
