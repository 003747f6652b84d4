package com.syteren.wallet.ui.screens.addfunds

import com.syteren.wallet.data.model.PaymentLinkIntent

/**
 * Add-funds (top-up) flow state.
 */
sealed interface AddFundsState {
    data object Idle : AddFundsState
    data object Loading : AddFundsState
    /**
     * Polling replaces this with copies of the first Success that carry the latest payment count.
     */
    data class Success(
        val intent: PaymentLinkIntent,
        val paymentCount: Int = 0,   // number of payments on this link (0 = waiting)
    ) : AddFundsState
    data class Error(val message: String) : AddFundsState
}
