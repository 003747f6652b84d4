package com.syteren.wallet.data.model

/** The result of creating a POS charge: the payment plus its totals. */
data class PosChargeResult(
    val paymentId: String?,
    val checkoutUrl: String?,
    val subtotal: Double,
    val discount: Double,
    val serviceCharge: Double,
    val total: Double,
)
