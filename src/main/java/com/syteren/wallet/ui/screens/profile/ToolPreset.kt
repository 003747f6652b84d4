package com.syteren.wallet.ui.screens.profile

/**
 * Fields left out default to empty strings rather than null.
 */
private data class ToolPreset(
    val label: String,
    val first: String = "",
    val second: String = "",
    val third: String = "",
)
