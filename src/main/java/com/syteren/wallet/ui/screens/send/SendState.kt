/*
 * Models the send flow's states as a closed set, carrying the verified recipient, the completed
 * transfer or the error text where each applies.
 */
package com.syteren.wallet.ui.screens.send

import com.syteren.wallet.data.model.Transfer
import com.syteren.wallet.data.model.TransferRecipient

sealed interface SendState {
    data object Idle : SendState
    data object Verifying : SendState
    data class Ready(val recipient: TransferRecipient) : SendState
    data object Loading : SendState
    data class Success(val transfer: Transfer) : SendState
    data class Error(val message: String) : SendState
}
