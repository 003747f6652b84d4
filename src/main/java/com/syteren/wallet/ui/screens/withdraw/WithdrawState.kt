package com.syteren.wallet.ui.screens.withdraw

import com.syteren.wallet.data.model.Payout

/**
 * Loading ends in Success or Error; a new withdrawal starts again from Loading.
 */
sealed interface WithdrawState {
    data object Idle : WithdrawState
    data object Loading : WithdrawState
    data class Success(val payout: Payout) : WithdrawState
    data class Error(val message: String) : WithdrawState
}
