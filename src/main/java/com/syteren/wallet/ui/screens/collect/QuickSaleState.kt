package com.syteren.wallet.ui.screens.collect

import com.syteren.wallet.data.model.PaymentLinkIntent

/**
 * POS quick-sale state: idle, loading, success with a `paymentCount`, or error.
 */
sealed interface QuickSaleState {
    data object Idle : QuickSaleState
    data object Loading : QuickSaleState
    /**
     * Polling replaces this with copies of the first Success that differ only in paymentCount.
     */
    data class Success(
        val intent: PaymentLinkIntent,
        /** Number of payments observed on this link. 0 = waiting. */
        val paymentCount: Int = 0,
    ) : QuickSaleState
    data class Error(val message: String) : QuickSaleState
}
