package com.syteren.wallet.ui.screens.profile

/** Shared state for the small admin write actions. */
data class AdminActionState(
    val loading: Boolean = false,
    val message: String? = null,
    val error: String? = null,
)
