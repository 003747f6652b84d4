/*
 * Pairs an id with a checkoutUrl; both are required non-null strings with no defaults.
 */
package com.syteren.wallet.data.model

data class PaymentLinkIntent(
    val id: String,
    val checkoutUrl: String,
)
