/*
 * Holds the activity screen's state. By default it is loading in the LIVE environment, with no
 * items and no error.
 */
package com.syteren.wallet.ui.screens.activity

import com.syteren.wallet.data.model.ActivityItem
import com.syteren.wallet.data.model.AppEnvironment

data class ActivityUiState(
    val loading: Boolean = true,
    val env: AppEnvironment = AppEnvironment.LIVE,
    val items: List<ActivityItem> = emptyList(),
    val error: String? = null,
)
