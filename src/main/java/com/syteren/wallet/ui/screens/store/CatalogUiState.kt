/*
 * Loading, saving and error flags for the catalog manager screen; all start cleared.
 */
package com.syteren.wallet.ui.screens.store

data class CatalogUiState(
    val loading: Boolean = false,
    val saving: Boolean = false,
    val error: String? = null,
)
