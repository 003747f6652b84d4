/*
 * Immutable snapshot of the operations screen: loading flag, selected environment, available
 * balance, transfers, payouts and an optional error message.
 */
package com.syteren.wallet.ui.screens.operations

import com.syteren.wallet.data.model.AppEnvironment
import com.syteren.wallet.data.model.Payout
import com.syteren.wallet.data.model.Transfer

data class OperationsUiState(
    val loading: Boolean = true,
    val env: AppEnvironment = AppEnvironment.LIVE,
    val availableBalance: Double = 0.0,
    val transfers: List<Transfer> = emptyList(),
    val payouts: List<Payout> = emptyList(),
    val error: String? = null,
)
