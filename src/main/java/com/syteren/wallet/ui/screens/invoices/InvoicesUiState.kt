/*
 * Immutable snapshot of the invoices screen: the list's load status and error, plus the progress,
 * error and result of creating an invoice.
 */
package com.syteren.wallet.ui.screens.invoices

import com.syteren.wallet.data.model.MerchantInvoice

data class InvoicesUiState(
    val loading: Boolean = true,
    val invoices: List<MerchantInvoice> = emptyList(),
    val error: String? = null,
    val creating: Boolean = false,
    val createError: String? = null,
    val lastCreated: MerchantInvoice? = null,
)
