/*
 * Models the store builder screen as one of four phases: idle, building, a ready result, or an
 * error.
 */
package com.syteren.wallet.ui.screens.storebuilder

import com.syteren.wallet.data.model.StoreBuildResult

sealed interface StoreBuilderState {
    data object Idle : StoreBuilderState
    data object Building : StoreBuilderState
    data class Ready(val result: StoreBuildResult) : StoreBuilderState
    data class Error(val message: String) : StoreBuilderState
}
