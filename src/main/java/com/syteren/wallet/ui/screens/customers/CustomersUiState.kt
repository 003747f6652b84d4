/*
 * Immutable state for the customer list and for creating one customer, each with its own error.
 */
package com.syteren.wallet.ui.screens.customers

import com.syteren.wallet.data.model.CustomerPreview

/**
 * Defaults start as loading with an empty list and no error or created name.
 */
data class CustomersUiState(
    val loading: Boolean = true,
    val customers: List<CustomerPreview> = emptyList(),
    val error: String? = null,
    val creating: Boolean = false,
    val createError: String? = null,
    val createdName: String? = null,
)
