/*
 * Holds the loading flag, error text and the customer, invoice and refund preview lists for a
 * business workspace view, with each list empty by default.
 */
package com.syteren.wallet.ui.screens.profile

import com.syteren.wallet.data.model.CustomerPreview
import com.syteren.wallet.data.model.InvoicePreview
import com.syteren.wallet.data.model.RefundPreview

data class BusinessWorkspaceState(
    val loading: Boolean = true,
    val customers: List<CustomerPreview> = emptyList(),
    val invoices: List<InvoicePreview> = emptyList(),
    val refunds: List<RefundPreview> = emptyList(),
    val error: String? = null
)
