/*
 * Models a catalog checkout as idle, loading, failed with a message, or succeeded with a payment
 * link intent and a payment count that defaults to zero.
 */
package com.syteren.wallet.ui.screens.collect

import com.syteren.wallet.data.model.PaymentLinkIntent

/**
 * State of a catalog checkout.
 */
sealed interface CatalogCheckoutState {
    data object Idle : CatalogCheckoutState
    data object Loading : CatalogCheckoutState
    data class Success(
        val intent: PaymentLinkIntent,
        val paymentCount: Int = 0,
    ) : CatalogCheckoutState
    data class Error(val message: String) : CatalogCheckoutState
}
