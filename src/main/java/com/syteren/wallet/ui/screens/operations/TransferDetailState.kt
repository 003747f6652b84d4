/*
 * Holds a transfer detail screen's state, which starts loading with no transfer or error.
 */
package com.syteren.wallet.ui.screens.operations

import com.syteren.wallet.data.model.Transfer

internal data class TransferDetailState(
    val loading: Boolean = true,
    val transfer: Transfer? = null,
    val error: String? = null,
)
