/*
 * Generic holder for one loaded item, starting as loading with nothing.
 */
package com.syteren.wallet.ui.screens.profile

internal data class DetailLoadState<T>(
    val loading: Boolean = true,
    val item: T? = null,
    val error: String? = null,
)
