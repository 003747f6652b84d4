/*
 * Describes a refund preview; payment, reason and amount may be null, but status never is.
 */
package com.syteren.wallet.data.model

data class RefundPreview(
    val id: String,
    val paymentId: String?,
    val reason: String?,
    val amount: Double?,
    val status: String,
)
