package com.syteren.wallet.ui.screens.auth

/** UI state for the login screen. */
data class LoginUiState(
    val loading: Boolean = false,
    val error: String? = null,
    val twoFactorRequired: Boolean = false,
)
