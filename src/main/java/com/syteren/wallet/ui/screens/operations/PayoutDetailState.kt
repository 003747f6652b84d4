package com.syteren.wallet.ui.screens.operations

import com.syteren.wallet.data.model.Payout

/** Detail of a single payout. */
internal data class PayoutDetailState(
    val loading: Boolean = true,
    val payout: Payout? = null,
    val error: String? = null,
)
