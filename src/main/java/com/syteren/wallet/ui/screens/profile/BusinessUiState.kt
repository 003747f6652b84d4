/*
 * Holds the business screen's load flag, merchant summary, error text and any pending sales
 * export.
 */
package com.syteren.wallet.ui.screens.profile

import com.syteren.wallet.data.model.MerchantToolSummary

data class BusinessUiState(
    val loading: Boolean = true,
    val summary: MerchantToolSummary = MerchantToolSummary(),
    val error: String? = null,
    val export: Pair<Boolean, ByteArray>? = null
)
