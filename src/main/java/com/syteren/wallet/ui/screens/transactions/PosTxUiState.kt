/*
 * Holds the sales screen state, which starts loading the today range with no summary or error.
 */
package com.syteren.wallet.ui.screens.transactions

import com.syteren.wallet.data.model.PosSalesSummary

data class PosTxUiState(
    val loading: Boolean = true,
    val range: String = "today",                 // today | yesterday | 7d | 30d
    val summary: PosSalesSummary? = null,
    val error: String? = null,
)
