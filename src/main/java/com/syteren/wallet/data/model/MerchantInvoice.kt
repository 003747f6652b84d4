/*
 * Immutable invoice record; number, description and url may be null, the other fields are
 * required.
 */
package com.syteren.wallet.data.model

data class MerchantInvoice(
    val id: String,
    val number: String?,
    val status: String,
    val amount: Double,
    val currency: String,
    val description: String?,
    val url: String?,
)
