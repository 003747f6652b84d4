/*
 * A snapshot of one session screen. session stays null until a load succeeds, and itemError holds
 * only failures from adding items.
 */
package com.syteren.wallet.ui.screens.live

import com.syteren.wallet.data.model.LiveItem
import com.syteren.wallet.data.model.LiveSession

data class LiveSessionUiState(
    val loading: Boolean = true,
    val session: LiveSession? = null,
    val items: List<LiveItem> = emptyList(),
    val error: String? = null,
    val busy: Boolean = false,
    val itemError: String? = null
)
