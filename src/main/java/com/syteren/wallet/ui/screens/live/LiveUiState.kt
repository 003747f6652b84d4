package com.syteren.wallet.ui.screens.live

import com.syteren.wallet.data.model.FbStatus
import com.syteren.wallet.data.model.LiveSession

/**
 * Starts in a loading state; createError is kept apart from the screen-level error.
 */
data class LiveUiState(
    val loading: Boolean = true,
    val sessions: List<LiveSession> = emptyList(),
    val fb: FbStatus? = null,
    val error: String? = null,
    val creating: Boolean = false,
    val createError: String? = null,
)
