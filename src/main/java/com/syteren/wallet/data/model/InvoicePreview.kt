package com.syteren.wallet.data.model

/**
 * A short summary of an invoice: its description, status and amount.
 */
data class InvoicePreview(
    val id: String,
    val description: String,
    val status: String,
    val amount: Double,
    val currency: String,
)
